// Stand-in for Google Play Services' Projection (the library can't be had here): screen pixels of
// the map view <-> LatLng by plain Web-Mercator arithmetic (256 dp wide world at zoom 0, camera
// target at the view's centre, no tilt or bearing).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final double mWorldSize;
	private final double mCenterX, mCenterY;
	private final int mWidth, mHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		mWorldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
		mCenterX = (camera.target.longitude + 180.0) / 360.0 * mWorldSize;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		mCenterY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldSize;
		mWidth = width;
		mHeight = height;
	}

	public LatLng fromScreenLocation(Point point) {
		double x = mCenterX + point.x - mWidth / 2.0;
		double y = mCenterY + point.y - mHeight / 2.0;
		double lng = x / mWorldSize * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / mWorldSize))));
		return new LatLng(lat, lng);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, mHeight)),
		                         fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(mWidth, 0)));
	}
}
