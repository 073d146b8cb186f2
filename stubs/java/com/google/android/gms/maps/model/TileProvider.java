// Stand-in for Google Play Services' maps TileProvider (the library can't be had here).
package com.google.android.gms.maps.model;

public interface TileProvider {
	/** Returned when the provider has no tile for the asked place. */
	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
