// Stand-in for Google Play Services' CameraUpdate (the library can't be had here): a camera move
// (new target and/or zoom, or a zoom step) applied to the current position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng mTarget;
	private final float mZoom;
	private final float mZoomBy;

	CameraUpdate(LatLng target, float zoom, float zoomBy) {
		mTarget = target;
		mZoom = zoom;
		mZoomBy = zoomBy;
	}

	CameraPosition applyTo(CameraPosition from) {
		float zoom = Float.isNaN(mZoom) ? from.zoom + mZoomBy : mZoom;
		return new CameraPosition(mTarget != null ? mTarget : from.target, zoom, from.tilt, from.bearing);
	}
}
