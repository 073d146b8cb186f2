// Stand-in for Google Play Services' ConnectionResult (the library can't be had here).
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
