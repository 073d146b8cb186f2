package nz.co.brivonix.freecampingnz;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.Database;

/**
 * The app as Robolectric creates it for every test (it uses "Test" + the manifest's application
 * class when there is one). Each test is a new process for the app, but the sandbox keeps static
 * fields from test to test: the database singletons would still hold the last test's connection
 * (tempdb already attached), the next init would fail on them and App.init() would wait forever.
 * So the last process's databases are closed and forgotten first, and the map mode starts online
 * as in a new process.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		try {
			// Both singletons are closed and cleared before super.onCreate, so nothing it starts
			// meets a stale connection.
			forget("sInstance");
			forget("sMergeInstance");
			// The count is reset to 0, as in a new process.
			field("sInstanceCount").setInt(null, 0);
			RestrictedMapView.isMapOnline = true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	private static void forget(String name) throws ReflectiveOperationException {
		Object db = field(name).get(null);
		if (db != null) {
			// Each singleton's own connection is closed. A singleton without a connection is only
			// cleared.
			SQLiteDatabase connection = (SQLiteDatabase) field("mDatabase").get(db);
			if (connection != null) {
				connection.close();
			}
			field(name).set(null, null);
		}
	}

	private static Field field(String name) throws ReflectiveOperationException {
		// These fields live on Database, not on App.
		Field field = Database.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
