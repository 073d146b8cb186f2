/*
 * Classifies current network connectivity into one of three status codes by scanning the system's
 * network list. Each boolean helper rescans through currentStatus rather than caching a result.
 */
package nz.co.brivonix.freecampingnz.support;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrera.common.tools.Log;

import nz.co.brivonix.freecampingnz.App;

public class Reachibility {

	public static final int NOT_REACHABLE = 1;
	public static final int REACHABLE_VIA_WIFI = 2;
	public static final int REACHABLE_VIA_3G = 3;

	// Reachibility.currentStatus()
	// Reachibility.isInternetConnectionAvailable()
	// Reachibility.isInternetConnectionAvailableViaWifi()
	// Reachibility.isInternetConnectionAvailableVia3G()

	public Reachibility() {
		
	}

	public static int currentStatus() {
		
		// Stays NOT_REACHABLE unless a connected network of type WIFI or MOBILE is found; any
		// other type leaves it unchanged.
		int retValue = NOT_REACHABLE;
		
		ConnectivityManager connManager = (ConnectivityManager) App
				.getContext().getSystemService(
						App.getContext().CONNECTIVITY_SERVICE);
		
		if (connManager != null) {
			
			NetworkInfo[] netInfo = connManager.getAllNetworkInfo();

			if (netInfo != null) {
				// Stops at the first connected WIFI or MOBILE entry, so when both are connected,
				// whichever is listed first decides the result.
				for (NetworkInfo ni : netInfo) {
					if (ni.getTypeName().equalsIgnoreCase("WIFI"))
						if (ni.isConnected()) {
							retValue = REACHABLE_VIA_WIFI;
							
							Log.w("SR", "Reachibility>>> WIFI connection found");
							
							break;
						}

					if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
						if (ni.isConnected()) {
							retValue = REACHABLE_VIA_3G;
							
							Log.w("SR", "Reachibility>>> 3G connection found");
							
							break;
						}
				}
			}
		}
		
		return retValue;

	}

	public static boolean isInternetConnectionAvailable() {

		return NOT_REACHABLE != currentStatus();
	}

	public static boolean isInternetConnectionAvailableViaWifi() {
		
		return (REACHABLE_VIA_WIFI == currentStatus());
	}

	public static boolean isInternetConnectionAvailableVia3G() {

		return (REACHABLE_VIA_3G == currentStatus());
	}

}
