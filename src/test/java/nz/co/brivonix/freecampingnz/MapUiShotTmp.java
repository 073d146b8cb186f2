package nz.co.brivonix.freecampingnz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import nz.co.brivonix.freecampingnz.view.RestrictedMapView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapUiShotTmp {
	static void shot(View v, String f) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test
	public void shots() throws Exception {
		App.init();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "/tmp/mapui/dialog.png");
		ShadowDialog.getLatestDialog().dismiss();
		GoogleMap map = ((RestrictedMapView) m.findViewById(R.id.mapview)).getMap();
		Marker mk = null;
		for (int i = 0; i < 200 && mk == null; i++) {
			Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle();
			for (Marker x : map.getMarkers()) if (x.getTitle().equals("101")) mk = x;
		}
		((android.support.v4.widget.DrawerLayout) m.findViewById(R.id.drawer_layout)).closeDrawers();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		shot(m.getWindow().getDecorView(), "/tmp/mapui/main.png");
		map.performMarkerClick(mk);
		shadowOf(Looper.getMainLooper()).idle();
		shot(m.getWindow().getDecorView(), "/tmp/mapui/marker.png");
		m.findViewById(R.id.mapInfoWindowsOverlay).performClick();
		for (Marker x : map.getMarkers()) if (x.getTitle().contains(";")) mk = x;
		map.performMarkerClick(mk);
		shadowOf(Looper.getMainLooper()).idle();
		shot(m.getWindow().getDecorView(), "/tmp/mapui/cluster.png");
	}
}
