/*
 * Sends Google Analytics screen views and events for campground experiences through one shared
 * tracker. Both public hit methods call setCustomDimensions first, so every hit carries the
 * device's last known location and its Android ID as read at send time. Experience hits use the
 * title "Experience <id>: <name>" as the view name or the event category.
 */
package nz.co.brivonix.freecampingnz.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MainActivity;

public class AnalyticsUtilities {

	private static final String LOG_TAG = AnalyticsUtilities.class.getSimpleName();
	/**
	 * Created once, when the class is first loaded, from whatever MainActivity.getInstance()
	 * returns at that moment; every method shares it.
	 */
	private static Tracker m_gaTracker = GoogleAnalytics.getInstance(MainActivity.getInstance()).getTracker("UA-XXXXXXX-X");

	/**
	 * For example, experienceId 42 and "Lake Camp" give "Experience 42: Lake Camp".
	 */
	private static String getTitleForCampground(long experienceId, String campgroundName) {
		return "Experience " + experienceId + ": " + campgroundName;
	}

	private static String getDeviceIdString() {
		return (Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	private static String getLocationsString() {

		String locationString = null;

		LocationManager locMan = (LocationManager)App.getContext().getSystemService(Context.LOCATION_SERVICE);
		// The passive provider returns a cached fix without requesting a new one, so this can be
		// null.
		Location latestLocation = locMan.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER); // just get latest location from any source
		// With no fix the method returns null, and dimension 1 is set to null. Locale.US keeps a
		// dot as the decimal separator: latitude -45.03123 becomes "-45.0312".
		if (latestLocation != null)
			locationString =
					String.format(Locale.US, "%.4f", latestLocation.getLatitude()) + "," + String.format(Locale.US, "%.4f", latestLocation.getLongitude());
		return locationString;
	}

	private static void setCustomDimensions() {
		// 1-index the custom dimensions:
		m_gaTracker.setCustomDimension(1, getLocationsString()); // last known location
		m_gaTracker.setCustomDimension(2, getDeviceIdString()); // device ID

		Log.d(LOG_TAG, "Latest LOC: " + m_gaTracker.get("customDimension*1"));
		Log.d(LOG_TAG, "DEVICE ID: " + m_gaTracker.get("customDimension*2"));

	}

	public static void trackScreenViewForExperience(long experienceId, String campgroundName) {
		Log.d(LOG_TAG, "Sending screen hit to Google Analytics: " + getTitleForCampground(experienceId, campgroundName));

		setCustomDimensions();

		m_gaTracker.sendView(getTitleForCampground(experienceId, campgroundName));

	}

	public static void trackEventForExperience(long experienceId, String campgroundName, String action, String label) {
		trackEvent(getTitleForCampground(experienceId, campgroundName), action, label);
	}

	public static void trackEvent(String category, String action, String label) {
		Log.d(LOG_TAG, "Sending event hit to Google Analytics: " + category);
		Log.d(LOG_TAG, "Action: " + action + " - Label: " + label);

		setCustomDimensions();

		// Events are sent with a null value, so they carry only category, action and label.
		m_gaTracker.sendEvent(category, action, label, null);

	}
}
