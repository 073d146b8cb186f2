// Stand-in for Google Play Services' maps MarkerOptions (the library can't be had here): what a
// marker is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng mPosition;
	private String mTitle;
	private BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) { mPosition = position; return this; }
	public MarkerOptions title(String title) { mTitle = title; return this; }
	public MarkerOptions icon(BitmapDescriptor icon) { mIcon = icon; return this; }

	public LatLng getPosition() { return mPosition; }
	public String getTitle() { return mTitle; }
	public BitmapDescriptor getIcon() { return mIcon; }
}
