/*
 * Robolectric tests of MainActivity's map screen against the seeded campgrounds. They cover marker
 * icons and clustering at country zoom, the marker and cluster info windows and taps on them, the
 * favourite toggle's database row, the GPS button inside and outside New Zealand, zoom limits, and
 * the offline-mode prompt. openMap builds the activity and pins the camera to the whole country at
 * MIN_ZOOM, so expected marker sets don't depend on a saved camera. The markers helper polls until
 * the wanted titles appear and keys each marker by its ids sorted. tap turns screen coordinates
 * into a view's own.
 */
package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nz.co.brivonix.freecampingnz.view.ExperienceInfoWindowCell;
import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.map.MarkersManager;

/** The map screen: seed markers, marker and cluster info windows, favourites, GPS, zoom, map mode. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	private MainActivity mMain;
	private GoogleMap mMap;

	/** MainActivity after App init, as StartActivity starts it (the first-launch prompt already seen). */
	@Before
	public void openMap() {
		assertTrue(App.init());
		App.getContext().getSharedPreferences("camping_nz", Context.MODE_PRIVATE).edit()
				.putBoolean("appHasBeenLaunchedBefore", true).commit();
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// The map is read from the RestrictedMapView with id mapview.
		mMap = ((RestrictedMapView) mMain.findViewById(R.id.mapview)).getMap();
		// the whole country, whatever camera an earlier run left saved
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-41, 172), RestrictedMapView.MIN_ZOOM));
	}

	@After
	public void endProcess() throws Exception {
		// Runs even after a failure; the close-zoom test sets an id filter that would otherwise
		// persist in the singleton.
		MarkersManager.getInstance().refreshMarkers(null);
	}

	@Test
	public void seedMarkersAndTheirInfoWindow() throws Exception {
		// the whole country at the start: Otago's four campgrounds share a cluster marker
		Map<String, Marker> markers = markers("101", "102", "105", "103;104;109;110");
		// Each of 101, 102 and 105 gets a different icon resource, and the cluster gets its own.
		assertEquals(R.drawable.marker_campground_top, markers.get("101").getIcon().resourceId);
		assertEquals(R.drawable.marker_campground, markers.get("102").getIcon().resourceId);
		assertEquals(R.drawable.marker_campground_free, markers.get("105").getIcon().resourceId);
		assertEquals(R.drawable.marker_cluster_top, markers.get("103;104;109;110").getIcon().resourceId);

		// performMarkerClick returning true means the click was consumed, so the app's own info
		// window view is shown instead of the map's default one.
		assertTrue(mMap.performMarkerClick(markers.get("101")));
		idle();
		View window = mMain.findViewById(R.id.mapMarkerInfoWindow);
		View overlay = mMain.findViewById(R.id.mapInfoWindowsOverlay);
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(View.GONE, mMain.findViewById(R.id.mapClusterInfoWindow).getVisibility());
		ExperienceInfoWindowCell cell = (ExperienceInfoWindowCell) window.findViewById(R.id.experienceInfoView);
		assertEquals("Harbourside Holiday Park", cell.getTitleView().getText().toString());
		// A ranking of 87 drives both the progress bar value and the "87%" label.
		assertEquals(87, cell.getRankingProgressView().getProgressBar().getProgress());
		assertEquals("87%", cell.getRankingProgressView().getRightTextView().getText().toString());
		assertEquals("3 reviews", cell.getRankingProgressView().getLeftTextView().getText().toString());
		assertEquals("20% OFF FLAMING DEAL", text(window, R.id.deals_banner_flaming));
		assertEquals("3RD NIGHT FREE ANYTIME DEAL", text(window, R.id.deals_banner_anytime));

		// a tap on the window itself keeps it; a tap beside it hides it
		int[] at = new int[2];
		cell.getTitleView().getLocationOnScreen(at);
		// Five pixels inside the title's screen position is on the window, so it stays visible.
		tap(overlay, at[0] + 5, at[1] + 5);
		assertEquals(View.VISIBLE, window.getVisibility());
		overlay.getLocationOnScreen(at);
		// Two pixels inside the overlay's top-left corner lies beside the window, and the tap
		// hides both the window and the overlay.
		tap(overlay, at[0] + 2, at[1] + 2);
		assertEquals(View.GONE, window.getVisibility());
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void clusterTapListsItsCampgrounds() throws Exception {
		// Looked up by its sorted key, since the raw title keeps the database's order.
		Marker cluster = markers("103;104;109;110").get("103;104;109;110");
		assertTrue(mMap.performMarkerClick(cluster));
		idle();
		View window = mMain.findViewById(R.id.mapClusterInfoWindow);
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(View.GONE, mMain.findViewById(R.id.mapMarkerInfoWindow).getVisibility());
		assertEquals("4 places here", text(window, R.id.headerTitle));
		ListView list = (ListView) window.findViewById(R.id.experiencesListView);
		TreeSet<String> names = new TreeSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as convertView builds each row fresh, so no recycled row carries an
			// earlier title.
			ExperienceInfoWindowCell row = (ExperienceInfoWindowCell) list.getAdapter().getView(i, null, list);
			names.add(row.getTitleView().getText().toString());
		}
		// Comparing as TreeSets ignores the order of the adapter's rows.
		assertEquals(new TreeSet<>(Arrays.asList("Creekside Camp", "Lakefront Motor Camp", "Lakeview Holiday Park", "Orchard Camp")), names);

		// a row opens that campground's details
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ExperienceActivity.class.getName(), details.getComponent().getClassName());
		// The raw title's first id is the campground of row 0, so the list follows the title's
		// order.
		assertEquals(Long.parseLong(cluster.getTitle().split(";")[0]), details.getLongExtra("campgroundId", 0));

		// zoom in: the cluster's place at the zoom where every campground has its own marker
		window.findViewById(R.id.zoomInButton).performClick();
		assertEquals(View.GONE, window.getVisibility());
		// The zoom button closes the window and moves to exactly ZOOM_IGNORE_CLUSTERS, centred
		// near latitude -44.95.
		assertEquals(RestrictedMapView.ZOOM_IGNORE_CLUSTERS, mMap.getCameraPosition().zoom, 0);
		assertEquals(-44.95, mMap.getCameraPosition().target.latitude, 0.001);
	}

	@Test
	public void favouriteToggleStoresAndRemovesTheFavourite() throws Exception {
		mMap.performMarkerClick(markers("101").get("101"));
		idle();
		CheckBox toggle = (CheckBox) mMain.findViewById(R.id.favorites_check_box);
		assertFalse(toggle.isChecked());
		assertEquals("Add to favourites", toggle.getText().toString());

		toggle.performClick();
		// favourites counts the rows for 101 in t_favorites: 1 after the first click and 0 after
		// the second.
		assertEquals(1, favourites(101));
		assertTrue(toggle.isChecked());
		assertEquals("Remove from favourites", toggle.getText().toString());

		toggle.performClick();
		assertEquals(0, favourites(101));
		assertEquals("Add to favourites", toggle.getText().toString());
	}

	@Test
	public void whereAmIOffersWellingtonOutsideNewZealandAndMovesThereInside() {
		// Fine location permission is granted up front, so the GPS button reads the fake
		// last-known position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE);

		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(-33.87, 151.21)); // Sydney
		mMain.findViewById(R.id.button_gps).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		// A position in Sydney is outside New Zealand, so the button offers a dialog instead of
		// moving.
		assertTrue(offer.isShowing());
		assertEquals(mMain.getString(R.string.map_current_location_error_dialog_text), ((TextView) offer.findViewById(R.id.dialogMessage)).getText().toString());
		offer.findViewById(R.id.dialogButtonOk).performClick();
		idle();
		assertFalse(offer.isShowing());
		// Confirming the dialog moves the camera to exactly this Wellington point.
		assertEquals(new LatLng(-41.28664, 174.77557), mMap.getCameraPosition().target);

		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(-45.03, 168.66)); // Queenstown
		mMain.findViewById(R.id.button_gps).performClick();
		assertEquals(new LatLng(-45.03, 168.66), mMap.getCameraPosition().target);
		// A position inside New Zealand moves the camera directly, and the latest dialog is still
		// the earlier one, so no new dialog was shown.
		assertEquals(offer, ShadowDialog.getLatestDialog());
	}

	@Test
	public void zoomButtonsStayWithinTheLimits() {
		View plus = mMain.findViewById(R.id.button_plus), minus = mMain.findViewById(R.id.button_minus);
		// The start is MIN_ZOOM from openMap, and each click changes the zoom by exactly 1.
		float zoom = mMap.getCameraPosition().zoom;
		plus.performClick();
		assertEquals(zoom + 1, mMap.getCameraPosition().zoom, 0);
		minus.performClick();
		assertEquals(zoom, mMap.getCameraPosition().zoom, 0);
		// Thirty clicks go past either limit, and the zoom stays clamped at MAX_ZOOM or MIN_ZOOM.
		for (int i = 0; i < 30; i++) plus.performClick();
		assertEquals(RestrictedMapView.MAX_ZOOM, mMap.getCameraPosition().zoom, 0);
		for (int i = 0; i < 30; i++) minus.performClick();
		assertEquals(RestrictedMapView.MIN_ZOOM, mMap.getCameraPosition().zoom, 0);
	}

	@Test
	public void offlineModeWithoutMapsPromptsAndFallsBackOnline() {
		mMain.findViewById(R.id.button_map_mode).performClick();
		// Offline mode clears the map type; with no downloaded maps a prompt appears, and Cancel
		// returns to online mode with the normal map type.
		assertEquals(GoogleMap.MAP_TYPE_NONE, mMap.getMapType());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(mMain.getString(R.string.load_maps_no_downloads_made), ((TextView) prompt.findViewById(R.id.dialogMessage)).getText().toString());
		prompt.findViewById(R.id.dialogButtonCancel).performClick();
		idle();
		assertTrue(RestrictedMapView.isMapOnline);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMap.getMapType());
	}

	/**
	 * Returns all current markers keyed by their sorted ids once every requested key is present.
	 * Extra markers are allowed, unlike in DrawerTest's exact check. Polls for up to 30 s.
	 * Example: a title "110;103;109;104" is keyed "103;104;109;110". Sorting is by string, which
	 * matches numeric order for these three-digit ids.
	 */
	private Map<String, Marker> markers(String... titles) throws InterruptedException {
		Map<String, Marker> found = new HashMap<>();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			found.clear();
			for (Marker m : mMap.getMarkers()) {
				// a cluster's ids come in the database's order
				String[] ids = m.getTitle().split(";");
				Arrays.sort(ids);
				found.put(String.join(";", ids), m);
			}
			if (found.keySet().containsAll(Arrays.asList(titles))) {
				return found;
			}
		}
		throw new AssertionError("markers " + Arrays.toString(titles) + " not among " + found.keySet());
	}

	private static void tap(View view, float rawX, float rawY) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// The event is built at raw screen coordinates and shifted by the view's screen
			// position into its local ones, as a parent would deliver it. DOWN and UP share one
			// timestamp.
			MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
			e.offsetLocation(-at[0], -at[1]);
			view.dispatchTouchEvent(e);
		}
		idle();
	}

	private static int favourites(long id) {
		// Counts the favourites rows for one id with a bound parameter, and closes the cursor
		// before returning.
		Cursor c = App.getMediaResolver().rawQuery("SELECT COUNT(*) FROM t_favorites WHERE id=?", new String[] { String.valueOf(id) });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clusterWindowFollowsTheNextClusterTapped() throws Exception {
		assertTrue(mMap.performMarkerClick(markers("103;104;109;110").get("103;104;109;110")));
		idle();
		// At zoom 12 near Queenstown the four-way cluster splits and 103 and 104 share a pair
		// marker.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-45.03, 168.656), 12));
		Marker pair = markers("103;104").get("103;104");
		App.getDatabase().delete("t_objects", "_id=104", null); // as an update removes a campground
		assertTrue(mMap.performMarkerClick(pair)); // the list counts its rows before the next layout
		ListView list = (ListView) mMain.findViewById(R.id.experiencesListView);
		TreeSet<String> names = new TreeSet<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((ExperienceInfoWindowCell) list.getAdapter().getView(i, null, list)).getTitleView().getText().toString());
		}
		// The window lists the tapped pair's two ids; the deleted 104 has no row left, so its
		// cell's title is empty.
		assertEquals(new TreeSet<>(Arrays.asList("", "Lakeview Holiday Park")), names);
	}

	@Test
	public void closeZoomGivesEachCampgroundOfAGroupCellItsOwnMarker() throws Exception {
		// two more campgrounds, each a few metres from 103 and 104 (the same group cell at close zoom)
		for (double[] n : new double[][] { { 111, 168.6554, -45.0302 }, { 112, 168.6563, -45.0299 } }) {
			ContentValues v = new ContentValues();
			v.put("_id", (long) n[0]);
			v.put("name", "Neighbour " + (long) n[0]);
			v.put("region", "Otago");
			v.put("type", 6);
			v.put("longitude", n[1]);
			v.put("latitude", n[2]);
			// The longitude_sq and latitude_sq columns come from the same MarkersManager helpers
			// as the coordinates, so the new rows group like the seeded ones.
			v.put("longitude_sq", MarkersManager.calcLongitudeSq(n[1]));
			v.put("latitude_sq", MarkersManager.calcLatitudeSq(n[2]));
			App.getDatabase().insert("t_objects", v);
		}
		// a filter link's ids, then the filter-based load
		MarkersManager.getInstance().refreshMarkers(new int[] { 103, 111 });
		// At ZOOM_IGNORE_CLUSTERS the filtered ids 103 and 111 each get a marker of their own,
		// even though they share a group cell.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-45.03, 168.656), RestrictedMapView.ZOOM_IGNORE_CLUSTERS));
		markers("103", "111");
		// Clearing the filter brings back all the campgrounds, and 104 and 112 also get separate
		// markers.
		MarkersManager.getInstance().refreshMarkers(null);
		markers("104", "112");
	}
}
