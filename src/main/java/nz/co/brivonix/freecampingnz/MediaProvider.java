package nz.co.brivonix.freecampingnz;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's data behind content URIs: each URI's path names a table, reached through the main
 * database connection (App.getDatabase()), which has app.db attached, so the app tables (prefs,
 * favourites, offline maps) and the data tables (images) resolve by their plain names. Observers
 * of a URI hear every write to it.
 */
public class MediaProvider extends ContentProvider {

	public static final String AUTHORITY = "nz.co.brivonix.freecampingnz.MediaProvider";

	public static final Uri URI_PREFS = Uri.parse("content://" + AUTHORITY + "/t_prefs");
	public static final Uri URI_FAVORITES = Uri.parse("content://" + AUTHORITY + "/t_favorites");
	public static final Uri URI_FILES_MAP = Uri.parse("content://" + AUTHORITY + "/t_files_map");
	public static final Uri URI_IMAGES = Uri.parse("content://" + AUTHORITY + "/t_images");
	/**
	 * Notification only: no table behind it.
	 */
	public static final Uri URI_OFFLINE_MAPS_CHANGED = Uri.parse("content://" + AUTHORITY + "/offline_maps_changed");

	private static MediaProvider sInstance = null;

	/**
	 * Created on first use. Synchronized so two threads cannot each make an instance.
	 */
	public static synchronized MediaProvider getInstance() {
		if (sInstance == null) {
			sInstance = new MediaProvider();
		}
		return sInstance;
	}

	/**
	 * App.onCreate calls this before the init latches exist, so it must not touch the database.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The table is the URI's first path segment. Selection, arguments and order go to the
		// database unchanged.
		return App.getDatabase().query(table(uri), projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Not part of ContentProvider. It serves joins that no single-table URI can express, and it
	 * notifies no observer.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return App.getDatabase().rawQuery(sql, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// e.g. "vnd.android.cursor.dir/vnd." + AUTHORITY + ".t_prefs".
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = App.getDatabase().delete(table(uri), selection, selectionArgs);
		// Observers are told even when no row was deleted.
		notifyChange(uri);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = App.getDatabase().insert(table(uri), values);
		// A negative id means the insert failed. Observers then hear nothing and the caller gets
		// null.
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		// e.g. the new row 12 in favourites gives URI_FAVORITES + "/12".
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = App.getDatabase().update(table(uri), values, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	private static String table(Uri uri) {
		// A URI with no path segment throws IndexOutOfBoundsException here.
		return uri.getPathSegments().get(0);
	}

	private static void notifyChange(Uri uri) {
		// With a null observer, every observer registered for the URI is told.
		App.getContext().getContentResolver().notifyChange(uri, null);
	}
}
