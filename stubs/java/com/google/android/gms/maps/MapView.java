// Stand-in for Google Play Services' MapView (the library can't be had here): a plain FrameLayout
// that draws no map but holds one stand-in GoogleMap for the app's code. The lifecycle calls the
// app must forward are accepted; there is nothing to start or stop.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap mMap = new GoogleMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The options are not read here.
	 */
	public MapView(Context context, GoogleMapOptions options) {
		super(context);
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
