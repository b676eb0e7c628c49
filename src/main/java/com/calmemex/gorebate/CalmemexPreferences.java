/*
 * Shows the app's settings screen from the preferences XML, and holds the shared preference keys
 * and default values that the other screens read and write.
 */
package com.calmemex.gorebate;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class CalmemexPreferences extends PreferenceActivity {
	public final static String PREF_NEAR_ME_RADIUS = "near_me_radius";
	public final static String PREF_ALERT_ME_RADIUS = "radius_preference";
	public final static String PREF_AUTO_ALERT = "auto_alerts";
	public final static String PREF_REMINDERS_PERIOD = "reminders_preference";
	public final static String PREF_REMINDERS = "reminders";
	/**
	 * Stored as an int; 0 means no temporary radius, so the saved near-me radius applies instead.
	 */
	public final static String PREF_TEMPORARY_RADIUS = "temp_radius";
	/**
	 * Latitude and longitude are saved as integer microdegrees, as GeoPoint uses.
	 */
	public final static String PREF_LAST_LAT = "last_late6";
	public final static String PREF_LAST_LNG = "last_lnge6";
	
	/**
	 * Defaults are strings because they are read with getString and then parsed with
	 * Integer.parseInt.
	 */
	public final static String DEFAULT_NEAR_ME_RADIUS = "5";
	public final static String DEFAULT_ALERT_ME_RADIUS = "76";
	public final static String DEFAULT_REMINDER_PERIOD = "72";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	getWindow().setBackgroundDrawableResource(R.color.backgroundColor);

        addPreferencesFromResource(R.xml.preferences);
    }
}
