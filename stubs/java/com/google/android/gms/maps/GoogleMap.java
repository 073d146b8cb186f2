// Stand-in for Google Play Services' GoogleMap (the library can't be had here). It renders nothing
// but keeps the map's state so the app's code runs: camera, map type, markers, tile overlays and
// listeners. Camera moves and animations take effect at once (then the camera-change listener
// hears them and an animation's callback finishes). A run or test taps a marker with
// performMarkerClick and lists the app's markers and tile overlays with getMarkers and
// getTileOverlays.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MIN_ZOOM_LEVEL = 2.0f, MAX_ZOOM_LEVEL = 21.0f;

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final View mView;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM_LEVEL, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;

	GoogleMap(View view) {
		mView = view;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition p = update.applyTo(mCamera);
		mCamera = new CameraPosition(p.target, Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, p.zoom)), p.tilt, p.bearing);
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		// durationMs is ignored and onCancel is never called, unlike the real map.
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/** Over the map view's size; before the view is laid out, over the screen's. */
	public Projection getProjection() {
		int w = mView.getWidth(), h = mView.getHeight();
		if (w == 0 || h == 0) {
			w = mView.getResources().getDisplayMetrics().widthPixels;
			h = mView.getResources().getDisplayMetrics().heightPixels;
		}
		return new Projection(mCamera, w, h, mView.getResources().getDisplayMetrics().density);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkers, options);
		mMarkers.add(marker);
		return marker;
	}

	/** The markers the app has added and not removed. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/** A tap on the marker, delivered as the map delivers it: to the app's click listener. */
	public boolean performMarkerClick(Marker marker) {
		// A false return does nothing more here; the real map then centres on the marker and opens
		// its info window.
		return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(mTileOverlays, options);
		mTileOverlays.add(overlay);
		return overlay;
	}

	/** The tile overlays the app has added and not removed. */
	public List<TileOverlay> getTileOverlays() {
		return new ArrayList<TileOverlay>(mTileOverlays);
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	/** The device's location as the location services last knew it (GPS first), or null. */
	public Location getMyLocation() {
		// No my-location layer is needed here; the real method throws when that layer is not
		// enabled.
		LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			try {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException e) {
				// no location permission: nothing known
			}
		}
		return null;
	}
}
