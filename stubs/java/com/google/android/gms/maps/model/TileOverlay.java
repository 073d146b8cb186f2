// Stand-in for Google Play Services' maps TileOverlay (the library can't be had here): an overlay
// kept on the stand-in GoogleMap; its tiles are asked for by whoever calls getTileProvider().
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
	private final List<TileOverlay> mOwner;
	private final TileProvider mTileProvider;
	private boolean mVisible;

	/** Made by GoogleMap.addTileOverlay, which passes its overlay list. */
	public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
		mOwner = owner;
		mTileProvider = options.getTileProvider();
		mVisible = true;
	}

	public TileProvider getTileProvider() { return mTileProvider; }
	public boolean isVisible() { return mVisible; }
	public void setVisible(boolean visible) { mVisible = visible; }

	public void remove() {
		mOwner.remove(this);
	}
}
