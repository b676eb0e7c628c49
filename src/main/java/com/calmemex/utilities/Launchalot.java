/*
 * Acts as a share chooser. It lists each activity that takes a plain-text ACTION_SEND, leaving out
 * this app's own, with a Facebook row on top. Choosing Facebook starts ShareFacebookActivity with
 * values taken from this screen's extras. Choosing any other row sends this screen's intent
 * straight to that app. Either way the chooser then finishes.
 */
package com.calmemex.utilities;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmemex.gorebate.R;
import com.calmemex.gorebate.ShareFacebookActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Share chooser: lists the apps that take a plain-text ACTION_SEND, plus a Facebook row that
 * posts through ShareFacebookActivity with the com.bottlerocket.intent.extra.FB* extras.
 */
public class Launchalot extends ListActivity {

	/**
	 * Callers put these keys on the intent that starts this screen; onListItemClick maps them onto
	 * ShareFacebookActivity's extras.
	 */
	public static final String EXTRA_FB_LINK = "com.bottlerocket.intent.extra.FBlink";
	public static final String EXTRA_FB_PIC = "com.bottlerocket.intent.extra.FBpic";
	public static final String EXTRA_FB_BLURB = "com.bottlerocket.intent.extra.FBblurb";

	private PackageManager mPackageManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launchalot_main);

		// The adapter uses this to load each app's icon and label.
		mPackageManager = getPackageManager();

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");

		// The first row (null) is Facebook; the rest are the apps that take the send.
		List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		// The null entry at position 0 marks the Facebook row; both onListItemClick and getView
		// test for null to tell it apart.
		apps.add(null);
		for (ResolveInfo ri : mPackageManager.queryIntentActivities(send, 0)) {
			// This keeps the app's own send handlers out of its own chooser.
			if (!getPackageName().equals(ri.activityInfo.packageName))
				apps.add(ri);
		}

		setListAdapter(new AppAdapter(apps));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ResolveInfo ri = (ResolveInfo) getListAdapter().getItem(position);

		Intent i;
		if (ri == null) {
			i = new Intent(this, ShareFacebookActivity.class);
			i.putExtra(ShareFacebookActivity.EXTRA_APP_ID, getString(R.string.app_facebook_id));
			i.putExtra(ShareFacebookActivity.EXTRA_MESSAGE, getExtra(EXTRA_FB_BLURB));
			i.putExtra(ShareFacebookActivity.EXTRA_LINK, getExtra(EXTRA_FB_LINK));
			i.putExtra(ShareFacebookActivity.EXTRA_PIC_URL, getExtra(EXTRA_FB_PIC));
			// The plain shared text becomes the Facebook description.
			i.putExtra(ShareFacebookActivity.EXTRA_DESCRIPTION, getExtra(Intent.EXTRA_TEXT));
		} else {
			// The chosen app gets the intent this screen was started with, extras and all.
			i = new Intent(getIntent());
			// Setting the component makes the intent explicit, so it keeps its action, type and
			// extras but reaches only the chosen activity.
			i.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		}

		startActivity(i);
		// Finishing means Back does not return to the chooser.
		finish();
	}

	/** An extra as a String, whether the caller put a CharSequence or a String. */
	private String getExtra(String key) {
		// A String is a CharSequence, so either kind can be read here; a missing key gives null.
		CharSequence value = getIntent().getCharSequenceExtra(key);
		return value == null ? null : value.toString();
	}

	private class AppAdapter extends ArrayAdapter<ResolveInfo> {

		AppAdapter(List<ResolveInfo> apps) {
			super(Launchalot.this, R.layout.launchalot_row, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reusing convertView skips inflating a new row for each item that scrolls into view.
			View row = convertView;
			if (row == null)
				row = getLayoutInflater().inflate(R.layout.launchalot_row, parent, false);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			TextView label = (TextView) row.findViewById(R.id.label);

			ResolveInfo ri = getItem(position);
			if (ri == null) {
				icon.setImageResource(R.drawable.facebook_icon);
				label.setText(R.string.fb_title);
			} else {
				icon.setImageDrawable(ri.loadIcon(mPackageManager));
				label.setText(ri.loadLabel(mPackageManager));
			}
			return row;
		}
	}
}
