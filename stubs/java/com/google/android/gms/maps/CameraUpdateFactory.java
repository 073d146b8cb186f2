// Stand-in for Google Play Services' CameraUpdateFactory (the library can't be had here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, 0);
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(null, Float.NaN, 1);
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(null, Float.NaN, -1);
	}
}
