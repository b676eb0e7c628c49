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
		TabHost nearMeTabHost = getTabHost();

		// view submission status
		Intent intent = new Intent().setClass(this, MyRebateStatus.class);
		TabHost.TabSpec spec = nearMeTabHost.newTabSpec("mystatus")
				.setIndicator(getIndicatorView(R.string.track_status, R.drawable.ic_tab_track_status)).setContent(intent);
		nearMeTabHost.addTab(spec);

		// track rebate cards
		intent = new Intent().setClass(this, MyRebateCards.class);
		spec = nearMeTabHost.newTabSpec("mycards")
				.setIndicator(getIndicatorView(R.string.card_balances, R.drawable.ic_tab_card_balances)).setContent(intent);
		nearMeTabHost.addTab(spec);
		nearMeTabHost.setCurrentTab(0);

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
