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

/**
 * Tab host for map, by-store, by-distance and category views, and owner of the location listener
 * that the child screens share.
 */
public class NearMeTabs extends CalmemexTabActivity {
	public final static String PARAM_INITIAL_TAB = "initial_tab";
	public final static String PARAM_MODE = "mode";
	public final static String PARAM_REBATE_ID = "rebate";
	public final static String PARAM_STORE_ID = "store";
	
	public static final int MODE_NEAR_ME = 1;
	public static final int MODE_FIND_RETAILERS = 10;
	
	private RebateLocationListener mLocationListener;
	private boolean mHasShownNoLocationAlert;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent thisIntent = getIntent();
        int initialTab = thisIntent.getIntExtra(PARAM_INITIAL_TAB, 0);
        int specifiedLat = thisIntent.getIntExtra("center_latE6", 0);
        int specifiedLng = thisIntent.getIntExtra("center_lngE6", 0);
        int mode = thisIntent.getIntExtra(PARAM_MODE, 0);
        int storeID = thisIntent.getIntExtra(PARAM_STORE_ID, 0);
        int rebateID = thisIntent.getIntExtra(PARAM_REBATE_ID, 0);

        // Create a new location listener
        mLocationListener = new RebateLocationListener();
        // Must follow listener creation; restores whether the no-location alert was already shown,
        // so a rotation does not show it again.
        loadLastState();
        
        TabHost nearMeTabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, NearMeMap.class);
        
        // Passed on only when both are nonzero, matching the check NearMeMap makes.
        if (specifiedLat != 0 && specifiedLng != 0) {
        	intent.putExtra("center_latE6", specifiedLat);
            intent.putExtra("center_lngE6", specifiedLng);
        }

        intent.putExtra(PARAM_MODE, mode);
        intent.putExtra(PARAM_STORE_ID, storeID);
        intent.putExtra(PARAM_REBATE_ID, rebateID);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = nearMeTabHost.newTabSpec("map").setIndicator(getIndicatorView(R.string.map, R.drawable.ic_tab_map)).setContent(intent);
        nearMeTabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, NearMeList.class);
        // The unique-store and near-me modes choose the by-store and by-distance list views.
        intent.putExtra(PARAM_MODE, NearMeList.MODE_UNIQUE_STORE);
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = nearMeTabHost.newTabSpec("list").setIndicator(getIndicatorView(R.string.by_store, R.drawable.ic_tab_retailer)).setContent(intent);
        nearMeTabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, NearMeList.class);
        intent.putExtra(PARAM_MODE, NearMeList.MODE_NEAR_ME);
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = nearMeTabHost.newTabSpec("distance").setIndicator(getIndicatorView(R.string.nm_distance, R.drawable.ic_tab_distance)).setContent(intent);
        nearMeTabHost.addTab(spec);
        
        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, CategoryList.class);
        intent.putExtra(PARAM_MODE, CategoryList.MODE_NEAR_ME);
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = nearMeTabHost.newTabSpec("category").setIndicator(getIndicatorView(R.string.by_category, R.drawable.ic_tab_category)).setContent(intent);
        nearMeTabHost.addTab(spec);

        nearMeTabHost.setCurrentTab(initialTab);
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        StopLocationMonitoring();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancel the alert notification, since the user is here
        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the deal alert, which this screen answers.
        notifyMgr.cancel(BackgroundLocationUpdated.NOTIFICATION_ID);
        
        StartLocationMonitoring();
    }
    
    public RebateLocationListener getLocationListener() {
    	return mLocationListener;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Clean up the location listener
        mLocationListener.deleteObservers();
        mLocationListener = null;
    }
    
    @Override 
    public Object onRetainNonConfigurationInstance() {
      // Kept across configuration changes; loadLastState reads element 0.
      return new Object[] { mHasShownNoLocationAlert };
    }
    
    private void loadLastState() {
        Object data = getLastNonConfigurationInstance();
        if (data == null) {
            mHasShownNoLocationAlert = false;
        } else {
            final Object[] arr = (Object[]) data;
            mHasShownNoLocationAlert = (Boolean) arr[0];
        }
    }
    
	private void StartLocationMonitoring() {
		// Attempt to monitor location changes
    	if (mLocationListener != null) {
			// We later use this variable to determine whether or not to display an alert
    		boolean showNoLocationAlert = false;
    		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    		// Listen for a coarse-grained (cell tower) location
    		Criteria myCriteria = new Criteria();
    		myCriteria.setAccuracy(Criteria.ACCURACY_COARSE); 
    		// true means only enabled providers count; null or empty means none is available.
    		String bestProvider = lm.getBestProvider(myCriteria, true);
  	        if (!TextUtils.isEmpty(bestProvider)) {
  	        	// Updates every 6 seconds or 1 metre at least; coarse and fine providers may both
  	        	// feed the same listener.
  	        	lm.requestLocationUpdates(bestProvider, 6000, 1, mLocationListener);
  	        } else {
  	        	showNoLocationAlert = true;
  	        }
  	        
  	        // Listen for a fine-grained (GPS) location
		    myCriteria.setAccuracy(Criteria.ACCURACY_FINE); 
		    bestProvider = lm.getBestProvider(myCriteria, true);
	        if (!TextUtils.isEmpty(bestProvider)) {
	        	lm.requestLocationUpdates(bestProvider, 6000, 1, mLocationListener);
	        } else {
  	        	showNoLocationAlert = true;
  	        }
	        
	        // Unlike other errors, notify the user that they need to enable location services
	        // if they haven't done so...
	        if (showNoLocationAlert && !mHasShownNoLocationAlert) {
	        	mHasShownNoLocationAlert = true;
		        
		        BRUtilities.showDialogOK(this, R.string.alert_no_location_services_title, R.string.alert_no_location_services_text);
	        }
    	}
	}
	
	private void StopLocationMonitoring() {
		// Stop monitoring our change in location
    	if (mLocationListener != null) {
    		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		
    		if (lm != null) {
    			// The system service is null-checked; removeUpdates drops both provider
    			// registrations at once.
    			lm.removeUpdates(mLocationListener);
    		}
    	}
	}
}
