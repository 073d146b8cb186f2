/*
 * Drives the offline-map feature end to end under Robolectric: most tests start MainActivity
 * through startMain, open the offline maps list in the left drawer, click a row's button and then
 * play the system's part by feeding queued service intents to Service. Downloads run on other
 * threads, so progress is read from FilesMapManager's status for the region's id, polled by
 * waitForStatus while the main looper is idled. Downloaded files are compared byte for byte with
 * the server's copies under SERVER_MAPS. The helpers keep no state of their own and rely on the
 * singletons that App.init sets up.
 */
package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import nz.co.brivonix.freecampingnz.support.LocationsManager;
import nz.co.brivonix.freecampingnz.view.OfflineMapsCell;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.FilesMapManager;

/** Offline maps: the list, downloads from the stand-in server through Service, the offline overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {

	/**
	 * Relative path, so it resolves against the test run's working directory; it is only read, to
	 * get the bytes a download should produce.
	 */
	private static final Path SERVER_MAPS = Paths.get("stubs/server/data/maps");

	@Test
	public void downloadedRegionIsLoadedAndServedByTheOfflineOverlay() throws Exception {
		// Set before the activity starts so the app sees mounted external storage from its first
		// check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = startMain();
		ListView list = openOfflineMaps(main);
		row(list, "Northland").findViewById(R.id.button_load).performClick();
		runServiceIntents();
		waitForStatus("Northland", FilesMapManager.STATUS_LOADED);

		// The finished download is stored under the bare region name, with no extension, in the
		// map files directory.
		assertArrayEquals(Files.readAllBytes(SERVER_MAPS.resolve("northland.mbtiles")),
				Files.readAllBytes(new File(App.getMapFilesDir(), "Northland").toPath()));
		// the open list follows the table
		idle();
		assertEquals(View.VISIBLE, row(list, "Northland").findViewById(R.id.button_installed).getVisibility());

		// the map hears URI_OFFLINE_MAPS_CHANGED a second later and rebuilds its overlay over the file
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The first tile overlay is taken; the test expects the offline overlay to be the only one
		// or the first one added.
		TileProvider tiles = ((RestrictedMapView) main.findViewById(R.id.mapview)).getMap()
				.getTileOverlays().get(0).getTileProvider();
		// getTile takes x, y and zoom; at zoom 6 there are 64 tiles a side, so x 62 spans
		// longitude 168.75 to 174.375 and y 38 spans roughly latitude -31.9 to -36.6, a tile over
		// Northland that the downloaded file must hold.
		Tile tile = tiles.getTile(62, 38, 6);
		// Compared as lists so a failure reports both width and height at once.
		assertEquals(Arrays.asList(256, 256), Arrays.asList(tile.width, tile.height));
		Bitmap bmp = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		// Samples the centre pixel of the 256 by 256 tile, so the check does not depend on the
		// tile's edges.
		assertEquals(0xffa8d8a0, bmp.getPixel(128, 128));
		// Tile 0,0 is the far north-west corner of the world, outside the file, so the provider
		// must answer with the shared NO_TILE instance.
		assertSame(TileProvider.NO_TILE, tiles.getTile(0, 0, 6));
	}

	@Test
	public void regionOfTheDeviceLocationIsListedFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = startMain();
		// Arrowtown: inside the outline of Otago's campgrounds (Queenstown's two, Wanaka, Cromwell)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location arrowtown = new Location(LocationManager.GPS_PROVIDER);
		arrowtown.setLatitude(-44.9406);
		arrowtown.setLongitude(168.8317);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, arrowtown);
		// Region outlines are built on another thread; the loop polls every 50 ms and the
		// assertion fails once 30 seconds have passed without isReady.
		for (long end = System.currentTimeMillis() + 30000; !LocationsManager.sharedManager().isReady(); Thread.sleep(50)) {
			assertTrue("region outlines never built", System.currentTimeMillis() < end);
		}
		main.findViewById(R.id.button_gps).performClick();

		// the drawer's link
		WebView drawer = (WebView) main.getFragmentManager().findFragmentByTag("navigation").getView();
		// The WebView client must claim this link itself (return true) instead of letting the
		// WebView load it.
		assertTrue(shadowOf(drawer).getWebViewClient().shouldOverrideUrlLoading(drawer, "https://www.campsites.example/offline_maps"));
		idle();
		ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.left_drawer).getView().findViewById(R.id.list);
		View otago = row(list, "Otago");
		// With a known location the list begins with a header row, then the region containing that
		// location, then the "Packs" header; row() has already laid the list out so these children
		// exist.
		assertEquals("current region", ((TextView) list.getChildAt(0).findViewById(R.id.titleView)).getText().toString());
		assertSame(otago, list.getChildAt(1));
		assertEquals("Packs", ((TextView) list.getChildAt(2).findViewById(R.id.titleView)).getText().toString());

		otago.findViewById(R.id.button_load).performClick();
		runServiceIntents();
		waitForStatus("Otago", FilesMapManager.STATUS_LOADED);
		assertArrayEquals(Files.readAllBytes(SERVER_MAPS.resolve("otago.mbtiles")),
				Files.readAllBytes(new File(App.getMapFilesDir(), "Otago").toPath()));
	}

	@Test
	public void pausedDownloadResumesFromWhereItStopped() throws Exception {
		MainActivity main = startMain();
		byte[] full = Files.readAllBytes(SERVER_MAPS.resolve("auckland.mbtiles"));
		// as a pause leaves it: the first half in the temp file, the row paused
		Files.write(new File(App.getMapFilesDir(), "Auckland_temp").toPath(), Arrays.copyOf(full, full.length / 2));
		ContentValues val = new ContentValues();
		val.put("status", FilesMapManager.STATUS_PAUSED);
		// The row is marked paused through the media resolver, as the app itself would, so the
		// list shows the resume button for it.
		App.getMediaResolver().update(MediaProvider.URI_FILES_MAP, val, "_id=?", new String[] { String.valueOf(mapId("Auckland")) });

		View row = row(openOfflineMaps(main), "Auckland");
		row.findViewById(R.id.button_resume).performClick();
		runServiceIntents();
		waitForStatus("Auckland", FilesMapManager.STATUS_LOADED);

		// only the rest was fetched (Range, 206): a full body appended would double the file
		assertArrayEquals(full, Files.readAllBytes(new File(App.getMapFilesDir(), "Auckland").toPath()));
	}

	@Test
	public void loadWithoutNetworkShowsTheNoInternetDialog() throws Exception {
		MainActivity main = startMain();
		ListView list = openOfflineMaps(main);
		// Networks are cut only after startMain connected them, so the activity and list start as
		// they would online.
		setNetworks(false);

		row(list, "Otago").findViewById(R.id.button_load).performClick();
		idle();

		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				main.getString(R.string.load_maps_no_internet_dialog_text)));
		// No download was queued: the start of a service was refused before it happened.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The region's row keeps its not-loaded status.
		assertEquals(FilesMapManager.STATUS_NOT_LOADED, FilesMapManager.getInstance().getOfflineMap(mapId("Otago")).getStatus());
	}

	@Test
	public void offlineModeWithoutMapsPromptsToDownload() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.button_map_mode).performClick();
		idle();

		Dialog prompt = ShadowDialog.getLatestDialog();
		assertNotNull(findText(prompt.getWindow().getDecorView(), main.getString(R.string.load_maps_no_downloads_made)));
		// accepting opens the offline maps list in the drawer
		findText(prompt.getWindow().getDecorView(), main.getString(R.string.load_maps_no_downloads_made_positive_answer)).performClick();
		idle();
		// The drawer fragment was added to the back stack under this name as the first entry.
		assertEquals("offline_maps", main.getFragmentManager().getBackStackEntryAt(0).getName());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.left_drawer) instanceof LoadFragment);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity startMain() throws Exception {
		// App.init must report success; later lookups on its singletons depend on it.
		assertTrue(App.init());
		// not the first launch: no download prompt over the map
		App.getContext().getSharedPreferences("camping_nz", Context.MODE_PRIVATE).edit()
				.putBoolean("appHasBeenLaunchedBefore", true).commit();
		setNetworks(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the main looper for one simulated second runs callbacks the activity posts with a
		// delay during startup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}

	/** The host's networks, named as a device names them (the host's own have no type names). */
	private static void setNetworks(boolean connected) throws Exception {
		// Both mobile and wifi entries are replaced, so any lookup by either type sees the same
		// state.
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		typeName.setAccessible(true);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			// Arguments are detailed state, network type, subtype 0, available true and connected;
			// connected and disconnected mirror each other.
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
			// mTypeName is private in NetworkInfo, so it is written through the reflected field
			// after the shadow creates the object.
			typeName.set(info, type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	/** The drawer's way in: the map fragment opens the list. */
	private static ListView openOfflineMaps(MainActivity main) {
		((MapFragment) main.getFragmentManager().findFragmentByTag("map")).showOfflineMapsFragment();
		// Runs the fragment transaction and any posted work so the list view exists before it is
		// looked up.
		idle();
		return (ListView) main.getFragmentManager().findFragmentById(R.id.left_drawer).getView().findViewById(R.id.list);
	}

	/** The list's shown row for a region. */
	private static View row(ListView list, String region) {
		// Measuring at a fixed 480 by 2000 and laying out makes the ListView create its visible
		// rows; only rows that fit in those 2000 pixels become children and can be found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// Header rows are not OfflineMapsCell instances, so only region rows are matched, by
			// exact title text.
			if (child instanceof OfflineMapsCell && region.equals(((TextView) child.findViewById(R.id.titleView)).getText().toString())) {
				return child;
			}
		}
		throw new AssertionError("no row " + region);
	}

	/** The system's part: started service intents reach Service. */
	private static void runServiceIntents() {
		android.content.Intent intent;
		// Drains the queue: each intent gets a fresh Service, created and given one start command
		// with flags 0 and start id 1, and intents queued while a command runs are taken on the
		// next pass.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(Service.class, intent).create().startCommand(0, 1);
		}
	}

	private static long mapId(String region) {
		// Linear search by exact name over the regions loaded from the map list; an unknown name
		// fails the test.
		for (FilesMapManager.Region r : FilesMapManager.getInstance().getRegions()) {
			if (r.name.equals(region)) {
				return r.id;
			}
		}
		throw new AssertionError("no region " + region);
	}

	private static void waitForStatus(String region, int status) throws InterruptedException {
		long id = mapId(region);
		// Polls every 100 ms for up to 30 seconds, idling the main looper first so status updates
		// posted from worker threads are applied before each read.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			idle();
			if (FilesMapManager.getInstance().getOfflineMap(id).getStatus() == status) {
				return;
			}
		}
		throw new AssertionError(region + " never reached status " + status);
	}

	private static View findText(View v, String text) {
		// Depth-first search that returns the first TextView whose whole text equals the given
		// string, or null when none matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void regionOutlinesGoRoundTheirCampsitesInAnyOrder() throws Exception {
		assertTrue(App.init());
		// Northland's campsites listed crosswise after Kerikeri's: Whangarei, Kaitaia, Dargaville
		double[][] sites = { { -35.725, 174.323 }, { -35.113, 173.263 }, { -35.94, 173.87 } };
		for (double[] site : sites) {
			ContentValues val = new ContentValues();
			val.put("name", "Northland camp");
			val.put("region", "Northland");
			val.put("latitude", site[0]);
			val.put("longitude", site[1]);
			val.put("latitude_sq", 0);
			val.put("longitude_sq", 0);
			// The squared-coordinate columns are filled with 0 only so the inserted rows have
			// values there.
			App.getDatabase().insert("t_objects", val);
		}
		// a new process builds the outlines from this data
		Field shared = LocationsManager.class.getDeclaredField("s_sharedLocationsManager");
		shared.setAccessible(true);
		shared.set(null, null);
		LocationsManager lm = LocationsManager.sharedManager();
		// Same 30-second wait with 50 ms polls as in regionOfTheDeviceLocationIsListedFirst.
		for (long end = System.currentTimeMillis() + 30000; !lm.isReady(); Thread.sleep(50)) {
			assertTrue("region outlines never built", System.currentTimeMillis() < end);
		}

		// Pakotai lies between the four
		LatLng pakotai = new LatLng(-35.69, 173.94);
		// Both the region lookup and the Northland test must place the point inside the outline
		// built from those campsites.
		assertEquals("Northland", lm.getRegionNameForLocation(pakotai));
		assertTrue(lm.testLocationInNorthland(pakotai));
	}
}
