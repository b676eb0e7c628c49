/*
 * Posts a feed story built from intent extras (message, link, picture and description) through the
 * Facebook Android SDK. onCreate restores a saved access token and expiry from private
 * preferences; with a valid session it opens the feed dialog at once, otherwise it first
 * authorizes with publish_stream. One listener serves both steps and uses mState to tell them
 * apart: after authorizing it saves the credentials and then posts, and after posting it finishes.
 * Errors show a toast and finish; cancelling just finishes.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.lang.ref.WeakReference;

public class ShareFacebookActivity extends Activity {
	/**
	 * Intent extra keys; a nonempty app_id extra replaces FB_APP_ID for this run.
	 */
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_LINK = "link";
	public static final String EXTRA_PIC_URL = "picture_url";
	public static final String EXTRA_DESCRIPTION = "description";

	public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String TAG = ShareFacebookActivity.class.getSimpleName();

	/**
	 * Preferences file and keys that keep the token and its expiry between runs.
	 */
	private static final String SHARED_PREFS_FILE = "FBPrefs";
	private static final String PREF_ACCESS_TOKEN = "access_token";
	private static final String PREF_ACCESS_EXPIRES = "access_expires";

	/**
	 * Values of mState; 0 means neither step has begun.
	 */
	private static final int AUTHORIZING = 1;
	private static final int POSTING = 2;

	/**
	 * May be replaced in onCreate before the saved token is applied to it.
	 */
	Facebook mFacebook = new Facebook(FB_APP_ID);

	private String mMessage;
	private String mLink;
	private String mImageUrl;
	private String mDescription;
	private SharedPreferences mPreferences;

	private DialogListenerDelegate mFacebookListener;

	private int mState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_facebook);

		mState = 0;
		// The listener holds only a weak reference, so a pending SDK callback does not keep a
		// finished activity alive.
		mFacebookListener = new DialogListenerDelegate(this);

		Intent intent = getIntent();

		if (intent != null) {
			if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_APP_ID))) {
				mFacebook = new Facebook(intent.getStringExtra(EXTRA_APP_ID));
			}

			mMessage = intent.getStringExtra(EXTRA_MESSAGE);
			mLink = intent.getStringExtra(EXTRA_LINK);
			mImageUrl = intent.getStringExtra(EXTRA_PIC_URL);
			mDescription = intent.getStringExtra(EXTRA_DESCRIPTION);
		}

		mPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		String access_token = mPreferences.getString(PREF_ACCESS_TOKEN, null);
		// 0 means no expiry was saved, so the SDK's own value is left as it is.
		long expires = mPreferences.getLong(PREF_ACCESS_EXPIRES, 0);

		if (access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			mFacebook.setAccessExpires(expires);
		}

		// A missing or expired token starts authorization; the post then follows from the
		// listener's AUTHORIZING case.
		if (!mFacebook.isSessionValid()) {
			beginAuthorization();
		} else {
			postMessage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Authorization can run in another activity, and its result must reach the SDK for the
		// listener to be called.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	private void beginAuthorization() {
		mState = AUTHORIZING;
		// publish_stream is the permission needed to post to the user's feed.
		mFacebook.authorize(this, new String[] { "publish_stream" }, mFacebookListener);
	}

	private void saveLoginCredentials() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PREF_ACCESS_TOKEN, mFacebook.getAccessToken());
		editor.putLong(PREF_ACCESS_EXPIRES, mFacebook.getAccessExpires());
		// commit writes synchronously, so the token is stored before postMessage opens the dialog.
		editor.commit();
	}

	protected void postMessage() {
		mState = POSTING;
		Bundle bundle = new Bundle();
		// The message is always put, even when the extra was missing; the other fields are added
		// only when nonempty.
		bundle.putString("message", mMessage);

		Log.v(TAG, "Adding Message: " + mMessage);

		if (!TextUtils.isEmpty(mLink)) {
			bundle.putString("link", mLink);
			Log.v(TAG, "Adding Link: " + mLink);
		}
		if (!TextUtils.isEmpty(mImageUrl)) {
			bundle.putString("picture", mImageUrl);
			Log.v(TAG, "Adding Picture: " + mImageUrl);
		}
		if (!TextUtils.isEmpty(mDescription)) {
			bundle.putString("description", mDescription);
			Log.v(TAG, "Adding Description: " + mDescription);
		}

		// Opens the SDK's feed dialog; its outcome comes back through the same listener, now in
		// the POSTING state.
		mFacebook.dialog(this, "feed", bundle, mFacebookListener);
	}

	private void onError() {
		// Shows the error text for a long toast and closes the screen.
		Toast.makeText(this, getResources().getString(R.string.fb_on_error), Toast.LENGTH_LONG).show();
		finish();
	}

	private static class DialogListenerDelegate implements Facebook.DialogListener {

		private WeakReference<ShareFacebookActivity> mActivityRef;

		public DialogListenerDelegate(ShareFacebookActivity activity) {
			mActivityRef = new WeakReference<ShareFacebookActivity>(activity);
		}

		@Override
		public void onComplete(Bundle values) {
			Log.d(TAG, "onComplete");
			ShareFacebookActivity activity = mActivityRef.get();
			if (activity != null) {
				// AUTHORIZING saves the new credentials and goes on to post; POSTING means the
				// story is done; any other state just closes.
				switch (activity.mState) {
				case AUTHORIZING:
					activity.saveLoginCredentials();
					activity.postMessage();
					break;
				case POSTING:
					activity.finish();
					break;
				default:
					Log.w(TAG, "unepxected state");
					activity.finish();
					break;
				}
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.d(TAG, "onFacebookError");
			ShareFacebookActivity activity = mActivityRef.get();
			if (activity != null) {
				activity.onError();
				activity.finish();
			}
		}

		@Override
		public void onError(DialogError e) {
			Log.d(TAG, "onError");
			ShareFacebookActivity activity = mActivityRef.get();
			if (activity != null) {
				activity.onError();
				activity.finish();
			}
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "onCancel");
			ShareFacebookActivity activity = mActivityRef.get();
			if (activity != null) {
				activity.finish();
			}
		}

		@Override
		public void onPageFinished(String url) {
		}

	}
}
