/*
 * Hosts two tabs, submission status (MyRebateStatus) and card balances (MyRebateCards), on a
 * CalmemexTabActivity, and opens on the status tab. When BRUtilities reports the first run for the
 * "myrebate_disclaimer1" key, it shows a disclaimer dialog over the tabs.
 */
package com.calmemex.gorebate;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.calmemex.utilities.BRUtilities;

public class MyRebateTabs extends CalmemexTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// standard tab management
		TabHost myRebateTabHost = getTabHost();

		// view submission status
		Intent intent = new Intent().setClass(this, MyRebateStatus.class);
		TabHost.TabSpec spec = myRebateTabHost.newTabSpec("mystatus")
				.setIndicator(getIndicatorView(R.string.track_status, R.drawable.ic_tab_track_status)).setContent(intent);
		myRebateTabHost.addTab(spec);

		// track rebate cards
		intent = new Intent().setClass(this, MyRebateCards.class);
		spec = myRebateTabHost.newTabSpec("mycards")
				.setIndicator(getIndicatorView(R.string.card_balances, R.drawable.ic_tab_card_balances)).setContent(intent);
		myRebateTabHost.addTab(spec);
		// Index 0 is the status tab because it was added first.
		myRebateTabHost.setCurrentTab(0);

		if (BRUtilities.isFirstTimeRun(this, "myrebate_disclaimer1")) {
			BRUtilities.showDialogOK(this, R.string.disclaimer, R.string.alert_calmemex_only);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
