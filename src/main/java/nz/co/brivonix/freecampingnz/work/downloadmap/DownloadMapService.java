package nz.co.brivonix.freecampingnz.work.downloadmap;

import nz.co.brivonix.freecampingnz.work.FilesMapManager;

import com.zenrera.common.tools.Log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background Service for downloading map files.
 */
public class DownloadMapService extends Service {
    private final String tag = getClass().getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // This is not a binding service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A missing "id" extra yields -1, which the id < 0 checks below treat as no request.
            long id = intent.getLongExtra("id", -1L);
            handleAction(action, id);
        }

        // Returns the base Service result for both null and non-null intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the background map download actions.
     *
     * Supported actions are:
     *   - DOWNLOAD_MAP - downloads the map file for given ID
     *   - CANCEL_LOAD_MAP - stops the downloading of the map file for given ID.
     *
     * @param action to handle
     * @param id download map identifier
     */
    private void handleAction(String action, Long id) {
        Log.d(tag, "onStartCommand() action: " + action + ". id: " + id);
        // Unknown or null actions are logged and otherwise ignored.
        if (action != null && id != null) {
            if ("nz.co.brivonix.freecampingnz.action.DOWNLOAD_MAP".equals(action)) {
                // Service-started downloads always pass false for progressIndeterminate.
                startDownload(id, false);
            } else if ("nz.co.brivonix.freecampingnz.action.CANCEL_LOAD_MAP".equals(action)) {
                cancelDownload(id);
            }
        }
    }

    /**
     * Starts downloading the map file with the specified id.
     *
     * @param id identifier of the map to download
     * @param progressIndeterminate not used: FilesMapManager shows the progress it has
     */
    private void startDownload(long id, boolean progressIndeterminate) {
        // Negative ids, including the -1 default for a missing extra, start nothing.
        if (id < 0) {
            return;
        }
        FilesMapManager.getInstance().download(id, false);
    }

    /**
     * Stops the download
     *
     * @param id of the download to cancel
     */
    private void cancelDownload(long id) {
        // Negative ids, including the -1 default for a missing extra, cancel nothing.
        if (id < 0) {
            return;
        }

        FilesMapManager.getInstance().cancel(id);
    }
}
