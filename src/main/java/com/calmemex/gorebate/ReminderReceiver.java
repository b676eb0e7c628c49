package com.calmemex.gorebate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Posts the single rebate-ending reminder notification when its broadcast arrives.
 */
public class ReminderReceiver extends BroadcastReceiver {
	/**
	 * The id is shared with ReminderTabs, which cancels this notification on resume. Repeat alarms
	 * replace the notification instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 101;

	/**
	 * Sets one rebate's alarm for the reminders_preference hours before its end, while reminders are
	 * on and the rebate has not ended, or cancels it. The rebate id keeps each rebate's alarm apart.
	 */
	public static void setReminder(Context context, long rebateID, long dateEnd, boolean enabled) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarm = PendingIntent.getBroadcast(context, (int) rebateID, new Intent(context, ReminderReceiver.class), 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (enabled && prefs.getBoolean(CalmemexPreferences.PREF_REMINDERS, false) && dateEnd > System.currentTimeMillis()) {
			long hours = Long.parseLong(prefs.getString(CalmemexPreferences.PREF_REMINDERS_PERIOD, CalmemexPreferences.DEFAULT_REMINDER_PERIOD));
			am.set(AlarmManager.RTC_WAKEUP, dateEnd - hours * 3600000L, alarm);
		}
		else
			am.cancel(alarm);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CalmemexPreferences.PREF_REMINDERS, false))
			return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationLaunchesIntent = new Intent(context, Dashboard.class);
		// Dashboard reads the startup code to choose what opens from the notification.
		notificationLaunchesIntent.putExtra(Dashboard.PARAM_STARTUP, Dashboard.STARTUP_REMINDERS);

		// Instantiate the Notification; the request code 4 keeps its PendingIntent apart from the
		// nearby-deal notification's.
		Notification n = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_notify_template_icon)
				.setTicker("GoRebate Reminder")
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getText(R.string.app_name))
				.setContentText("A rebate is ending soon!")
				.setContentIntent(PendingIntent.getActivity(
                        context,
                        4,
						notificationLaunchesIntent,
                        0
                ))
				.getNotification();

        // Pass the Notification to the NotificationManager:
        nm.notify(NOTIFICATION_ID, n);
	}

}
