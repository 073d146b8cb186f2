// Stand-in for Google Play Services' maps Marker (the library can't be had here): a marker kept on
// the stand-in GoogleMap until removed; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mOwner;
	private final LatLng mPosition;
	private final String mTitle;
	private final BitmapDescriptor mIcon;

	/** Made by GoogleMap.addMarker, which passes its marker list. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		mOwner = owner;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mIcon = options.getIcon();
	}

	public LatLng getPosition() { return mPosition; }
	public String getTitle() { return mTitle; }
	public BitmapDescriptor getIcon() { return mIcon; }

	public void remove() {
		mOwner.remove(this);
	}
}
