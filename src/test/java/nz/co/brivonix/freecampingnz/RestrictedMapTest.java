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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nz.co.brivonix.freecampingnz.view.RestrictedMapView;
import nz.co.brivonix.freecampingnz.work.Database;
import nz.co.brivonix.freecampingnz.work.map.MarkersManager;

/** RestrictedMapView keeps the camera over New Zealand; LocationsManager's region outlines. */
@RunWith(RobolectricTestRunner.class)
public class RestrictedMapTest {

	@After
	public void endProcess() throws Exception {
		MarkersManager.getInstance().refreshMarkers(null);
		Field instance = Database.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		Field count = Database.class.getDeclaredField("sInstanceCount");
		count.setAccessible(true);
		if (instance.get(null) != null) {
			count.setInt(null, 1);
			Database.releaseInstanse();
		}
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
		assertEquals(new LatLng(-44.0, RestrictedMapView.MAX_LONGITUDE), map.getCameraPosition().target);

		// after a pause the map still reports its moves: the Queenstown cluster splits up
		main.pause().resume();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-45.03, 168.656), RestrictedMapView.ZOOM_IGNORE_CLUSTERS));
		List<String> expected = Arrays.asList("103", "104");
		TreeSet<String> titles = new TreeSet<>();
		for (long end = System.currentTimeMillis() + 30000; !titles.equals(new TreeSet<>(expected)) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			titles.clear();
			for (Marker marker : map.getMarkers()) {
				titles.add(marker.getTitle());
			}
		}
		assertEquals(new TreeSet<>(expected), titles);
	}

	/** As LocationsManager tests a location against a region outline: (latitude, longitude) points. */
	@Test
	public void regionOutlineHoldsOnlyPointsInside() {
		// a C open to the east, with its notch between latitudes -37 and -38
		Polygon.Builder builder = new Polygon.Builder();
		float[][] vertices = { {-36, 174}, {-36, 176}, {-37, 176}, {-37, 175}, {-38, 175}, {-38, 176}, {-39, 176}, {-39, 174} };
		for (float[] v : vertices) {
			builder.addVertex(new Point(v[0], v[1]));
		}
		Polygon c = builder.build();
		assertTrue(c.contains(new Point(-36.5f, 175.5f)));
		assertTrue(c.contains(new Point(-37.5f, 174.5f)));
		assertFalse(c.contains(new Point(-37.5f, 175.5f)));
		assertFalse(c.contains(new Point(-40f, 175f)));
	}
}
