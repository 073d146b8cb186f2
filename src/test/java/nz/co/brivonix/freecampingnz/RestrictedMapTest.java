package nz.co.brivonix.freecampingnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenrera.common.polygon.Point;
import com.zenrera.common.polygon.Polygon;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.map.MarkersManager;

/** RestrictedMapView keeps the camera over New Zealand; LocationsManager's region outlines. */
@RunWith(RobolectricTestRunner.class)
public class RestrictedMapTest {

	/** The app's init thread runs in every test; it ends before the next test's process starts. */
	@After
	public void endProcess() throws Exception {
		App.init();
		MarkersManager.getInstance().refreshMarkers(null);
	}

	@Test
	public void cameraStaysOverNewZealandAndKeepsReportingAfterPause() throws Exception {
		assertTrue(App.init());
		App.getContext().getSharedPreferences("camping_nz", Context.MODE_PRIVATE).edit()
				.putBoolean("appHasBeenLaunchedBefore", true).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = ((RestrictedMapView) main.get().findViewById(R.id.mapview)).getMap();

		// dragged and pinched past the box and the zoom range: pulled back to the edge
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.0, 151.0), 25));
		assertEquals(new LatLng(RestrictedMapView.MAX_LATITUDE, RestrictedMapView.MIN_LONGITUDE), map.getCameraPosition().target);
		assertEquals(RestrictedMapView.MAX_ZOOM, map.getCameraPosition().zoom, 0);
		// east of the 180th meridian (Chatham Islands)
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-44.0, -176.5), 1));
		// Longitude -176.5 is clamped to MAX_LONGITUDE, not wrapped round to the west edge.
		assertEquals(new LatLng(-44.0, RestrictedMapView.MAX_LONGITUDE), map.getCameraPosition().target);

		assertEquals(RestrictedMapView.MIN_ZOOM, map.getCameraPosition().zoom, 0);

		// after a pause the map still reports its moves: Otago's four sites join in a cluster
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-45.03, 168.656), RestrictedMapView.ZOOM_IGNORE_CLUSTERS));
		awaitMarkers(map, titles -> titles.equals(new TreeSet<>(Arrays.asList("103", "104"))));
		// One second of main-loop rounds lets the marker work end before the pause.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		main.pause().resume();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-45.03, 168.656), RestrictedMapView.MIN_ZOOM));
		// At MIN_ZOOM the four ids, joined by ";", form one cluster's title.
		awaitMarkers(map, titles -> titles.contains("103;104;109;110"));
	}

	private static void awaitMarkers(GoogleMap map, Predicate<Set<String>> done) throws InterruptedException {
		Set<String> titles = new TreeSet<>();
		// The titles are rebuilt on each round, so a timeout reports the last set seen.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			titles.clear();
			for (Marker marker : map.getMarkers()) {
				titles.add(marker.getTitle());
			}
			if (done.test(titles)) {
				return;
			}
		}
		throw new AssertionError("markers " + titles);
	}

	/** As LocationsManager tests a location against a region outline: (latitude, longitude) points. */
	@Test
	public void regionOutlineHoldsOnlyPointsInside() {
		// a C open to the east, with its notch between latitudes -37 and -38
		Polygon.Builder builder = new Polygon.Builder();
		// The vertices run clockwise from the north-west corner. The notch is the square between
		// longitudes 175 and 176.
		float[][] vertices = { {-36, 174}, {-36, 176}, {-37, 176}, {-37, 175}, {-38, 175}, {-38, 176}, {-39, 176}, {-39, 174} };
		for (float[] v : vertices) {
			builder.addVertex(new Point(v[0], v[1]));
		}
		Polygon c = builder.build();
		// A point in the upper arm.
		assertTrue(c.contains(new Point(-36.5f, 175.5f)));
		// A point in the spine, west of the notch.
		assertTrue(c.contains(new Point(-37.5f, 174.5f)));
		// A point in the notch: inside the bounding box but outside the outline.
		assertFalse(c.contains(new Point(-37.5f, 175.5f)));
		assertFalse(c.contains(new Point(-40f, 175f)));
	}
}
