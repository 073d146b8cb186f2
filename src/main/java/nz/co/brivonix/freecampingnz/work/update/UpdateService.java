/*
 * Turns started-service intents into calls on the shared UpdateManager singleton. The
 * DOWNLOAD_UPDATE action starts downloadUpdate, and INSTALL_UPDATE runs update. A null intent,
 * null action or any other action is only logged. When the service is destroyed it cancels the
 * manager's update, so stopping the service also stops work started here.
 */
package nz.co.brivonix.freecampingnz.work.update;

import nz.co.brivonix.freecampingnz.work.UpdateManager;

import com.zenrera.common.tools.Log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background Service for application updates.
 */
public class UpdateService extends Service {
    private final String tag = getClass().getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; the service is used only through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "onCreate()");
        // Logs whether the singleton manager is already running when this service instance is
        // created.
        Log.i(tag, "UpdateManager.isRunning>"+UpdateManager.getInstance().isRunning());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.i(tag, "onStartCommand > action="+action);

            // Checks for a null action so that an intent with no action skips both branches and
            // only reaches the base call below.
            if (action != null) {
                if ("nz.co.brivonix.freecampingnz.action.DOWNLOAD_UPDATE".equals(action)) {
                    startUpdateDownload();
                } else if ("nz.co.brivonix.freecampingnz.action.INSTALL_UPDATE".equals(action)) {
                    installUpdate();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "destroy");
        // Cancels the shared UpdateManager's update before the base onDestroy runs, whichever action
        // started the service.
        UpdateManager.getInstance().cancelUpdate();

        super.onDestroy();
    }

    private void startUpdateDownload() {
        UpdateManager.getInstance().downloadUpdate();
    }

    private void installUpdate() {
        UpdateManager.getInstance().update();
    }
}
