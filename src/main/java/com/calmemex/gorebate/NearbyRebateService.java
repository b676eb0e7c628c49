/*
 * Turns background location alerts on or off in response to a command extra. START replaces any
 * earlier request with one for the best enabled coarse provider, at most every half hour and after
 * moving the alert-me radius, delivered as a BACKGROUND_LOCATION_CHANGED broadcast. Any other
 * command removes it, and both paths build the same PendingIntent.
 */
package com.calmemex.gorebate;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class NearbyRebateService extends IntentService {
	public static final String PARAM_COMMAND= "command";
	public static final int STOP = 0;
	public static final int START = 1;
	
	public NearbyRebateService() {
		super("built_internally");
	}

	public NearbyRebateService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing command defaults to STOP.
		if (intent.getIntExtra(PARAM_COMMAND, STOP) == START) {
			StartLocationMonitoring();
		}
		else {
			StopLocationMonitoring();
		}
	}
	
	private void StartLocationMonitoring() {
		long HALF_HOUR = 1800000;

		LocationManager lm = getLocationManager();
		
		// Stop the old pending intent
		PendingIntent broadcastIntent = getBroadcastPendingIntent();
		// Clears the old request first; if no provider is enabled below, monitoring stays off.
		lm.removeUpdates(broadcastIntent);
        
        // Figure out which provider to use
        Criteria myCriteria = new Criteria();
        myCriteria.setAccuracy(Criteria.ACCURACY_COARSE); 
        String bestProvider = lm.getBestProvider(myCriteria, true);
        
	    // Listen for updates
        if (!TextUtils.isEmpty(bestProvider)) {
        	// The minimum distance is read by LocationManager as meters.
        	lm.requestLocationUpdates(bestProvider, HALF_HOUR, getAlertMeRadius(), broadcastIntent);
        }
	}
	
	private void StopLocationMonitoring() {
		LocationManager lm = getLocationManager();
		lm.removeUpdates(getBroadcastPendingIntent());
	}
	
	private PendingIntent getBroadcastPendingIntent() {
		Intent myIntent = new Intent("com.calmemex.gorebate.BACKGROUND_LOCATION_CHANGED");
		// Equal intents with request code 0 give the same PendingIntent, so Stop cancels what
		// Start registered.
		return PendingIntent.getBroadcast(this, 0, myIntent, 0);
	}
	
	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	private int getAlertMeRadius() {
		// Throws NumberFormatException if the stored text is not an integer.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(CalmemexPreferences.PREF_ALERT_ME_RADIUS, CalmemexPreferences.DEFAULT_ALERT_ME_RADIUS));
	}
}
