// Stand-in for Google Analytics v2's Tracker (the SDK can't be had here): keeps the tracker's
// fields (custom dimensions under "customDimension*N") and records every view and event hit, with
// the fields current at send time, in memory (getHits); nothing is sent anywhere.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
	private final Map<String, String> mFields = new HashMap<String, String>();
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		mFields.put("trackingId", trackingId);
	}

	public synchronized void set(String key, String value) {
		mFields.put(key, value);
	}

	public synchronized String get(String key) {
		return mFields.get(key);
	}

	public void setCustomDimension(int index, String value) {
		set("customDimension*" + index, value);
	}

	public void sendView(String appScreen) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("hitType", "appview");
		hit.put("description", appScreen);
		record(hit);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("hitType", "event");
		hit.put("eventCategory", category);
		hit.put("eventAction", action);
		hit.put("eventLabel", label);
		hit.put("eventValue", value == null ? null : value.toString());
		record(hit);
	}

	private synchronized void record(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(mFields);
		all.putAll(hit);
		mHits.add(all);
	}

	/** The hits recorded so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(mHits);
	}
}
