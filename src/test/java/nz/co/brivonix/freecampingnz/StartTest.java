/*
 * Follows the launch path from StartActivity to MainActivity and checks what App.init leaves
 * behind: the seeded data.db with the app tables attached, default prefs and the offline-map list
 * with its groups. Other tests call App.init directly to check the reseed on a changed stored
 * version, to call the private map-list parser through reflection, and to rebuild the splash
 * screen after a destroyed one. The launcher test must poll because the init runs on its own
 * thread and only then posts the switch to the main thread.
 */
package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nz.co.brivonix.freecampingnz.work.Database;
import nz.co.brivonix.freecampingnz.work.FilesMapManager;
import nz.co.brivonix.freecampingnz.work.PrefsManager;

/** The start: StartActivity -> App.init() (seeded data.db, prefs, offline-map list) -> MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherInitialisesAppAndOpensMain() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launch).setup();

		// The InitTask waits ~5 s, then App.init(), then posts start() to the main thread.
		Intent next = null;
		// Polls every 100 ms for up to 60 seconds, idling the main looper each pass so the posted
		// start() can run and record the next activity.
		for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("no activity started", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// StartActivity finishes itself once it hands over to MainActivity.
		assertTrue(start.get().isFinishing());
		// onDestroy recycles the splash bitmap
		start.pause().stop().destroy();

		// data.db seeded from assets/seed_data.db, with app.db attached for the app tables
		Cursor c = App.getMediaResolver().rawQuery("SELECT name FROM t_objects WHERE _id IN (101,105) ORDER BY _id", null);
		// Exactly the two asked ids exist, and ORDER BY _id puts 101 first.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Harbourside Holiday Park", c.getString(0));
		c.close();
		// Fresh prefs default to the campgrounds filter.
		assertEquals(PrefsManager.OBJECT_TYPE_CAMPGROUNDS, PrefsManager.getInstance().getCurrentFilter());

		// res/raw/map_list loaded: regions, and packs grouping their regions
		assertEquals(Arrays.asList("Auckland", "Canterbury", "Northland", "Otago"), FilesMapManager.getInstance().getRegionNames());
		ArrayList<String> groups = new ArrayList<>();
		for (FilesMapManager.OfflineMapGroup group : FilesMapManager.getInstance().getMapGroups(null)) {
			groups.add(group.getTitle() + ":" + group.getMapIds().size());
		}
		// Each group is flattened to "title:count" so titles, order and sizes are all checked in
		// one comparison.
		assertEquals(Arrays.asList("Packs:3", "North Island:2", "South Island:2"), groups);

		// writes reach the URI's observers (the update screen watches the prefs)
		PrefsManager.getInstance().setCurrentFilter(PrefsManager.OBJECT_TYPE_FAVORITES);
		// The shadow resolver records every notified URI, so the write is checked for a
		// notification on the prefs URI.
		assertTrue(shadowOf(App.getContext().getContentResolver()).getNotifiedUris().stream()
				.anyMatch(n -> MediaProvider.URI_PREFS.equals(n.uri)));
	}

	@Test
	public void otherStoredVersionReseedsDataAndKeepsAppData() {
		assertTrue(App.init());
		Database db = App.getDatabase();
		// Adds one favourite, which lives in the app tables and must survive a reseed of data.db.
		PrefsManager.getInstance().updateFavoritesStateForExperience(true, 103);
		// Drops one of the seven seeded places, so a reseed can be told apart by the count going
		// back to 7.
		db.delete("t_objects", "_id=101", null);

		// the first start stored the version name: nothing to do
		assertFalse(db.upDataBase());
		assertEquals(6, count("t_objects"));

		// A different stored version name makes upDataBase reseed data.db: 7 places again while
		// the one favourite is kept.
		App.getContext().getSharedPreferences("version_number", Context.MODE_PRIVATE).edit()
				.putString("version_number", "3.5.0").commit();
		assertTrue(db.upDataBase());
		assertEquals(7, count("t_objects"));
		// app.db is attached again to the new connection
		assertEquals(1, count("t_favorites"));
		// The second call returns false, so the reseed does not repeat.
		assertFalse(db.upDataBase());
	}

	@Test
	public void mapListParsingSkipsIncompleteEntriesAndFailsOnMalformedJson() throws Exception {
		assertTrue(App.init());
		// The parser is private, so it is reached through reflection.
		Method parse = FilesMapManager.class.getDeclaredMethod("parseMapList", InputStream.class);
		parse.setAccessible(true);

		// nulls, unknown keys and entries without size or url are skipped
		parse.invoke(FilesMapManager.getInstance(), stream("{\"version\": {\"n\": [1, 2]}, \"regions\": ["
				+ "{\"region\": \"Otago\", \"area\": \"South Island\", \"url\": \"https://x/otago\", \"size\": 3, \"extra\": null},"
				+ "{\"region\": \"Nelson\", \"area\": \"South Island\", \"url\": null, \"size\": 2},"
				+ "{\"region\": \"Westland\", \"area\": \"South Island\", \"url\": \"https://x/westland\"}], \"tail\": null}"));
		assertEquals(Arrays.asList("Otago"), FilesMapManager.getInstance().getRegionNames());

		// a broken file ends the parse with an error
		try {
			// The member list lacks a comma between "region" and "url", so parsing must fail.
			parse.invoke(FilesMapManager.getInstance(), stream("{\"regions\": [{\"region\": \"Otago\" \"url\": \"u\"}]}"));
			throw new AssertionError("malformed map list parsed");
		} catch (InvocationTargetException e) {
			// Method.invoke wraps what the parser throws in InvocationTargetException; the cause
			// must be an IOException.
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void relaunchAfterTheSplashWasDestroyedDrawsIt() {
		// the init is launcherInitialisesAppAndOpensMain's part: the InitTasks do not run here
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).setup();
		// not yet collected, so the resources still hold the splash image
		Drawable shown = ((ImageView) first.get().findViewById(R.id.splashImageView)).getDrawable();
		first.pause().stop().destroy();
		ImageView splash = (ImageView) Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.splashImageView);
		// Drawing into a small bitmap only succeeds if the second splash's image is usable after
		// the first activity's onDestroy.
		splash.getDrawable().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Keeps shown reachable up to this point, so the first image cannot be collected before
		// the draw above.
		Reference.reachabilityFence(shown);
	}

	private static InputStream stream(String json) {
		// Uses the platform default charset; every test string here is plain ASCII.
		return new ByteArrayInputStream(json.getBytes());
	}

	private static int count(String table) {
		// Counts all rows of the named table and closes the cursor before returning the number.
		Cursor c = App.getMediaResolver().rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
