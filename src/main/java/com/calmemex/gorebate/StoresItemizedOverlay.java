/*
 * Draws a set of store markers with one shared marker image and shows a balloon for the tapped
 * store. Items are collected with addOverlay and appear only after callPopulate, because
 * ItemizedOverlay reads them through size() and createItem() when populated. A tap hides every
 * store overlay's balloon, shows this overlay's single reused balloon at the item, pans the map
 * there and fetches the store logo in the background. When balloons are clickable, tapping the
 * balloon opens StoreDetails for the store id kept in the snippet.
 */
package com.calmemex.gorebate;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class StoresItemizedOverlay extends ItemizedOverlay<StoreOverlayItem> {
	private String LOG_TAG = "StoresItemizedOverlay";
	/**
	 * Backing list for the items; the base class sees changes only after populate().
	 */
	private ArrayList<StoreOverlayItem> mOverlays = new ArrayList<StoreOverlayItem>();
	private Context mContext;
	private Drawable mDefaultMarker;
	private MapView mMapView;
	private StoreBalloonView mBalloon;
	private View mClickRegion;
	/**
	 * True when the balloon has already been added to the map view, so ShowBalloon moves it with
	 * new layout params instead of adding it again.
	 */
	private boolean mBalloonRecycled;
	private boolean mIsClickableBalloon = true;
	private DownloadImageTask mImageTask;

	/**
	 * Sets only the marker; context and map view stay null and balloons stay clickable by default.
	 */
	public StoresItemizedOverlay (Drawable defaultMarker) {
		// The marker bounds are centred horizontally with the bottom edge on the point, so the
		// pin's tip marks the location.
		super(boundCenterBottom(defaultMarker));
		mDefaultMarker = defaultMarker;
	}
	
	public StoresItemizedOverlay(Drawable defaultMarker, Context context, MapView mapview, boolean clickable) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		mMapView = mapview;
		mDefaultMarker = defaultMarker;
		mIsClickableBalloon = clickable;
	}

	@Override
	protected StoreOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int i) {
		ShowBalloon(i, mIsClickableBalloon);
		// Returning true consumes the tap so it doesn't reach overlays underneath.
		return true;
	}
	
	private void goToStore(int i) {
		// An index past the end of the list is ignored.
		if(i<mOverlays.size()){
			StoreOverlayItem item = mOverlays.get(i);
			String store_id = item.getSnippet();
			if (mContext != null) {
				Intent store_intent = new Intent();
				store_intent.setClass(mContext, StoreDetails.class);
				store_intent.putExtra("store", store_id);
				mContext.startActivity(store_intent);
			}
		}
	}

	public void addOverlay(StoreOverlayItem overlay) {
	    mOverlays.add(overlay);
	}
	
	public void callPopulate() {
		populate();
	}
	
	public void removeAllOverlays() {
		mOverlays.clear();
		// populate() makes the base class drop its cached items along with the list.
		populate();
	}
	
	private void ShowBalloon(final int i, boolean clickable){  
		if (mBalloon == null) {
			// The balloon is created once per overlay and then reused; it is given the marker
			// height minus 2 pixels.
			mBalloon = new StoreBalloonView(mContext, mDefaultMarker.getIntrinsicHeight() - 2);
			mClickRegion = mBalloon.findViewById(R.id.balloon_main_layout);
			mBalloonRecycled = false;
		} else {
			mBalloonRecycled = true;
		}
		
		final StoreOverlayItem currentItem = createItem(i);
		// Every store balloon, this overlay's included, is hidden before the new data is shown, so
		// at most one is visible across overlays.
		hideAllBalloons(mMapView.getOverlays());
		
	    mBalloon.setData(currentItem , null);

	    MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
	    		MapView.LayoutParams.WRAP_CONTENT, currentItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
	    // MODE_MAP ties the balloon to the geo point, so it moves with the map when panned.
	    params.mode = MapView.LayoutParams.MODE_MAP;
			
	    if (clickable)
	    	setBalloonTouchListener(i);
	    
	    mBalloon.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.balloon_grow));
	   	mBalloon.setVisibility(View.VISIBLE);
	   	// A view can be added to the map only once, so a reused balloon just gets new layout
	   	// params.
	   	if (mBalloonRecycled) {
	   		mBalloon.setLayoutParams(params);
	   	} else {
	   		mMapView.addView(mBalloon, params);
	   	}
			
		MapController mapController = mMapView.getController();
		mapController.animateTo(currentItem.getPoint());
		
		// The logo loads asynchronously and is set into the balloon when it arrives; the logo of a
		// store tapped before, still loading, is dropped.
		if (mImageTask != null)
			mImageTask.cancel(false);
		// The task is created even for an empty URL, so switching to a store without a logo still
		// leaves the previous download cancelled.
		mImageTask = new DownloadImageTask();
		if (!TextUtils.isEmpty(currentItem.getLogoURL()))
			mImageTask.execute(currentItem.getLogoURL());
	}
	
	protected boolean onBalloonTap(int i){
		goToStore(i);
		return true;
	}
	
	public void HideBalloon(){
		if (isBalloonVisible()) {
			mBalloon.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.balloon_shrink));
			mBalloon.setVisibility(View.GONE);			
		}
	}
	
	private void hideAllBalloons(List<Overlay> mapOverlays) {
		for (Overlay o : mapOverlays)
	        if (o instanceof StoresItemizedOverlay)
	             ((StoresItemizedOverlay)o).HideBalloon();
	}
	
	public boolean isBalloonVisible() {
		// False until the first balloon has been created.
		return (mBalloon != null ? mBalloon.getVisibility() == View.VISIBLE : false);
	}
	
	private void setBalloonTouchListener(final int thisIndex) {
		try {
	        // The lookup sees only methods that the runtime class declares itself. Where it fails,
	        // no touch listener is set and taps on the balloon do nothing.
	        getClass().getDeclaredMethod("onBalloonTap", int.class);
	        mClickRegion.setOnTouchListener(new View.OnTouchListener() {
	           public boolean onTouch(View v, MotionEvent event) {
	                View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
	                Drawable d = l.getBackground();
	                
	                // ACTION_DOWN sets the pressed state on the balloon background. ACTION_UP
	                // clears it and opens the store for the index captured when the balloon was
	                // shown. Other actions are not handled.
	                if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                     int[] states = {android.R.attr.state_pressed};
	                     if (d.setState(states))
	                          d.invalidateSelf();
	                return true;
	               } else if (event.getAction() == MotionEvent.ACTION_UP) {
	                     int newStates[] = {};
	                     if (d.setState(newStates))
	                          d.invalidateSelf();
	                          onBalloonTap(thisIndex);
	                return true;
	               } else
	                      return false;
	           }
	        });
	   } catch (SecurityException e) {
	          Log.e(LOG_TAG, "setBalloonTouchListener reflection SecurityException");
	   } catch (NoSuchMethodException e) {
	        // method not defined for this instance, do nothing
	   }
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
	    /**
	     * Runs on a worker thread; onPostExecute then delivers the image on the UI thread and is
	     * not called once the task has been cancelled.
	     */
	    protected Drawable doInBackground(String... urls) {
	    	return loadImageFromNetwork(urls[0]);
	    }

	    protected void onPostExecute(Drawable result) {
	    	mBalloon.setImage(result);
	    }

	     private Drawable loadImageFromNetwork(String string) {
	    	 InputStream is;
	    	 URL url;
	    	 URLConnection connection;
	    	 Drawable map_logo = null;
	    	 try {
	    		 url = new URL(string);
	    		 connection = url.openConnection();
	    		 is = (InputStream)connection.getContent();
	    		 map_logo = Drawable.createFromStream(is, "Calmemex");
	    		 is.close();
	    	 } catch (MalformedURLException e) {
	    		 e.printStackTrace();
	    	 } catch (IOException e) {
	    		 e.printStackTrace();
	    	 }
	    	 // Null when the URL is malformed or the download fails, in which case the balloon
	    	 // receives a null image.
	    	 return map_logo;
	    }
	}
}
