/*
 * Stand-in for the Google Analytics tracker of the old analytics library, which no registry serves.
 * It keeps the calls that the app makes, logs each hit and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;
	private String accountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "session " + accountId + " every " + dispatchPeriod + "s");
	}

	public void trackPageView(String pageUrl) {
		Log.i(TAG, accountId + " page view " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, accountId + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void stopSession() {
		Log.i(TAG, "session " + accountId + " stopped");
	}
}
