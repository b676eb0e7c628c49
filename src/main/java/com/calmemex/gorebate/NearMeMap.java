package com.calmemex.gorebate;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.calmemex.provider.GoRebate.Stores;
import com.calmemex.provider.CalmemexAPIService;
import com.calmemex.utilities.BRMemoryCache;

import java.net.ResponseCache;
import java.util.List;

/**
 * Map screen for stores; mMode selects the query (nearby stores, one store, or stores for one
 * rebate) and whether location-driven reloads happen.
 */
public class NearMeMap extends MapActivity {
	public static final int MODE_NEAR_ME = 1;
	public static final int MODE_STORE = 2;
	public static final int MODE_FIND_RETAILERS = 10;
	private static final int TOKEN_MAP_QUERY = 0;
	
	public static final int ZOOM_CLOSE = 16;
	private static final int ZOOM_1_MILE_RADIUS = 15;
	private static final int ZOOM_5_MILE_RADIUS = 12;
	private static final int ZOOM_10_MILE_RADIUS = 11;
	private static final int ZOOM_20_MILE_RADUS = 10;
	
	public static final String PARAM_MODE = "mode";
    public static final String EXTRA_DATASOURCE = "data_source";
    public static final String PARAM_REBATE_ID = "rebate";
	public static final String PARAM_STORE_ID = "store";
	
    /**
     * "_id" appears twice; the column order here is the order the cursor delivers to
     * StoreMapObserver, so reorder only together with its reader.
     */
    static final String[] PROJECTION = new String[] {
        "_id",
        "name",
        "city",
        "lat",
        "lng",
        "type",
        "maplogo_url",
        "retailer_id",
        "count",
        "distance",
        "_id"
	};
    
    private Context mContext;
    private StoreMapObserver mStoreMapObserver;
    private Cursor mDataCursor;
    private RebateLocationListener mLocationListener;
    private MyLocationOverlay mMyLocationOverlay;
    private BRMyLocationOverlay mMyPositionOverlay;
    private GeoPoint mLastDesiredLocation = null;
    private int mLastDesiredRadius = 0;
    private int mMode;
    private int mStoreID;
    private int mRebateID;
    static MapView mMapView;
    
    LinearLayout mLinearLayout;
    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Must run before setContentView, or requestWindowFeature throws.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        Intent thisIntent = getIntent();
        int specifiedLat = thisIntent.getIntExtra("center_latE6", 0);
        int specifiedLng = thisIntent.getIntExtra("center_lngE6", 0);
        String title = thisIntent.getStringExtra("screen_title");
        mMode = thisIntent.getIntExtra(PARAM_MODE, 0);
        mStoreID = thisIntent.getIntExtra(PARAM_STORE_ID, 0);
        mRebateID = thisIntent.getIntExtra(PARAM_REBATE_ID, 0);
        
        if (!TextUtils.isEmpty(title)) {
        	this.setTitle(title);
        }

        setContentView(R.layout.nearme_map);
        // Replaces the process-wide default ResponseCache each time this activity is created.
        ResponseCache.setDefault(new BRMemoryCache());
        
        mContext = this;
        
        // If we're in "near me" mode, we need to grab a location listener
        if (mMode == MODE_NEAR_ME) {
        	// Assumes this activity is hosted inside NearMeTabs in this mode; any other parent
        	// fails the cast.
        	NearMeTabs parentTabs = (NearMeTabs)this.getParent();
        	mLocationListener = parentTabs.getLocationListener();
        }

        // In find retailers mode, the location listener comes from its own tab host
        if (mMode == MODE_FIND_RETAILERS) {
        	FindRetailersTabs parentTabs = (FindRetailersTabs)this.getParent();
        	mLocationListener = parentTabs.getLocationListener();
        }
        
        // Find the MapView and enable the built-in zoom controls
        mMapView = (MapView)findViewById(R.id.map);
        mMapView.setBuiltInZoomControls(true);
        
        // Add the needed overlays to the top of the overlay stack
        addDeleteBalloonOverlay(mMapView.getOverlays());
        // The balloon-delete overlay is added first so it sits beneath the my-location overlay.
        addMyLocationOverlay(mMode);
        
        // Set the data cursor
        setupDataCursor();
        
        // Create a new StoreMap Observer
        mStoreMapObserver = new StoreMapObserver(mMapView, mDataCursor, mLocationListener, this, mMode);
        mStoreMapObserver.rebateID = mRebateID;
        
        // setupDataCursor has already set the intent's data URI, which the notifyChange in
        // loadData relies on.
        loadData();
        
        // Coordinates are in microdegrees, and 0 means absent, so a centre exactly on the equator
        // or prime meridian is treated as unspecified.
        if (specifiedLat != 0 && specifiedLng != 0) {
            mMapView.getController().setCenter(new GeoPoint(specifiedLat, specifiedLng));
            
            if (mMode != MODE_STORE) {
            	mMapView.getController().setZoom(getCurrentDesiredZoomLevel());
            }
            else {
            	// A single store is shown at the 1-mile zoom, whatever the radius setting.
            	mMapView.getController().setZoom(ZOOM_1_MILE_RADIUS);
            }
        }
        else {
        	mMapView.getController().setZoom(getCurrentDesiredZoomLevel());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate a menu with radius settings
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.nearme_menu, menu);
        
        // In store mode the radius and refresh actions have no effect on the single-store query,
        // so they are removed.
        if (mMode == MODE_STORE) {
        	menu.removeItem(R.id.change_radius);
        	menu.removeItem(R.id.refresh);
        }
        
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        StopLocationMonitoring();
        
        // Keep track of the current radius in case it changes
        mLastDesiredRadius = getNearMeRadius();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        StartLocationMonitoring();
        int currentDesiredRadius = getNearMeRadius();
        
        // mLastDesiredRadius is the radius the query was set up with, or seen at the last pause.
        if ((mLastDesiredRadius != 0) && (mLastDesiredRadius != currentDesiredRadius)) {
        	// Our desired radius has changed - set up the query again
        	setupDataCursor();
        	goToMyLocation();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopLocationMonitoring();
        mLastDesiredLocation = null;
        
        // Remove any settings that should be cleared
        setLastUpdatedLocation(0, 0);
        // Passing 0 clears the temporary radius, so the next screen falls back to the saved
        // preference.
        setTemporaryRadius(0);
        
        if (mLocationListener != null) {
        	// Unregisters the observer so the shared listener no longer calls into this destroyed
        	// activity.
        	mLocationListener.deleteObserver(mStoreMapObserver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
        switch (item.getItemId()) {
        // Options Menu
	        case R.id.change_radius:
	        	temporarilyChangeRadius();
	        	handled = true;
	        	break;
	            
	        case R.id.my_location:
	        	goToMyLocation();
	        	handled = true;
	            break;

	        case R.id.refresh:
	        	refreshMap();
	        	handled = true;
	        	break;
	    }
        
	    // Unhandled items go to the superclass.
	    return handled || super.onOptionsItemSelected(item);
    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void setupDataCursor() {
        Uri intentData = null;
        String whereClause = "";
        String sortClause = "";

        // Run the specified query, and remember its radius for onResume
        mLastDesiredRadius = getNearMeRadius();
        switch (mMode){
        case MODE_NEAR_ME:
    		intentData = Stores.CONTENT_URI;
    		// Rows in feet are always kept, since they are under a mile; rows in miles are kept
    		// only below the radius, e.g. radius 5 keeps "4.2" miles.
    		whereClause = "(CAST(distance AS FLOAT) < " + getNearMeRadius() + " AND dist_unit LIKE 'mile%') OR dist_unit='feet'";
    		sortClause = "CAST (distance AS FLOAT) ASC";
    		break;
    		
        case MODE_STORE:
    		intentData = Stores.CONTENT_URI;
    		whereClause = "_id=" + mStoreID;
    		
    		break;
    		
        case MODE_FIND_RETAILERS:
        	intentData = Stores.X_REBATE_CONTENT_URI;
        	// Same distance filter as near-me mode, also limited to the rebate's rows.
        	whereClause = "((CAST(distance AS FLOAT) < " + getNearMeRadius() + " AND dist_unit LIKE 'mile%') OR dist_unit='feet') AND x_rebate_id=" + (mRebateID);
        	sortClause ="";
        	break;
        }
        
        // Set the global data for the current intent
        Intent thisIntent = getIntent();
        // Later calls use getIntent().getData() as the URI for notifyChange.
        thisIntent.setData(intentData);
        
    	PointQueryHandler queryHandle = new PointQueryHandler(getContentResolver());
		// Runs asynchronously; the result arrives in PointQueryHandler.onQueryComplete.
		queryHandle.startQuery(TOKEN_MAP_QUERY, null, intentData, PROJECTION, whereClause, null, sortClause);
	}

	private void loadData() {
        // Tell the app to start accepting new data
        switch (mMode){
        case MODE_NEAR_ME:
        case MODE_FIND_RETAILERS:
        	RequestNearbyStores();
        	break;
        }
        
        // Force the map data to reset - this should start a new location query
        getBaseContext().getContentResolver().notifyChange(getIntent().getData(), null);
	}
	private void temporarilyChangeRadius() {
		// The array of radius values
		final CharSequence[] items = {
				getText(R.string.nm_1_mile),
				getText(R.string.nm_5_miles),
				getText(R.string.nm_10_miles),
				getText(R.string.nm_20_miles)
				};
  
		// Build an alert with checkbox options for the radius
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.nm_change_search_radius);
		int selected_index = -1;
		
		// Radius values other than 1, 5, 10 or 20 leave no item preselected (-1).
		switch (getNearMeRadius()) {
		case 1:  selected_index = 0; break;
		case 5:  selected_index = 1; break;
		case 10: selected_index = 2; break;
		case 20: selected_index = 3; break;
		}
		
		// Once a selection has been made, set a temporary radius & get new locations
		builder.setSingleChoiceItems(items, selected_index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Update the field and get the settings...
		    	switch (item) {
		    	// Writing the radius triggers a requery and recentres the map.
		    	case 0:  setTemporaryRadius(1);  break;
				case 1:  setTemporaryRadius(5);  break;
				case 2:  setTemporaryRadius(10);  break;
				case 3:  setTemporaryRadius(20);  break;
		    	}
		    	
		        dialog.cancel();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void refreshMap() {
		// The visible map centre becomes the search point until goToMyLocation clears it.
		mLastDesiredLocation = mMapView.getMapCenter();
		setLastUpdatedLocation(mLastDesiredLocation.getLatitudeE6(), mLastDesiredLocation.getLongitudeE6());
		loadData();
	}
	
	/**
	 * Static because other classes call it; uses the MapView of the most recently created
	 * instance.
	 */
	public static void setCurrentLocation (GeoPoint location) {
        mMapView.getController().animateTo(location);
        mMapView.getController().setZoom(ZOOM_CLOSE);
	}
	
	private void addDeleteBalloonOverlay(List<Overlay> mapOverlays) {		
		// Add the balloon delete overlay to the base overlay stack
		DeleteBalloonOverlay baseOverlay = new DeleteBalloonOverlay(mContext.getResources().getDrawable(R.drawable.clear_pixel), mMapView);
		// The item is placed at 0,0 and drawn with a transparent pixel, so it is never visible.
		OverlayItem overlayItem = new OverlayItem(new GeoPoint(0, 0), "", "");
		
		baseOverlay.addOverlay(overlayItem);
		mapOverlays.add(baseOverlay);
	}
	
	private void addMyLocationOverlay(int mode) {
		// The user's position with its balloon, beneath the store overlays that come later
		mMyPositionOverlay = new BRMyLocationOverlay(getResources().getDrawable(R.drawable.location_bubble), mContext, mMapView);
		mMapView.getOverlays().add(mMyPositionOverlay);

		// Add the "my location" overlay to indicate where we are
		// (each new fix moves the marker of the user's position too)
		mMyLocationOverlay = new MyLocationOverlay(mContext, mMapView) {
			@Override
			public void onLocationChanged(Location location) {
				super.onLocationChanged(location);
				showMyPosition();
			}
		};
		mMyLocationOverlay.enableMyLocation();
		mMapView.getOverlays().add(mMyLocationOverlay);
		
		// If we need instant gratification (e.g., in near me mode), grab the user's
		// location ASAP
		if ((mode == MODE_NEAR_ME) || (mode == MODE_FIND_RETAILERS)) {
			// Runs on the overlay's background thread when the first fix arrives, so the map and
			// the toast are handed to the UI thread.
			mMyLocationOverlay.runOnFirstFix(new Runnable() {
	            public void run() {
	            	runOnUiThread(new Runnable() {
	            		public void run() {
	            			goToMyLocation();
	            		}
	            	});
	            }
			});
		}
	}
	
	private void goToMyLocation() {
		// Make sure we aren't using any specific location
		mLastDesiredLocation = null;
		
		// Reset the zoom for everything but store mode
		if (mMode != MODE_STORE) {
			mMapView.getController().setZoom(getCurrentDesiredZoomLevel());
		}
		
		// With no fix yet, a toast is shown but data is still reloaded at the last known location.
		if (mMyLocationOverlay.isMyLocationEnabled() && (mMyLocationOverlay.getMyLocation() != null)) {
			mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());
			showMyPosition();
			setLastUpdatedLocation(mMyLocationOverlay.getMyLocation().getLatitudeE6(), mMyLocationOverlay.getMyLocation().getLongitudeE6());
		}
		else {
			Toast.makeText(this, getText(R.string.unable_to_find_location), Toast.LENGTH_SHORT).show();
		}
		
		loadData();
	}
	
	/** Puts the marker of the user's position at the newest fix. */
	private void showMyPosition() {
		mMyPositionOverlay.setOverlay(new OverlayItem(mMyLocationOverlay.getMyLocation(), getString(R.string.my_location), null));
	}

	private int getCurrentDesiredZoomLevel() {
		return getAppropriateZoomLevel(getNearMeRadius());
	}
	
	/**
	 * Unknown radii fall back to the 5-mile zoom.
	 */
	private int getAppropriateZoomLevel(int desiredRadius) {
		int zoomLevel = ZOOM_5_MILE_RADIUS;
		
		switch (desiredRadius) {
		case 1:  zoomLevel = ZOOM_1_MILE_RADIUS; break;
		case 5:  zoomLevel = ZOOM_5_MILE_RADIUS; break;
		case 10: zoomLevel = ZOOM_10_MILE_RADIUS; break;
		case 20: zoomLevel = ZOOM_20_MILE_RADUS; break;
		}
		
		return zoomLevel;
	}

	private void showLoadingAnimation() {
		// Only show the flashing icon in MODE_NEAR_ME
		if (mMode == MODE_NEAR_ME) {
		// Show the 'loading' icon
		NearMeTabs parentTabs = (NearMeTabs)this.getParent();

		// The progress indicator belongs to the parent tab window, so it is set on the parent's UI
		// thread.
		parentTabs.runOnUiThread(new Runnable() {
            public void run() {
            	setProgressBarIndeterminateVisibility(true);
            }
		});
		}
	}
	
	private void RequestNearbyStores() {
		// Show the loading animation
		showLoadingAnimation();
		
		// Location to search around
		Location loadLocation = null;

		// If we have a specified location, use it
		if (mLastDesiredLocation != null) {
			loadLocation = new Location("temporary");
			// Converts microdegrees to degrees, e.g. 30267153 becomes 30.267153.
			loadLocation.setLatitude((double)mLastDesiredLocation.getLatitudeE6() / 1E6);
			loadLocation.setLongitude((double)mLastDesiredLocation.getLongitudeE6() / 1E6);
		}
		else {
			// Otherwise, get our last location
			loadLocation = mLocationListener.getLastLocation();
		}
		
		// Request a new list of categories from the service
		Intent intent = new Intent(this, CalmemexAPIService.class);
        intent.putExtra("type", "category");
        startService(intent);

        // Request the stores around the location, if we have one
		intent = new Intent(this, CalmemexAPIService.class);
        intent.putExtra("type", "store");
        intent.putExtra("rebate", mRebateID);
		if (loadLocation != null) {
			intent.putExtra("lat", String.valueOf(loadLocation.getLatitude()));
			intent.putExtra("lng", String.valueOf(loadLocation.getLongitude()));
			intent.putExtra("radius", getNearMeRadius());
			startService(intent);
		}
	}
	
	private void StartLocationMonitoring() {
	    // Register for "my location" updates
		if ((mMyLocationOverlay != null) && (!mMyLocationOverlay.isMyLocationEnabled())) {
			mMyLocationOverlay.enableMyLocation();
		}
	}
	
	private void StopLocationMonitoring() {
		// Stop monitoring our change in location
    	if ((mMyLocationOverlay != null) && mMyLocationOverlay.isMyLocationEnabled()) {
    		mMyLocationOverlay.disableMyLocation();
    	}
	}
	
	private int getNearMeRadius() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int tempRadius = settings.getInt(CalmemexPreferences.PREF_TEMPORARY_RADIUS, 0);
		
		// If there is a temporary radius, use that. Otherwise, use the default system setting
		return ((tempRadius > 0) ? tempRadius : Integer.parseInt(settings.getString(CalmemexPreferences.PREF_NEAR_ME_RADIUS,
				CalmemexPreferences.DEFAULT_NEAR_ME_RADIUS)));
	}
	
	private void setTemporaryRadius(int radius) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(CalmemexPreferences.PREF_TEMPORARY_RADIUS, radius);
		editor.commit();
		
		// 0 only clears the value, with no requery.
		if (radius > 0) {
			// Set up the query again
	    	setupDataCursor();
	    	mLastDesiredLocation = null;
	    	
	    	// Refresh the map
	    	goToMyLocation();
		}
	}
	
	private void setLastUpdatedLocation(int latE6, int lngE6) {
		// Save the most recent location
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(CalmemexPreferences.PREF_LAST_LAT, latE6);
	    editor.putInt(CalmemexPreferences.PREF_LAST_LNG, lngE6);
	    editor.commit();
	}
	
	private class PointQueryHandler extends AsyncQueryHandler {
	    public PointQueryHandler(ContentResolver cr) {
	        super(cr);
	    }

	    /*
	     * Once the query is complete, figure out the results
	     */
	    @Override
	    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        // The activity closes the cursor when it is destroyed.
	        startManagingCursor(cursor);
	        
	        switch (token) {
	            case TOKEN_MAP_QUERY:
	            	mDataCursor = cursor;

	            	// Send the new cursor data to the observer
	            	if (mStoreMapObserver != null) {
	            		mStoreMapObserver.updateDataCursor(mDataCursor);
	            	}
	            	
	            	break;
	        }
	    } // onQueryComplete
	}
}
