/*
 * Each static helper builds an explicit intent with an action and any extras, and starts this
 * service through the application context. onStartCommand routes each action to the UpdateManager
 * or FilesMapManager singleton. Map actions carry the map id in EXTRA_ID. A missing id reads as
 * -1, and the negative-id guards then ignore the request. Clients never bind, so onBind returns
 * null. Destroying the service cancels any update in progress.
 */
package nz.co.brivonix.freecampingnz;

import android.content.Intent;
import android.os.IBinder;

import com.zenrera.common.tools.Log;

import nz.co.brivonix.freecampingnz.work.FilesMapManager;
import nz.co.brivonix.freecampingnz.work.UpdateManager;

/**
 * Java service that handles installation of updates and map downloads
 * 
 */
public class Service extends android.app.Service {

	public static final String ACTION_DOWNLOAD_MAP = "nz.co.brivonix.freecampingnz.action.DOWNLOAD_MAP";
	public static final String ACTION_CANCEL_LOAD_MAP = "nz.co.brivonix.freecampingnz.action.CANCEL_LOAD_MAP";
	public static final String ACTION_DOWNLOAD_UPDATE = "nz.co.brivonix.freecampingnz.action.DOWNLOAD_UPDATE";
	public static final String ACTION_INSTALL_UPDATE = "nz.co.brivonix.freecampingnz.action.INSTALL_UPDATE";

	public static final String EXTRA_ID = "id";
	public static final String EXTRA_IDS = "ids";
	/**
	 * Tells FilesMapManager.download whether to reload the map. It reads as false when absent.
	 */
	public static final String EXTRA_RELOAD = "reload";

	public static void downloadUpdate() {
		final Intent intent = new Intent(ACTION_DOWNLOAD_UPDATE, null, App.getContext(), Service.class);
		App.getContext().startService(intent);
	}

	public static void installUpdate() {
		final Intent intent = new Intent(ACTION_INSTALL_UPDATE, null, App.getContext(), Service.class);
		App.getContext().startService(intent);
	}

	/**
	 * Same as the two-argument overload with reload set to false.
	 */
	public static void startDownloadMap(long id) {
		Intent i = new Intent(ACTION_DOWNLOAD_MAP, null, App.getContext(), Service.class);
		i.putExtra(EXTRA_ID, id);
		i.putExtra(EXTRA_RELOAD, false);

		App.getContext().startService(i);
	}

	public static void startDownloadMap(long id, boolean reload) {
		Intent i = new Intent(ACTION_DOWNLOAD_MAP, null, App.getContext(), Service.class);
		i.putExtra(EXTRA_ID, id);
		i.putExtra(EXTRA_RELOAD, reload);

		App.getContext().startService(i);
	}

	public static void cancelDownloadMap(long id) {
		Intent i = new Intent(ACTION_CANCEL_LOAD_MAP, null, App.getContext(), Service.class);
		i.putExtra(EXTRA_ID, id);

		App.getContext().startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("Service", "onCreate()");
		// Logs whether an update was already running when the service was created.
		Log.i("Service", "UpdateManager.isRunning>"
				+ UpdateManager.getInstance().isRunning());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			Log.i("Service", "onStartCommand > action=" + action);

			// Null or unrecognised actions fall through with no work done.
			if (action != null) {
				if (ACTION_DOWNLOAD_UPDATE.equals(action)) {
					actionDownloadUpdate();
				} else if (ACTION_INSTALL_UPDATE.equals(action)) {
					actionUpdate();
				} else if (ACTION_DOWNLOAD_MAP.equals(action)) {
					// -1 marks a missing id, which actionDownloadMap then ignores.
					long id = intent.getLongExtra(EXTRA_ID, -1);
					boolean reload = intent.getBooleanExtra(EXTRA_RELOAD, false);

					actionDownloadMap(id, reload);
				} else if (ACTION_CANCEL_LOAD_MAP.equals(action)) {
					long id = intent.getLongExtra(EXTRA_ID, -1);
					actionCancelDownloadMap(id);
				}
			}
		}

		// The restart policy is left to the base Service implementation.
		return super.onStartCommand(intent, flags, startId);
	}

	private void actionCancelDownloadMap(long id) {
		if (id >= 0) {
			FilesMapManager.getInstance().cancel(id);
		}
	}

	private void actionDownloadMap(long id, boolean reload) {
		if (id >= 0) {
			FilesMapManager.getInstance().download(id, reload);
		}
	}

	private void actionDownloadUpdate() {
		UpdateManager.getInstance().downloadUpdate();
	}

	private void actionUpdate() {
		UpdateManager.getInstance().update();
	}

	@Override
	public void onDestroy() {
		Log.i("Service", "destroy");
		// Only the update is cancelled here. Map downloads are not touched when the service is
		// destroyed.
		UpdateManager.getInstance().cancelUpdate();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
}
