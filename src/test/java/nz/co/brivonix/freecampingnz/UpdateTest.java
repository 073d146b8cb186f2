package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nz.co.brivonix.freecampingnz.work.Database;
import nz.co.brivonix.freecampingnz.work.PrefsManager;
import nz.co.brivonix.freecampingnz.work.UpdateManager;

/**
 * Check for updates against the stand-in server: the drawer's link opens UpdateFragment, whose
 * buttons go through Service to UpdateManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * A path relative to the working directory. One test renames a file in it and must rename it
	 * back.
	 */
	private static final File SERVED = new File("stubs/server/data/system/mobile");

	/**
	 * Set by openUpdateScreen, and every view helper reads from it.
	 */
	private View mScreen;

	@Test
	public void checkDownloadAndInstall() throws Exception {
		openUpdateScreen();
		assertShown(R.id.top_view_section_none);
		assertEquals("never", text(R.id.last_checked_view));

		// check: the counts are the server's minus the stored ones (4394 locations, 44359 reviews)
		click(R.id.button_check_update);
		// Waits for the reviews line as well, so the count texts below are read once they are
		// shown.
		await(() -> shown(R.id.top_view_section_available_update) && shown(R.id.top_section_2_count_reviews_view));
		assertArrayEquals(served("map-experiences-ios-update-meta.json"), local(UpdateManager.FILE_UPDATE_META));
		// 4397 − 4394 = 3 locations and 44364 − 44359 = 5 reviews, against the stored counts
		// checked below.
		assertEquals("3 new locations", text(R.id.top_section_2_count_locations_view));
		assertEquals("5 new reviews", text(R.id.top_section_2_count_reviews_view));
		assertShown(R.id.button_download_update);
		assertTrue(PrefsManager.getInstance().getLastCheckUpdateTime() > 0);

		// download: both files fetched, then the install section
		click(R.id.button_download_update);
		// The click only queues an intent. The fetch runs when the service runs it.
		runStartedService();
		await(() -> shown(R.id.button_install_update));
		assertEquals(PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLOADED.intValue(), PrefsManager.getInstance().getUpdateLocationsState());
		assertArrayEquals(served("map-controls-ios.mobile.json"), local(UpdateManager.FILE_META));
		assertArrayEquals(served("map-experiences-ios.mobile.json"), local(UpdateManager.FILE_OBJECTS));

		// install: merged between the MERGE broadcasts, counts and update time stored
		long before = System.currentTimeMillis();
		click(R.id.button_install_update);
		runStartedService();
		await(() -> !UpdateManager.getInstance().isRunning() && shown(R.id.top_view_section_none));
		// Exactly one MERGE_BEGIN and then one MERGE_END.
		assertEquals(Arrays.asList(UpdateManager.MERGE_BEGIN, UpdateManager.MERGE_END), mergeBroadcasts());
		// the merge dialog was shown on MERGE_BEGIN and dismissed on MERGE_END
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// 106, 107 and 108 come from the download, and 101 is kept.
		assertEquals("Harbourside Holiday Park,Riverbend Holiday Park,Glacier View Camp,Bay Reserve Freedom Camp",
				query("SELECT group_concat(name) FROM (SELECT name FROM t_objects WHERE _id IN (101,106,107,108) ORDER BY _id)"));
		assertEquals("11", query("SELECT COUNT(*) FROM t_rankings"));
		assertEquals("roadtrip_sam", query("SELECT u.name FROM t_rankings r JOIN t_users u ON u._id=r.user_id WHERE r._id=7009"));
		// the seed's rows that did not change are kept
		assertEquals("7", query("SELECT COUNT(*) FROM t_images"));
		assertEquals("6", query("SELECT COUNT(*) FROM t_package"));
		assertEquals(4397, PrefsManager.getInstance().getCountExperiences());
		assertEquals(44364, PrefsManager.getInstance().getCountReviews());
		assertTrue(PrefsManager.getInstance().getLastUpdateTime() >= before);
		assertEquals(PrefsManager.UPDATE_LOCATIONS_STATE_NONE.intValue(), PrefsManager.getInstance().getUpdateLocationsState());
		assertShown(R.id.button_check_update);
	}

	@Test
	public void failedCheckAndDownloadResetTheScreen() throws Exception {
		openUpdateScreen();

		// server not reached (its certificate is refused): the check time is still stored, no update is shown
		SSLSocketFactory https = SSLSocketFactory.getSocketFactory();
		X509HostnameVerifier verifier = https.getHostnameVerifier();
		https.setHostnameVerifier(new AbstractVerifier() {
			@Override
			public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
				throw new SSLException("refused");
			}
		});
		try {
			click(R.id.button_check_update);
			// The button is enabled again once the check has ended.
			await(() -> view(R.id.button_check_update).isEnabled());
		} finally {
			https.setHostnameVerifier(verifier);
		}
		assertFalse(new File(App.getJSONFilesDir(), UpdateManager.FILE_UPDATE_META).exists());
		assertTrue(PrefsManager.getInstance().getLastCheckUpdateTime() > 0);
		assertShown(R.id.top_view_section_none);
		assertEquals("Check for updates", text(R.id.button_check_update));

		// HTTP error (404) on the objects file: back to "download", the meta file stays
		click(R.id.button_check_update);
		await(() -> shown(R.id.button_download_update));
		File objects = new File(SERVED, "map-experiences-ios.mobile.json");
		File aside = new File(SERVED, "map-experiences-ios.mobile.json.off");
		// With the file moved aside, the server answers 404. The finally restores it even when the
		// wait fails.
		assertTrue(objects.renameTo(aside));
		try {
			click(R.id.button_download_update);
			runStartedService();
			// the meta file comes first; the state is back to "none" once the objects file failed
			await(() -> new File(App.getJSONFilesDir(), UpdateManager.FILE_META).exists()
					&& PrefsManager.getInstance().getUpdateLocationsState() == PrefsManager.UPDATE_LOCATIONS_STATE_NONE);
		} finally {
			assertTrue(aside.renameTo(objects));
		}
		await(() -> view(R.id.button_download_update).isEnabled());
		// A failed objects download leaves no file behind.
		assertFalse(new File(App.getJSONFilesDir(), UpdateManager.FILE_OBJECTS).exists());
		assertShown(R.id.top_view_section_available_update);

		// the failed download is no longer queued: downloading again works
		click(R.id.button_download_update);
		runStartedService();
		await(() -> shown(R.id.button_install_update));
	}

	/** MainActivity with its drawer, and a tap on the drawer's "Check for Updates" link. */
	private void openUpdateScreen() {
		assertTrue(App.init());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView drawer = (WebView) main.getFragmentManager().findFragmentByTag("navigation").getView();
		shadowOf(drawer).getWebViewClient().shouldOverrideUrlLoading(drawer, "https://www.campsites.example/check_for_updates");
		shadowOf(Looper.getMainLooper()).idle();
		// The link has swapped UpdateFragment into the drawer.
		mScreen = main.getFragmentManager().findFragmentById(R.id.left_drawer).getView();
		assertTrue(mScreen.findViewById(R.id.button_check_update) != null);
	}

	/** The system's part: the service that the app started runs the intent. */
	private void runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Throws if nothing was queued, and fails if the intent is meant for a service other than
		// Service.
		assertEquals(Service.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(Service.class, intent).create().startCommand(0, 1);
	}

	private List<Integer> mergeBroadcasts() {
		List<Integer> actions = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (UpdateManager.ACTION_MERGE.equals(i.getAction())) {
				// A missing extra shows as -1 and fails the order check.
				actions.add(i.getIntExtra(UpdateManager.ACTION, -1));
			}
		}
		return actions;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Results are posted to the main loop, so it is idled before each check.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	private View view(int id) {
		return mScreen.findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void assertShown(int id) {
		// The failure message names the hidden view.
		assertTrue(mScreen.getResources().getResourceEntryName(id) + " hidden", shown(id));
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		// performClick returns false when no listener is set, so a dead button fails here.
		assertTrue(view(id).performClick());
	}

	private static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File(SERVED, name).toPath());
	}

	private static byte[] local(String name) throws Exception {
		return Files.readAllBytes(new File(App.getJSONFilesDir(), name).toPath());
	}

	private static String query(String sql) {
		Cursor c = App.getMediaResolver().rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	@Test
	public void installKeepsStoredRowsBesideTheNewOnes() throws Exception {
		assertTrue(App.init());
		// stored rows numbered otherwise than the download: 101's first photo stored again last
		// (local id 7), 105's photo stored without its thumb
		Database db = App.getDatabase();
		db.delete("t_images", "_id=1", null);
		ContentValues photo = new ContentValues();
		photo.put("object_id", 101);
		photo.put("thumb", "https://data.campsites.example/images/101-1-thumb.png");
		photo.put("full", "https://data.campsites.example/images/101-1.png");
		assertEquals(7, db.insert("t_images", photo));
		photo.clear();
		// 105's photo keeps its row but loses its thumb. The install must fill it back in.
		photo.putNull("thumb");
		db.update("t_images", photo, "object_id=105", null);
		// the files as a download leaves them, then install
		String[][] files = { { UpdateManager.FILE_UPDATE_META, "map-experiences-ios-update-meta.json" },
				{ UpdateManager.FILE_META, "map-controls-ios.mobile.json" }, { UpdateManager.FILE_OBJECTS, "map-experiences-ios.mobile.json" } };
		for (String[] f : files) {
			Files.write(new File(App.getJSONFilesDir(), f[0]).toPath(), served(f[1]));
		}
		// This only queues the install, which runs on runStartedService.
		Service.installUpdate();
		runStartedService();
		await(() -> !UpdateManager.getInstance().isRunning());

		// 101's three photos, 105's with its thumb; the new rows of 106 and 108 leave the 6
		// features and 2 activities of 109 and 110 in place
		assertEquals("3,1,6,2", query("SELECT (SELECT COUNT(*) FROM t_images WHERE object_id=101) || ','"
				+ " || (SELECT COUNT(thumb) FROM t_images WHERE object_id=105) || ','"
				+ " || (SELECT COUNT(*) FROM t_object_future WHERE object_id IN (109,110)) || ','"
				+ " || (SELECT COUNT(*) FROM t_object_activity WHERE object_id IN (109,110))"));
	}

	@Test
	public void failedInstallResetsAndOddFieldsAreSkipped() throws Exception {
		openUpdateScreen();
		click(R.id.button_check_update);
		await(() -> shown(R.id.button_download_update));
		click(R.id.button_download_update);
		runStartedService();
		await(() -> shown(R.id.button_install_update));

		// update_meta without the reviews count (and with a field the app does not know): the install
		// fails, is no longer running and the screen is back to "check"
		Files.write(new File(App.getJSONFilesDir(), UpdateManager.FILE_UPDATE_META).toPath(),
				"{\"generated_at\": \"2026-12-01\", \"experiences_count\": 4397}".getBytes("UTF-8"));
		click(R.id.button_install_update);
		runStartedService();
		await(() -> !UpdateManager.getInstance().isRunning() && shown(R.id.button_check_update));
		assertEquals(PrefsManager.UPDATE_LOCATIONS_STATE_NONE.intValue(), PrefsManager.getInstance().getUpdateLocationsState());
		// A failed install leaves none of the new objects behind.
		assertEquals("0", query("SELECT COUNT(*) FROM t_objects WHERE _id IN (106,107,108)"));

		// again, with a deal and a price holding fields the app does not read and an empty product position
		click(R.id.button_check_update);
		await(() -> shown(R.id.button_download_update));
		click(R.id.button_download_update);
		runStartedService();
		await(() -> shown(R.id.button_install_update));
		// replace silently leaves the text as it is when a target string is not found. The test
		// then no longer adds the extra fields.
		Files.write(new File(App.getJSONFilesDir(), UpdateManager.FILE_OBJECTS).toPath(), new String(local(UpdateManager.FILE_OBJECTS), "UTF-8")
				.replace("\"deal_type\": \"ANYTIME_DEALS\"", "\"deal_type\": \"ANYTIME_DEALS\", \"id\": 31")
				.replace("\"symbol\": \"$\"", "\"symbol\": \"$\", \"currency\": \"NZD\"")
				.replace("\"position\": \"2\"", "\"position\": \"\"").getBytes("UTF-8"));
		click(R.id.button_install_update);
		runStartedService();
		await(() -> !UpdateManager.getInstance().isRunning() && shown(R.id.top_view_section_none));
		// All three new objects are installed despite the fields the app does not read.
		assertEquals("3", query("SELECT COUNT(*) FROM t_objects WHERE _id IN (106,107,108)"));
	}
}
