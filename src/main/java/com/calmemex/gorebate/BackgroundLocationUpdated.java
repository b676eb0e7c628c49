package com.calmemex.gorebate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.calmemex.provider.CalmemexAPIService;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location updates and, when the user has moved far enough, queries for nearby stores
 * with rebates, posts a notification and preloads store data.
 */
public class BackgroundLocationUpdated extends BroadcastReceiver 
{
    private SharedPreferences mSettings;

	private Context mContext;

	private Location mLocation;
	
	public static final int NOTIFICATION_ID = 102;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mContext = context;
		// getExtras() is assumed non-null; an intent without extras throws here.
		mLocation = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
		
		if (mLocation != null)
		{
			mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			// The alert radius is stored as meters (76, 804 or 1609); movement must exceed twice
			// that, e.g. 152 m for 76.
			float significantMeters = this.getFloatAlertMeRadius() * 2;
			
			if (isSignificantlyDifferentLocation(significantMeters))
			{
			    // The store check goes to the network: it runs on a thread of its own, not on the
			    // main thread, and the broadcast stays open until it is done.
			    final PendingResult pending = goAsync();
			    new Thread() {
			        @Override
			        public void run() {
			            try {
			                // Now that we have a different location, check if there
			                // are any nearby stores with deals.
			                if (CheckNearbyStores())
			                {
			                    // Yes, existing rebates near me, send a notification
			                    alertUser();
			                    
			                    // After the user has been alerted, load the rebates themselves
			                    // in case they want to open the map/list view immediately
			                    LoadNearbyStores();
			                }
			            } finally {
			                pending.finish();
			            }
			        }
			    }.start();
			}
		}
	}

	/**
	 * Always saves the new position first, so each call compares against the previous fix, even
	 * when it returns false.
	 */
	private boolean isSignificantlyDifferentLocation(float significantMeters)
	{
		float oldLat = mSettings.getFloat("bg_last_lat", 0);
		float oldLng = mSettings.getFloat("bg_last_lng", 0);
		
		float newLat = (float) mLocation.getLatitude();
		float newLng = (float) mLocation.getLongitude();
		
		SharedPreferences.Editor e = mSettings.edit();

		e.putFloat("bg_last_lat", newLat);
		e.putFloat("bg_last_lng", newLng);
		e.commit();

		// keep from saving the first location after install
		if (oldLat == 0 && oldLng == 0)
		{
			return true;
		}

		float distance = distanceBetween(newLat, newLng, oldLat, oldLng);

		if (distance < significantMeters)
		{
			return false;
		}
		
		return true;
	}

	private boolean CheckNearbyStores()
	{
	    boolean bRebatesNearby = false;
        String urlLat  = String.valueOf(mLocation.getLatitude());
        String urlLng  = String.valueOf(mLocation.getLongitude());
        String radius = "1"; // default of 1 mile, use this in case someone passes in a radius not supported in this activity
        
        // The stored radius in meters maps to the miles value the service takes: 76→0.05, 804→0.5,
        // 1609→1; any other value keeps 1 mile.
        int iRadius = Integer.parseInt(this.getAlertMeRadius());
        switch (iRadius) {
            case 76:
                radius = "0.05";
                break;
            
            case 804:
                radius = "0.5";
                break;
                
            case 1609:
                radius = "1";
                break;
                
            default:
                break;
        }
        
	    String url = "http://m.rebates.example/rebatelocator/rest/stores/" + "lat=" + urlLat + "&lng=" + urlLng + "&radius=" + radius + "&cats=1&limit=5";
	    
	    JSONObject json;
        try {
            // A failed request leaves the result false, so no notification is sent.
            json = JSONLoader.getJSONObject(url);
            bRebatesNearby = anyRebatesExist(json);
        } catch (HttpException e) {
            e.printStackTrace();
        }
	    
        return bRebatesNearby;
	}
	
	
    private boolean anyRebatesExist(JSONObject response)
    {
        try {
            boolean bRebateFound = false;

            //create json root object - "GetStoreResponse"
            if (response != null)
            {
                JSONObject root = response.optJSONObject("GetStoreResponse");

                //create json array - "stores"
                if (root != null)
                {
                    String status = root.getString("status");
                    
                    // ZERO_RESULTS means no stores array is read; any other status expects
                    // "stores" and throws JSONException if it is absent.
                    if (status.compareTo("ZERO_RESULTS") != 0)
                    {
                        JSONArray stores = root.getJSONArray("stores");
                        int store_count = stores.length();
    
                        //go through stores
                        for(int i = 0; i < store_count; i++)
                        {
                            //create store json object
                            JSONObject curStore = stores.optJSONObject(i);
                            
                            if(curStore != null)
                            {
                                // A store only counts if its "count" is above 0; a missing count
                                // reads as 0.
                                if (curStore.optInt("count") > 0)
                                {
                                    // Yes, found at least one offer, exit now
                                    return true;
                                }                                
                            }
                        }
                    }
                   
                    return bRebateFound;
                }
            }
            
            return (false);
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
            return (false);
        }
    }


	private void alertUser()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) mContext.getSystemService(ns);
		int icon = R.drawable.ic_stat_notify_template_icon;        
	
		// launch Dashboard with a flag to tell it to switch to the Near Me tab
		Intent notificationLaunchesIntent = new Intent(mContext, Dashboard.class);
		notificationLaunchesIntent.putExtra(Dashboard.PARAM_STARTUP, Dashboard.STARTUP_NEARME);
		
		// The request code 1 keeps this PendingIntent apart from the reminder notification's.
		Notification n = new Notification.Builder(mContext)
				.setSmallIcon(icon)
				.setTicker(mContext.getText(R.string.alert_notification_ticker))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(mContext.getText(R.string.app_name))
				.setContentText(mContext.getText(R.string.alert_deal_nearby))
				.setContentIntent(PendingIntent.getActivity(mContext,1,notificationLaunchesIntent,0))
				.getNotification();
		
		// A fixed id, the one Dashboard cancels, so repeated alerts replace one notification
		// instead of stacking.
		nm.notify(NOTIFICATION_ID, n);
	}
	
    private void LoadNearbyStores()
    {
        Intent service = new Intent(mContext, CalmemexAPIService.class);
        service.putExtra("type", "store");
        service.putExtra("lat", String.valueOf(mLocation.getLatitude()));
        service.putExtra("lng", String.valueOf(mLocation.getLongitude()));
        service.putExtra("radius", this.getNearMeRadius());
        mContext.startService(service);
    }
    
    private String getAlertMeRadius()
    {
        return mSettings.getString(CalmemexPreferences.PREF_ALERT_ME_RADIUS, CalmemexPreferences.DEFAULT_ALERT_ME_RADIUS);
    }
	
	private float getFloatAlertMeRadius()
	{
		return Float.parseFloat(this.getAlertMeRadius());
	}
	
    private int getNearMeRadius()
    {
        // The Near Me radius is a separate setting from the alert radius, defaulting to "5".
        return Integer.parseInt(mSettings.getString(CalmemexPreferences.PREF_NEAR_ME_RADIUS, CalmemexPreferences.DEFAULT_NEAR_ME_RADIUS));
    }

	/**
	 * Haversine great-circle distance in meters using an equatorial radius; e.g. 0.01° of latitude
	 * is about 1113 m.
	 */
	private float distanceBetween(double lat1, double lng1, double lat2, double lng2)
	{ 
		float R = 6378100; // meters 

		double diffLat = Math.toRadians(lat2 - lat1);
		double diffLong = Math.toRadians(lng2 - lng1); 

		double a = Math.sin(diffLat / 2) * Math.sin(diffLat / 2) + 
		Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
		Math.sin(diffLong / 2) * Math.sin(diffLong / 2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); 

		float d = (float) (R * c); 

		return d; 
	}

}
