/*
 * Keeps the map's store markers in step with a store cursor and with location updates. The
 * location listener calls update(); once the position has moved far enough, it starts the API
 * service to fetch stores near the user or for one rebate. When the cursor reports a change,
 * onChange() requeries it and rebuilds the marker overlays. Rows are split into three overlays by
 * store type and inserted just below the my-location overlay, but not while a store balloon is
 * open. mLastLoadedLocation, the location of the last request, is the baseline for deciding
 * whether the user has moved.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.content.ContentQueryMap;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.calmemex.provider.CalmemexAPIService;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Monitors the store cursor and location updates and refreshes the store overlays accordingly
 */
public class StoreMapObserver extends ContentObserver implements Observer {
	private MapView mMapView = null;
	private RebateLocationListener mLocationListener = null;
	private Context mContext = null;
	/**
	 * Location of the last store request; null until one is recorded, and while null every
	 * location update counts as a significant move.
	 */
	private Location mLastLoadedLocation = null;
	
	private Cursor mContentCursor = null;
	
	//set this property when you want this observer to start searching for stores by rebate
	public int rebateID = 0;
	
	boolean bStoreOverlaysUpdating = false;
	
	/**
	 * Chooses what update() requests. MODE_NEAR_ME loads nearby stores only until a location has
	 * been recorded, and MODE_REBATE reloads stores for rebateID after each significant move.
	 * MODE_FAVORITE only makes balloons non-clickable.
	 */
	private int mMode;
	private static final int MODE_NEAR_ME = 1;
	private static final int MODE_FAVORITE = 2;
	private static final int MODE_REBATE = 10;
	
    
    /**
     * Registers only with the location listener and leaves mContentCursor null and mMode at 0,
     * which matches neither request mode in update().
     */
    public StoreMapObserver(MapView map_view,
    						ContentQueryMap data,
    						RebateLocationListener location_listener,
    						Context context){
	    super(null);
	    mMapView = map_view;
	    mLocationListener = location_listener;
	    mContext = context;
	    
	    mLocationListener.addObserver(this);
	}
    
    /**
     * Registers with the cursor for change callbacks and with the location listener for position
     * updates, skipping whichever is null.
     */
    public StoreMapObserver(MapView map_view,
    		Cursor data,
    		RebateLocationListener locationListener,
    		Context context, int mode){
    	// Changes are delivered on the UI thread, which owns the map's overlay list.
    	super(new Handler(Looper.getMainLooper()));
    	mMapView = map_view;
    	mContentCursor = data;
    	mLocationListener = locationListener;
    	mContext = context;
    	mMode = mode;
    	
    	if (mContentCursor != null)
    		mContentCursor.registerContentObserver(this);
    	if (mLocationListener != null)
    		mLocationListener.addObserver(this);
    }
    
    /**
     * Swaps in a new store cursor: the observer is registered on the new cursor before the old one
     * is closed. data must not be null.
     */
    public void updateDataCursor(Cursor data){
    	data.registerContentObserver(this);
    	if (mContentCursor != null)
    		mContentCursor.close();
    	
    	mContentCursor = data;
    }
    
	/**
	 * Rebuilds the three store overlays from every cursor row and swaps them into the map on the
	 * UI thread. Nothing is rebuilt while any store balloon is visible, so an open balloon is not
	 * removed while the user is reading it.
	 */
	private void updateStoreOverlays() {
		List<Overlay> mapOverlays = mMapView.getOverlays();
		
        Drawable vipMarker = mContext.getResources().getDrawable(R.drawable.mapmarker_vip);
        Drawable nonvipMarker1 = mContext.getResources().getDrawable(R.drawable.mapmarker_nonvip_orange);
        Drawable nonvipMarker2 = mContext.getResources().getDrawable(R.drawable.mapmarker_nonvip_grey);
        
		if (isAnyBalloonVisible(mapOverlays)) { // if balloon is showing, don't refresh overlays
			return;
		}
		
	    // Balloons open a store's details when tapped in every mode except MODE_FAVORITE.
	    StoresItemizedOverlay type1Overlay = new StoresItemizedOverlay(vipMarker, mContext, mMapView, (mMode != MODE_FAVORITE));
	    StoresItemizedOverlay type2Overlay = new StoresItemizedOverlay(nonvipMarker1, mContext, mMapView, (mMode != MODE_FAVORITE));
	    StoresItemizedOverlay type3Overlay = new StoresItemizedOverlay(nonvipMarker2, mContext, mMapView, (mMode != MODE_FAVORITE));
	
	    int indexLatitude = 0;
	    int indexLongitude = 0;
	    int indexType = 0;
	    int indexDistance = 0;
	    int indexStoreName = 0;
	    int indexStoreID = 0;
	    int indexCount = 0;
	    int indexMapLogoURL = 0;
	    
    	// Column indexes are looked up once, from the first row. An empty cursor skips the loop
    	// and leaves all three overlays empty, so the refresh below just clears the map's store
    	// markers.
    	mContentCursor.moveToFirst();
    	if (!mContentCursor.isAfterLast()){
	    	indexLatitude = mContentCursor.getColumnIndex("lat");
	    	indexLongitude = mContentCursor.getColumnIndex("lng");
	    	indexType = mContentCursor.getColumnIndex("type");
	    	indexDistance = mContentCursor.getColumnIndex("distance");
	    	indexStoreName = mContentCursor.getColumnIndex("name");
	    	indexStoreID = mContentCursor.getColumnIndex("_id");
	    	indexCount = mContentCursor.getColumnIndex("count");
	    	indexMapLogoURL = mContentCursor.getColumnIndex("maplogo_url");
    	}
    	while (!mContentCursor.isAfterLast()){
	    	Float latitude = mContentCursor.getFloat(indexLatitude);
	    	Float longitude = mContentCursor.getFloat(indexLongitude);
	    	Integer type = mContentCursor.getInt(indexType);
	    	String distance = mContentCursor.getString(indexDistance);
	    	distance = distance + " miles";
	    	
	    	if(latitude != null && longitude != null){
	    		// GeoPoint takes microdegrees, so a latitude of 37.5 becomes 37500000.
	    		GeoPoint point = new GeoPoint((int)(latitude*1E6f), (int)(longitude*1E6f));
	    		String pointTitle = mContentCursor.getString(indexStoreName);
	    		if (TextUtils.isEmpty(pointTitle))
	    			pointTitle = "Unknown Store Name";
	    		// The store _id travels as the item's snippet, and StoresItemizedOverlay reads it
	    		// back to open the store details.
	    		String pointSnippet = mContentCursor.getString(indexStoreID);
	    		int pointProductCount = mContentCursor.getInt(indexCount);
	    		String pointURL = "";
	    		if (type == 1) { // only vip stores have logos
	    			pointURL = mContentCursor.getString(indexMapLogoURL);
	    		}
	    		StoreOverlayItem item = new StoreOverlayItem(point, pointTitle, pointSnippet, pointProductCount, pointURL);
	    		if (type != null) {
	    			// Type 1 goes to the VIP marker overlay, type 2 to the orange one, and any
	    			// other type to the grey one.
	    			switch(type.intValue()){
	    				case 1: type1Overlay.addOverlay(item); break;
	    				case 2: type2Overlay.addOverlay(item); break;
	    				default: type3Overlay.addOverlay(item); break;
	        		}
	    		}
	    	}
    		mContentCursor.moveToNext();
    	}
	    
	    ((Activity)mContext).runOnUiThread(new Runnable() {
	         public void run() {
	     		List<Overlay> mapOverlays = mMapView.getOverlays();

	     		// Old store overlays are removed first, so repeated refreshes don't stack markers.
	     		removeStoreOverlays(mapOverlays);
	        	boolean isAtLeastOnePointVisible = false;

				// create three separate overlays to establish marker Z order
		 		if(type3Overlay.size()>0){
		 			type3Overlay.callPopulate();
		 			// Each add goes in at the my-location index and pushes that overlay down one
		 			// place, so the final order is grey, orange, VIP, my-location. Later overlays
		 			// draw on top, which puts VIP markers above the others and the user's position
		 			// above all.
		 			mapOverlays.add(getMyLocationIndex(mapOverlays), type3Overlay);
		 			isAtLeastOnePointVisible = true;
		 		}
		 		if(type2Overlay.size()>0){
		 			type2Overlay.callPopulate();
		 			mapOverlays.add(getMyLocationIndex(mapOverlays), type2Overlay);
		 			isAtLeastOnePointVisible = true;
		 		}
		 		if(type1Overlay.size()>0){
		 			type1Overlay.callPopulate();
		 			mapOverlays.add(getMyLocationIndex(mapOverlays), type1Overlay);
		 			isAtLeastOnePointVisible = true;
		 		}
		 		
		 		mMapView.invalidate();
		 		// The parent activity's progress indicator is cleared only when at least one
		 		// marker was added.
		 		if (isAtLeastOnePointVisible) {
			 		//set Progress Bar to not visible
			 		Activity parentTabs = ((Activity)mContext).getParent();
			 		if (parentTabs != null) {
			 			parentTabs.setProgressBarIndeterminateVisibility(false);
			 		}
			 	}
	        }
	    });
	}
	
	/**
	 * Empties each store overlay and then unlinks it through the iterator, which allows removal
	 * during iteration. Other overlays, such as my-location, stay.
	 */
	private void removeStoreOverlays(List<Overlay> mapOverlays) {
		Iterator<Overlay> it = mapOverlays.iterator();
        Overlay overlay;
        while (it.hasNext()) {
            overlay = it.next();
            if (overlay instanceof StoresItemizedOverlay) {
          		// remove all markers from the store overlay
          		((StoresItemizedOverlay)overlay).removeAllOverlays();
          		// remove the overlay from the collection
          		it.remove();
           }
        }
	}
	
	/**
	 * Returns the index of the first MyLocationOverlay. With none present it returns the last
	 * index (size minus 1), and -1 for an empty list. Example: overlays [A, B, MyLocation] give 2.
	 */
	protected int getMyLocationIndex(List<Overlay> mapOverlays) {
		int i = -1;
         Iterator<Overlay> it = mapOverlays.iterator();
         Overlay overlay;
         while (it.hasNext()) {
               overlay = it.next();
               i++;
               if (overlay instanceof MyLocationOverlay) {
                    break;
                     }
               }
               return i;
          }
	
	private boolean isAnyBalloonVisible(List<Overlay> mapOverlays) {
		for (Overlay o: mapOverlays) {
            if (o instanceof StoresItemizedOverlay)
                 if (((StoresItemizedOverlay)o).isBalloonVisible())
                      return true;
           }
           return false;
      }
	
	
    //Location updated from observer
    public void update(Observable observable, Object data) {
    	// With no recorded baseline this check is always true, so the first update triggers a
    	// load.
    	if (isNewLocationSignificantlyDifferentFromLastLocation()) {
	    	// Near-me stores load only while nothing has been recorded; once a request stores a
	    	// location, this branch stops firing.
	    	if(mLastLoadedLocation == null &&
	    			mMode == MODE_NEAR_ME)
	    		RequestNearbyStores();
	    	
	    	if (mMode == MODE_REBATE)
	    		RequestNearbyStoresByRebate();
 	    }
    }
    
    @Override
    public void onChange(boolean selfChange) {
    	// This method is called on the UI thread, through the handler the observer was made with.
    	
		super.onChange(selfChange);

    	// Requeries the cursor so it reflects the changed data, then rebuilds the markers if a map
    	// is attached.
    	mContentCursor.requery();
		if(mMapView!= null)
			updateStoreOverlays();
    }
		    
    
    /*********************************************************
	 * Private Methods
	 *********************************************************/
    private boolean isNewLocationSignificantlyDifferentFromLastLocation(){
    	boolean distant = true;
    	if(mLastLoadedLocation != null){
    		// Movement under a tenth of the near-me radius is ignored: with a 10 mile radius, a
    		// move of less than 1 mile does not count.
    		float allowed_distance = (getNearMeRadius()/10f);
  		  distant = (distanceBetween(mLastLoadedLocation.getLatitude(),
  				  mLastLoadedLocation.getLongitude(),
  				  mLocationListener.getLastLocation().getLatitude(),
  				  mLocationListener.getLastLocation().getLongitude()) < allowed_distance ? false : true);
    	}
   	  return distant;
    }
    
    /**
     * Haversine great-circle distance in miles between two latitude/longitude pairs given in
     * degrees. Example: one degree of latitude gives 3959 × π/180 ≈ 69.1 miles.
     */
    private float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
    final float R = 3959f; // Radius of Earth in miles
    double dLat = Math.toRadians(lat2-lat1);
    double dLon = Math.toRadians(lon2-lon1);
    double a = Math.sin(dLat/2) * Math.sin(dLat/2)
          +   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
            *   Math.sin(dLon/2) * Math.sin(dLon/2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    return (float)(R * c);
    }
    
    private void RequestNearbyStores(){
    	// The location is recorded before the null check, so a missing fix leaves the baseline
    	// null and the next update tries again.
    	mLastLoadedLocation = mLocationListener.getLastLocation();
    	
    	if (mLastLoadedLocation!= null){
			// Request stores from API service
	   		Intent intent = new Intent(mContext, CalmemexAPIService.class);
	   		// lat and lng are sent as strings and radius as an int.
	   		intent.putExtra("type", "store");
	   		intent.putExtra("lat", String.valueOf(mLastLoadedLocation.getLatitude()));
	   		intent.putExtra("lng", String.valueOf(mLastLoadedLocation.getLongitude()));
	   		intent.putExtra("radius", getNearMeRadius());
	   		mContext.startService(intent);
    	}
    }
    
    private void RequestNearbyStoresByRebate() {
    	// The baseline is recorded even when no request goes out. A request is sent only with a
    	// positive rebateID and a known location.
    	mLastLoadedLocation = mLocationListener.getLastLocation();
    	
    	Intent intent = new Intent(mContext, CalmemexAPIService.class);
   		intent.putExtra("type", "store");
   		if (rebateID > 0) {
   	   		intent.putExtra("rebate", rebateID);
   	   		if (mLastLoadedLocation != null) {
	   			intent.putExtra("lat", String.valueOf(mLastLoadedLocation.getLatitude()));
	   			intent.putExtra("lng", String.valueOf(mLastLoadedLocation.getLongitude()));
	   			intent.putExtra("radius", getNearMeRadius());
	   			mContext.startService(intent);
   	   		}
   	   	}
    }
    
    private int getNearMeRadius(){
    	// The radius preference is stored as a string and parsed here; a non-numeric value throws
    	// NumberFormatException.
    	return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString(CalmemexPreferences.PREF_NEAR_ME_RADIUS, CalmemexPreferences.DEFAULT_NEAR_ME_RADIUS));
    }
    
}
