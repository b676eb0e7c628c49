/*
 * Hosts two tabs, a NearMeMap map and a NearMeList list, and passes each the mode and rebate id
 * from its own intent. The map tab also gets the store id and an optional center point. While the
 * activity is in front, one RebateLocationListener receives updates from the best enabled coarse
 * and fine providers. It is registered in onResume, removed in onPause and handed out through
 * getLocationListener. If a provider of either kind is unavailable, a dialog explains that a
 * location is needed.
 */
package com.calmemex.gorebate;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TabHost;

import com.calmemex.utilities.BRUtilities;

public class FindRetailersTabs extends CalmemexTabActivity 
{
	/**
	 * Extra keys read from the incoming intent and passed on unchanged to the tab activities.
	 */
	public static final String PARAM_MODE = "mode";
	public static final String PARAM_STORE_ID = "store";
	public static final String PARAM_REBATE_ID = "rebate";
	
	public static final int MODE_NEAR_ME = 1;
	public static final int MODE_FIND_RETAILERS = 10;
	
	private RebateLocationListener mLocationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	
        Intent thisIntent = getIntent();
        
        // Defaults to 1, the second tab added below, so the list shows first unless a caller asks
        // for 0.
        int initialTab = thisIntent.getIntExtra("initial_tab", 1);
        int specifiedLatE6 = thisIntent.getIntExtra("center_latE6", 0);
        int specifiedLngE6 = thisIntent.getIntExtra("center_lngE6", 0);
        
        int mode = thisIntent.getIntExtra(PARAM_MODE, 0);
        int storeID = thisIntent.getIntExtra(PARAM_STORE_ID, 0);
        int rebateID = thisIntent.getIntExtra(PARAM_REBATE_ID, 0);
 
        mLocationListener = new RebateLocationListener();
        
        TabHost findRetailersTabHost = getTabHost();        
        Intent intent;
        TabHost.TabSpec spec; 
                
        //   Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, NearMeMap.class);        
        // The center is passed only when both values are non-zero, so a point exactly on the
        // equator or the prime meridian counts as unspecified.
        if (specifiedLatE6 != 0  && specifiedLngE6 != 0)
        {
        	intent.putExtra("center_latE6", specifiedLatE6);
        	intent.putExtra("center_lngE6", specifiedLngE6);
        }
        intent.putExtra(PARAM_MODE, mode);
        intent.putExtra(PARAM_STORE_ID, storeID);
        intent.putExtra(PARAM_REBATE_ID, rebateID);        
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = findRetailersTabHost.newTabSpec("map").setIndicator(getIndicatorView(R.string.map, R.drawable.ic_tab_map)).setContent(intent);
        findRetailersTabHost.addTab(spec);

        //   Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, NearMeList.class);  
        intent.putExtra(PARAM_MODE, mode);
        intent.putExtra(PARAM_REBATE_ID, rebateID);     
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = findRetailersTabHost.newTabSpec("list").setIndicator(getIndicatorView(R.string.by_store, R.drawable.ic_tab_retailer)).setContent(intent);
        findRetailersTabHost.addTab(spec);    
        
        findRetailersTabHost.setCurrentTab(initialTab);
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	// Removing the updates here stops fixes from reaching the listener while another activity
    	// is in front.
    	StopLocationMonitoring();
    }
    
    @Override
    protected void onResume() 
    {
    	// Cancels any pending BackgroundLocationUpdated notification and then registers for
    	// location updates again.
    	super.onResume();

        // get reference to the notification manager
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel the outstanding notification
        nm.cancel(BackgroundLocationUpdated.NOTIFICATION_ID);
        
        StartLocationMonitoring();
    }
    
    public RebateLocationListener getLocationListener()
    {
    	return mLocationListener;
    }
    
    private void StartLocationMonitoring()
    {
		if (mLocationListener != null)
		{
			boolean showNoLocationAlert = false;

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			String bestProvider;
			Criteria myCriteria = new Criteria();
			myCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// With true, getBestProvider returns only an enabled provider, or null when none fits.
			// Updates are requested with a 6000 ms minimum interval and a 1 metre minimum
			// distance.
			bestProvider = lm.getBestProvider(myCriteria, true);
			if (!TextUtils.isEmpty(bestProvider))
				lm.requestLocationUpdates(bestProvider, 6000, 1, mLocationListener);
			else
				showNoLocationAlert = true;

			// The same Criteria object is reused, now asking for fine accuracy, so one listener
			// can be fed by two providers. A missing provider of either kind still raises the
			// dialog.
			myCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			bestProvider = lm.getBestProvider(myCriteria, true);
			if (!TextUtils.isEmpty(bestProvider))
				lm.requestLocationUpdates(bestProvider, 6000, 1, mLocationListener);					
			else
				showNoLocationAlert = true;
			
			if (showNoLocationAlert)
			{
				BRUtilities.showDialogOK(this, R.string.alert_find_retailers_needs_location_title, R.string.alert_find_retailers_needs_location_text);
			}
		}    	
    }
    
    private void StopLocationMonitoring()
    {
    	if (mLocationListener != null)
    	{
        	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	if (lm != null)
        	{
        		// removeUpdates drops every registration of this listener, so it covers both
        		// providers requested in StartLocationMonitoring.
        		lm.removeUpdates(mLocationListener);
        	}
    	}
    }
}
