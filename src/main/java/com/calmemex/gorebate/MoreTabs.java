/*
 * Builds the More screen as three tabs, each running its own activity through an explicit intent.
 * Every tab gets an indicator view from the inherited getIndicatorView and a string tag that names
 * it within the host.
 */
package com.calmemex.gorebate;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The More section: settings, links and about, each in its own tab.
 */
public class MoreTabs extends CalmemexTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// standard tab management
		TabHost moreTabHost = getTabHost();

		// settings
		Intent intent = new Intent().setClass(this, CalmemexPreferences.class);
		// The label and icon go onto the spec together with the content intent, and the spec takes
		// effect only once it is passed to addTab.
		TabHost.TabSpec spec = moreTabHost.newTabSpec("settings")
				.setIndicator(getIndicatorView(R.string.settings, R.drawable.ic_tab_settings)).setContent(intent);
		moreTabHost.addTab(spec);

		// links
		intent = new Intent().setClass(this, Links.class);
		spec = moreTabHost.newTabSpec("links")
				.setIndicator(getIndicatorView(R.string.links, R.drawable.ic_tab_links)).setContent(intent);
		moreTabHost.addTab(spec);

		// about
		intent = new Intent().setClass(this, About.class);
		spec = moreTabHost.newTabSpec("about")
				.setIndicator(getIndicatorView(R.string.about, R.drawable.ic_tab_about)).setContent(intent);
		moreTabHost.addTab(spec);
		// Tab 0 is the first one added, settings, so the screen always opens on settings.
		moreTabHost.setCurrentTab(0);
	}
}
