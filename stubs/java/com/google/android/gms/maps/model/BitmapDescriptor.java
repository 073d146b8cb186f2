// Stand-in for Google Play Services' maps BitmapDescriptor (the library can't be had here): the
// image a marker is drawn with, kept as its drawable resource id (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
