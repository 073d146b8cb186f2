/*
 * Application entry point that stores itself in sInstance so the static helpers can reach the
 * context and app state. onCreate configures the shared ImageLoader, reads the tablet flag and
 * swaps the placeholder NullMediaResolver for one backed by MediaProvider. It then forces an
 * English locale and starts InitThread, which prepares the databases, then prefs and the files
 * map, off the calling thread. Callers wait on that work through two latches: initDb and
 * getDatabase wait for database setup, and init waits for the whole sequence. Each storage helper
 * returns a directory that exists and can be written, or null.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.zenrera.common.tools.ErrorReporter;
import com.zenrera.common.tools.Log;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import nz.co.brivonix.freecampingnz.work.AppDB;
import nz.co.brivonix.freecampingnz.work.Database;
import nz.co.brivonix.freecampingnz.work.FilesMapManager;
import nz.co.brivonix.freecampingnz.work.PrefsManager;
import nz.co.brivonix.freecampingnz.work.map.MarkersManager;

public class App extends Application {

	private static final String TAG = App.class.getSimpleName();

	private static final String STR_USERNAME = "gmail address sender";
	private static final String STR_PASSWORD = "gmail address sender password";
	private static final String[] STR_EMAIL_ADDRESSES = new String[] { "reports@mail.example" };
	private static ErrorReporter sErrorReporter = null;

	/**
	 * Like the other static accessors, this needs onCreate to have set sInstance; called earlier,
	 * it throws NullPointerException.
	 */
	public static boolean isTabletDevice() {
		return sInstance.mIsTabletDevice;
	}

	public static Context getContext() {
		return sInstance.getApplicationContext();
	}

	public static App getInstance() {
		return sInstance;
	}

	/**
	 * Offers the operations of a content provider plus rawQuery; getMediaResolver hands callers an
	 * implementation.
	 */
	public static abstract interface AbsMediaResolver {
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

		public Cursor rawQuery(String sql, String[] selectionArgs);

		public String getType(Uri uri);

		public int delete(Uri uri, String selection, String[] selectionArgs);

		public Uri insert(Uri uri, ContentValues values);

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
	}

	/**
	 * Placeholder held by mMediaResolver until onCreate replaces it. Its queries return null, and
	 * delete and update report 0 rows.
	 */
	public static class NullMediaResolver implements AbsMediaResolver {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public Cursor rawQuery(String sql, String[] selectionArgs) {
			return null;
		}

		@Override
		public String getType(Uri uri) {

			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {

			return 0;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {

			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

			return 0;
		}
	}

	public static class MediaResolver implements AbsMediaResolver {
		private MediaProvider mMediaProvider = null;

		/**
		 * Takes the MediaProvider singleton and calls its onCreate here, so the provider is ready
		 * once App.onCreate builds the resolver.
		 */
		public MediaResolver() {
		    mMediaProvider = MediaProvider.getInstance();
		    mMediaProvider.onCreate();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return mMediaProvider.query(uri, projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public Cursor rawQuery(String sql, String[] selectionArgs) {
			return mMediaProvider.rawQuery(sql, selectionArgs);
		}

		@Override
		public String getType(Uri uri) {
			return mMediaProvider.getType(uri);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return mMediaProvider.delete(uri, selection, selectionArgs);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return mMediaProvider.insert(uri, values);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return mMediaProvider.update(uri, values, selection, selectionArgs);
		}
	}

	public void onCreate() {
      // Set before everything else, so the steps below and the init thread can use the static
      // helpers.
      sInstance = this;
		sContext = getApplicationContext();
      initImageLoader(sContext);

     	mIsTabletDevice = getResources().getBoolean(R.bool.is_tablet);

		// Replaces the NullMediaResolver set by the field initializer.
		mMediaResolver = new MediaResolver();

		updateConfiguration();

        // Creates both latches before starting InitThread.
        startInit();

		MarkersManager.getInstance();
	}

	public void onLowMemory() {
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplied because a configuration change from the system would replace the forced
		// locale.
		updateConfiguration();
	}

	public static ErrorReporter getErrorReporter() {
		return sErrorReporter;
	}

	public static void initImageLoader(final Context context) {

		// NORM_PRIORITY - 2 is priority 3. LIFO loads the most recently requested image first,
		// cache files are named by an MD5 of the key, and only one size of each image is kept in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);
	}

	public static boolean initDb() {
		boolean result = true;

		try {
			// Blocks the caller until InitThread releases this latch after initBg, whether or not
			// initBg succeeded. So true means only that database setup has finished, not that it
			// worked; false comes only from an interrupt.
			sInstance.mBaseInitLatcher.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

    public static boolean init() {
        boolean result = true;

        try {
            Log.i(TAG, "Init...");
            // Released only after prefs and files map init, the last steps of InitThread.
            sInstance.mInitLatcher.await();
            Log.i(TAG, "Init succeeded");
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

	public static File getDatabaseDir() {
		File externalStorage = getExternalStorage();
		File databaseDir = null;

		if (null == externalStorage) {
			databaseDir = null;
		} else {
			databaseDir = new File(externalStorage, "db");

			// Uses the directory if it exists or can be created, and then still requires it to be
			// writable; otherwise returns null.
			if (databaseDir.exists() || databaseDir.mkdirs()) {
				if (!databaseDir.canWrite()) {
					databaseDir = null;
				}

			} else {
				databaseDir = null;
			}
		}

		return databaseDir;
	}

	public static Database getDatabase() {
		// Waits for database setup first, but ignores the result of initDb, so an interrupted wait
		// still returns the instance.
		initDb();

		return Database.getInstance();
	}

	public static AbsMediaResolver getMediaResolver() {
		return sInstance.mMediaResolver;
	}

	public static File getInternalStorage() {
		File filesDir = sContext.getFilesDir();

		if (filesDir == null) {
			filesDir = null;
		} else {
			if (!filesDir.exists() && !filesDir.mkdirs()) {
				filesDir = null;
			} else if (!filesDir.canWrite()) {
				filesDir = null;
			}
		}

		return filesDir;
	}

    public static File getMapFilesDir() {
        File externalStorage = getExternalStorage();
        File mapsDir = null;

        if (null == externalStorage) {
            mapsDir = null;
        } else {
            mapsDir = new File(externalStorage, "maps");

            if (mapsDir.exists() || mapsDir.mkdirs()) {
                if (!mapsDir.canWrite()) {
                    mapsDir = null;
                }

            } else {
                mapsDir = null;
            }
        }

        return mapsDir;
    }

	public static File getExternalStorage() {
		// getExternalFilesDir returns null when shared storage is unavailable, and the app cache
		// directory is used instead.
		File externalStorage = sContext.getExternalFilesDir(null);

		if (null == externalStorage) {
			externalStorage = sContext.getCacheDir();
		}

		if (null == externalStorage) {
			externalStorage = null;
		} else {
			if (!externalStorage.exists() && !externalStorage.mkdirs()) {
				externalStorage = null;
			} else if (!externalStorage.canWrite()) {
				externalStorage = null;
			}
		}

		return externalStorage;
	}

    public static File getImageCacheDir() {

        // Tries external storage first, which already falls back to the cache directory, then the
        // internal files directory.
        File destination = getExternalStorage();

        if (null == destination) {
            destination = getInternalStorage();
        }

        File cacheDir;

        if (null == destination) {
            cacheDir = null;
        } else {
            cacheDir = new File(destination, "imagesCache");

            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                cacheDir = null;
            } else if (!cacheDir.canWrite()) {
                cacheDir = null;
            }
        }

        return cacheDir;
    }

	public static File getJSONFilesDir() {
		File externalStorage = getExternalStorage();
		File jsonDir = null;

		if (null == externalStorage) {
			jsonDir = null;
		} else {
            // JSON files go straight into the storage root, with no subfolder.
            jsonDir = externalStorage;
		}

		return jsonDir;
	}

	private void startInit() {
		// Each latch has a count of 1, so the single countDown in InitThread releases every waiter
		// at once.
		mBaseInitLatcher = new CountDownLatch(1);
		mInitLatcher = new CountDownLatch(1);

		new InitThread().start();
	}

	private boolean initBg() {
		boolean result = false;

		// Runs in order: app DB init, create the main database if needed, open it, then upgrade
		// it. A failure before the upgrade returns false.
		if (!AppDB.getInstance().init()) {
			Log.e(TAG, "Init> AppDb init error");
		} else {
			if (Database.isNeedCreateBase()) {
				if (Database.createDataBase()) {
					Log.i(TAG, "Init> Created database!");
				} else {
					Log.e(TAG, "Init> Create database error");

					return result;
				}
			}

			if (Database.getInstance().init()) {
				Log.i(TAG, "Init> Database init succeeded");

				// A true upgrade result flags the review counts for reset in InitThread. result is
				// then set to true, whatever the upgrade returned.
				result = Database.getInstance().upDataBase();
				if(result) {
					mNeedResetCountReviewsObjects = true;
				}
				Log.i(TAG, "Init> InitBg succeeded");

				result = true;
			} else {
				Log.e(TAG, "Init> Database init error");
			}
		}

		return result;
	}

	private void updateConfiguration() {
		Resources res = getApplicationContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
        String locale = "en";
		// Forces English whatever the device locale is.
		conf.locale = new Locale(locale.toLowerCase());
		res.updateConfiguration(conf, dm);
	}

	private static App sInstance = null;
	private static Context sContext = null;

	private boolean mIsTabletDevice = false;

	private AbsMediaResolver mMediaResolver = new NullMediaResolver();
	private Handler mDumpMemoryHandler = new Handler();

	private int counter = 0;

	private CountDownLatch mBaseInitLatcher = null;
	private CountDownLatch mInitLatcher = null;

    /**
     * Written by initBg and later read on the same InitThread.
     */
    private boolean mNeedResetCountReviewsObjects = false;

	private class InitThread extends Thread {
		public void run() {
			setName(getClass().getSimpleName());

			// Runs the sequence only while mInitLatcher has not yet been released.
			if (0 != mInitLatcher.getCount()) {
				Log.i(TAG, "Init> step1(initBg)");
				initBg();

				// Released before prefs and files map init, so database callers can continue while
				// that work runs.
				mBaseInitLatcher.countDown();

				Log.i(TAG, "Init> step2(PrefsManager init)");
				PrefsManager.getInstance().init();

				Log.i(TAG, "Init> step3(FilesMapManager init)");
				FilesMapManager.getInstance().init();

                // Runs before mInitLatcher is released, so a caller returning from init() sees
                // the reset counts.
                if(mNeedResetCountReviewsObjects) {
                    PrefsManager.getInstance().setCountExperiences(4394);
                    PrefsManager.getInstance().setCountReviews(44359);
                    mNeedResetCountReviewsObjects = false;
                }

				mInitLatcher.countDown();
			}
		}
	}
}
