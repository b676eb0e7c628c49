// Stand-in for the Facebook Android SDK (com.facebook.android), for this project running under
// Robolectric. There is no real login and nothing is posted: authorize makes a local session on
// the spot and dialog logs the post it was given.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * A session for one app id: an access token and the time it expires (0 for no expiry).
 */
public class Facebook {
	private static final String TAG = "Facebook";
	private static final long SESSION_SECONDS = 60 * 60 * 24;

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private int mPostCount;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();

		void onPageFinished(String url);
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
		Log.i(TAG, "local session for " + String.join(",", permissions));
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_SECONDS));
		listener.onComplete(values);
	}

	/** authorize completes at once, so no result is ever pending here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		for (String key : parameters.keySet()) {
			Log.i(TAG, action + " " + key + ": " + parameters.getString(key));
		}
		Bundle values = new Bundle();
		// This completes at once with a made-up post id; the SDK opens a web dialog and reports
		// the user's choice.
		values.putString("post_id", mAppId + "_" + (++mPostCount));
		listener.onComplete(values);
	}
}
