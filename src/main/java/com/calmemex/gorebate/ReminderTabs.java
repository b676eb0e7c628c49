package com.calmemex.gorebate;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.calmemex.provider.GoRebate;

import java.util.Calendar;

/**
 * Host with two tabs over ReminderAvailableList, available and expired, which differ only in the
 * "expired" extra.
 */
public class ReminderTabs extends CalmemexTabActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.generic_tabs);

		TabHost reminderTabHost = getTabHost();

		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		intent = new Intent().setClass(this, ReminderAvailableList.class);
		intent.putExtra("expired", false);
		spec = reminderTabHost.newTabSpec("map").setIndicator(getIndicatorView(R.string.available, R.drawable.ic_tab_available)).setContent(intent);
		reminderTabHost.addTab(spec);

		intent = new Intent().setClass(this, ReminderAvailableList.class);
		intent.putExtra("expired", true);
		spec = reminderTabHost.newTabSpec("list").setIndicator(getIndicatorView(R.string.expired, R.drawable.ic_tab_expired)).setContent(intent);
		reminderTabHost.addTab(spec);

		reminderTabHost.setCurrentTab(0);
		
		// Delete rebates older than 10 days
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Cutoff is ten days before now. A rebate that ended eleven days ago is removed, and one
		// that ended nine days ago stays in the expired tab.
		calendar.add(Calendar.DATE, -10);
		
		ContentResolver cr = getContentResolver();
		// Reminders are favorites, which the provider never deletes: they stop being favorites first.
		ContentValues values = new ContentValues();
		values.put("favorite", 0);
		cr.update(GoRebate.Rebates.CONTENT_URI, values, "date_end<?", new String[] {String.valueOf(calendar.getTimeInMillis())});
		// Runs on every create, before the expired list queries, so expired rebates older than the
		// cutoff never show.
		cr.delete(GoRebate.Rebates.CONTENT_URI, "date_end<" + calendar.getTimeInMillis(), null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Removes notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the reminders screen counts as seeing the reminder, so the notification posted
		// by ReminderReceiver is dismissed.
		nm.cancel(ReminderReceiver.NOTIFICATION_ID);
	}
}
