// Stand-in for Google Play Services' GooglePlayServicesUtil (the library can't be had here): the
// services here are these stand-ins, always present, so there is no error to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; the real check can fail.
		return ConnectionResult.SUCCESS;
	}

	/** Null: no error of the stand-in can be resolved by the user. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
