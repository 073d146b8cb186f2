// Stand-in for Google Play Services' maps TileOverlayOptions (the library can't be had here).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	private TileProvider mTileProvider;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) { mTileProvider = tileProvider; return this; }

	public TileProvider getTileProvider() { return mTileProvider; }
}
