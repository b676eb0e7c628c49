// Stand-in for the Google Analytics for Android library (com.google.android.apps.analytics), for
// this project running under Robolectric. Nothing is sent anywhere; page views are only logged.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * One tracker per process; page views are logged while it is started.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String mAccountId;

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * dispatchPeriod is only logged; the library dispatches queued hits at that interval.
	 */
	public void start(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
		Log.i(TAG, "start " + accountId + ", dispatch every " + dispatchPeriod + "s");
	}

	public void trackPageView(String pageUrl) {
		if (mAccountId != null) {
			Log.i(TAG, "page view " + pageUrl + " for " + mAccountId);
		}
	}

	public void stop() {
		Log.i(TAG, "stop " + mAccountId);
		mAccountId = null;
	}
}
