package nz.co.brivonix.freecampingnz.work.update;

import manager.UpdateManager;

import logging.AppLog;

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
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.info(tag, "onCreate()");
        // Logs whether the shared UpdateManager is already running when this service is created.
        AppLog.info(tag, "UpdateManager.isRunning>"+UpdateManager.getInstance().isRunning());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            AppLog.info(tag, "onStartCommand > action="+action);

            // Any action other than DOWNLOAD_UPDATE or INSTALL_UPDATE is ignored after logging.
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
        AppLog.info(tag, "destroy");
        // Releases the shared UpdateManager before the base onDestroy runs, whichever action
        // started the service.
        UpdateManager.getInstance().release();

        super.onDestroy();
    }

    private void startUpdateDownload() {
        UpdateManager.getInstance().downloadUpdate();
    }

    private void installUpdate() {
        UpdateManager.getInstance().installUpdate();
    }
}
