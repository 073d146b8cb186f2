// Stand-in for Google Play Services' GoogleMapOptions (the library can't be had here): options a
// MapView is made with; the stand-in shows no controls, so they are only kept.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	private boolean mZoomControlsEnabled = true;

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
		return this;
	}
}
