/*
 * Lists stores from the GoRebate stores content provider that lie within a search radius, in one
 * of three modes picked by the launching intent: all nearby stores, the closest branch of each
 * retailer, or the retailers for one rebate. The activity takes a location listener from its
 * parent tab activity and observes it only while resumed. In find-retailers mode, a large enough
 * move triggers a new store request to CalmemexAPIService. The radius is a temporary
 * shared-preference value that overrides the saved setting; changing it rebuilds the query and
 * adapter and, if it grew, asks the service for more stores.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torlator.tools.ImageManager;
import com.calmemex.provider.CalmemexAPIService;
import com.calmemex.utilities.BRUtilities;

import java.util.Observable;
import java.util.Observer;

public class NearMeList
    extends ListActivity
    implements Observer
{
    /**
     * Values for the PARAM_MODE extra. MODE_NEAR_ME is the default, and setListQuery gives any
     * unknown value the same all-stores query.
     */
    public static final int MODE_NEAR_ME=1;
    public static final int MODE_UNIQUE_STORE=2;
    public static final int MODE_FIND_RETAILERS=10;
    
    public static final String PARAM_REBATE_ID="rebate";
    public static final String PARAM_MODE="mode";
    
    /**
     * Columns read by every list query, including the text-filter queries in
     * runQueryOnBackgroundThread.
     */
    String[] PROJECTION = new String[] { "_id", "name", "distance", "dist_unit", "logo_url", "type", "count", "lat", "lng" };
    /**
     * Where clause copied from mQueryWhere by setListQuery; the adapter's base query and the
     * filter queries both start from it.
     */
    String DEFAULT_LIST_QUERY = "";
    private int mMode;
    /**
     * Casting sort_dist to REAL makes text values sort as numbers, so "9" comes before "10". Only
     * MODE_UNIQUE_STORE replaces it, and the mode is fixed for the life of the activity.
     */
    private String mQuerySort="CAST(sort_dist AS REAL) ASC";
    private String mQueryWhere;
    private Uri mDataUri;

    /**
     * Stays null for a mode value the parent lookups below don't handle, which is why onResume and
     * onPause check it.
     */
    private RebateLocationListener mLocationListener=null;
    private int mRebateID;
    /**
     * Location sent with the last rebate request. While it is null, the next location update
     * always counts as a significant move.
     */
    private Location mLastLoadedLocation=null;
    private ImageManager mImageManager=new ImageManager(this);

	/**
	 * Used to reach the parent activity, whose window shows the indeterminate progress indicator.
	 */
	protected Activity me;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        me = this; 
        // unhandled key presses are treated as menu shortcuts
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        // get page starting parameters
        Intent intent = getIntent();
        // The row-tap handler looks stores up through getIntent().getData(), so taps always query
        // this general store URI, whatever the mode.
        intent.setData(com.calmemex.provider.GoRebate.Stores.CONTENT_URI);
        mMode = intent.getIntExtra(PARAM_MODE,MODE_NEAR_ME);
        mRebateID = intent.getIntExtra(PARAM_REBATE_ID,0);
        
        setContentView(R.layout.nearme_list_view);

    	// set up location listener
        if (mMode==MODE_NEAR_ME || mMode==MODE_UNIQUE_STORE) {
        	// The cast requires the parent to be a NearMeTabs; any other parent throws
        	// ClassCastException here.
        	NearMeTabs parentTabs = (NearMeTabs)getParent();
        	mLocationListener=parentTabs.getLocationListener();
        }
    	if (mMode==MODE_FIND_RETAILERS) {
	        FindRetailersTabs parentTabs = (FindRetailersTabs)getParent();
	        mLocationListener=parentTabs.getLocationListener();
            // No adapter is set yet, so the list count is 0 and the empty view shows the loading
            // text and spinner.
            showFindRetailerLoadingAnimation();
        }
        
        // configure list view
        ListView lv = getListView();
        lv.setBackgroundResource(R.color.backgroundColor);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent,View view,int position,long id)
                {
                    String[] PROJECTION = new String[] { "_id", "name" };
                    // The id passed in is the row's _id, because the adapter's cursor supplies _id
                    // and hasStableIds returns true.
                    Cursor c = managedQuery(getIntent().getData(),PROJECTION,"_ID = "+String.valueOf(id),null,"CAST(sort_dist AS REAL) ASC");
                    startManagingCursor(c);
                    c.moveToFirst();
                    // Guards against an empty result, such as a store row deleted since the list
                    // was drawn; in that case nothing is opened.
                    if (!c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast()) {
                        String storeID = c.getString(c.getColumnIndex("_id"));

                        // open View Store activity
                        Intent storeIntent = new Intent();
                        storeIntent.setClass(getApplicationContext(), StoreDetails.class);
                        storeIntent.putExtra("store", storeID);
                        startActivity(storeIntent);
                    }
                    // the tap's lookup is done with
                    stopManagingCursor(c);
                    c.close();
                }
            });
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();

        // register as observer for location updates
        if (mLocationListener!=null)
            mLocationListener.addObserver(this);

        // The query is rebuilt on every resume, so a radius preference changed while paused takes
        // effect here.
        setListQuery();
        setupListAdapter();
	}
	
	@Override
    protected void onPause()
	{
		super.onPause();
		
		// Stops location updates from reaching update() while the activity is in the background.
		if (mLocationListener!=null)
			mLocationListener.deleteObserver(this);
	}
	
	@Override
	protected void onDestroy()
	{
        // reset values when the activity is destroyed (before super.onDestroy, which closes the
        // cursors the reset queries)
		mLastLoadedLocation=null;
		// Clears temp_radius so the next launch uses the saved preference. Zero is never larger
		// than the current radius, so no service request is sent.
		setTemporaryRadius(0);

        super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.nearme_list_menu, menu);
	   return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
	   // Handle item selection
	   switch (item.getItemId())
	   {
	       case R.id.change_radius:
	    	   temporarilyChangeRadius();
	    	   return true;
	       default:
	           return super.onOptionsItemSelected(item);
	    }
	}
	
    private void temporarilyChangeRadius()
    {
        // The order of these labels must match the index-to-miles switches below: 0→1, 1→5, 2→10,
        // 3→20.
        final CharSequence[] items = {getText(R.string.nm_1_mile),getText(R.string.nm_5_miles),getText(R.string.nm_10_miles),getText(R.string.nm_20_miles) };
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.nm_change_search_radius);
        // Stays -1, meaning nothing is preselected, when the current radius is not one of the four
        // choices, for example a saved value of 15.
        int selected_index=-1;
        switch (getNearMeRadius()){
        	case 1:selected_index=0;break;
        	case 5:selected_index=1;break;
        	case 10:selected_index=2;break;
        	case 20:selected_index=3;break;
        }
        builder.setSingleChoiceItems(items,selected_index,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int item)
            {
            	switch(item){
            		case 0:setTemporaryRadius(1);break;
            		case 1:setTemporaryRadius(5);break;
            		case 2:setTemporaryRadius(10);break;
            		case 3:setTemporaryRadius(20);break;
            	}
                // Closes the dialog on the first pick, so choosing a radius needs no OK button.
                dialog.cancel();
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * Example: the radius is 5 and the user picks 10. temp_radius becomes 10, the list is
     * requeried, and the service is asked for more stores. Picking 1 instead only narrows the rows
     * already stored locally.
     */
    private void setTemporaryRadius(int radius){
    	// check if search needs to be repeated to fetch more stores
    	boolean isLargerRadius=false;
    	int lastRadius=getNearMeRadius();
    	if (lastRadius<radius)
    		isLargerRadius=true;
    	
    	// save to shared prefs
    	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor=settings.edit();
        editor.putInt("temp_radius",radius);
        // commit writes synchronously, so the getNearMeRadius calls made by setListQuery just
        // below already see the new value.
        editor.commit();

        setListQuery();
        setupListAdapter();

        // send api call if radius is larger than previous
    	if (isLargerRadius){
    		// The default branch also covers MODE_UNIQUE_STORE, so both location modes send a
    		// location-based request.
    		switch (mMode){
	    		case MODE_FIND_RETAILERS:
	    			RequestRetailersForRebate(mRebateID);
	    			break;
	        	default: // MODE_NEAR_ME
	        		RequestRetailersForLocation();
	        		break;
    		}
    	}

	}
	
    /**
     * Picks the content URI and where clause for the current mode and radius; it must run before
     * setupListAdapter, which reads both.
     */
    private void setListQuery() {
        switch (mMode)
        {
            case MODE_UNIQUE_STORE:
                PROJECTION = new String[] { "_id", "name", "distance", "dist_unit", "logo_url", "type", "count", "lat", "lng" };
                mDataUri = com.calmemex.provider.GoRebate.Stores.UNIQUE_CONTENT_URI;
                // Keeps stores inside the radius, always counts distances given in feet as near,
                // and uses a correlated subquery to keep only the nearest branch of each
                // retailer_id. The results are then sorted by name.
                mQueryWhere = "(CAST(distance AS FLOAT) < " + String.valueOf(getNearMeRadius())+" OR dist_unit='feet') AND CAST(sort_dist AS REAL) = (SELECT min(CAST(sort_dist AS REAL)) FROM store w1 WHERE w1.retailer_id=store.retailer_id)";
                mQuerySort = "name";
                break;
            case MODE_FIND_RETAILERS:
                mDataUri = com.calmemex.provider.GoRebate.Stores.X_REBATE_CONTENT_URI;
                // Restricts rows to the requested rebate, keeping the nearest-first sort.
                mQueryWhere = "x_rebate_id=" + String.valueOf(mRebateID) + " AND (CAST(distance AS FLOAT) < " + String.valueOf(getNearMeRadius()) + " OR dist_unit='feet')";
                break;
            default:
                mDataUri = com.calmemex.provider.GoRebate.Stores.CONTENT_URI;
                // With a radius of 5 this gives "(CAST(distance AS FLOAT) < 5 OR
                // dist_unit='feet')".
                mQueryWhere = "(CAST(distance AS FLOAT) < " + String.valueOf(getNearMeRadius()) + " OR dist_unit='feet')";
                break;
        }
        DEFAULT_LIST_QUERY=mQueryWhere;
    }

    /**
     * Per-row cache stored as the row view's tag, so column indexes and the icon view are looked
     * up only once per inflated view.
     */
    static class ViewHolder {
        int typeIndex;
        int logoIndex;
        int latIndex;
        int lngIndex;
        
        ImageView storeIcon;
    }

	/**
	 * Binds the text columns through SimpleCursorAdapter and fills the logo image itself.
	 */
	private class StoreCursorAdapter extends SimpleCursorAdapter {
        private View mMyView;
        private Cursor mMyItem;
        private ViewHolder mViewHolder;
		
		public StoreCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			mMyView = super.getView(position, convertView, parent);
            mMyItem = (Cursor) this.getItem(position);
            
            // A null convertView means super.getView inflated a new row, so a holder is built for
            // it; a recycled row already carries its holder as a tag.
            if (convertView == null) {
            	mViewHolder = new ViewHolder();
                mViewHolder.typeIndex = mMyItem.getColumnIndex("type");
                mViewHolder.logoIndex = mMyItem.getColumnIndex("logo_url");
                mViewHolder.latIndex = mMyItem.getColumnIndex("lat");
                mViewHolder.lngIndex = mMyItem.getColumnIndex("lng");
                mViewHolder.storeIcon = (ImageView)mMyView.findViewById(R.id.store_logo);
                
                mMyView.setTag(mViewHolder);
            } else {
            	mViewHolder = (ViewHolder) mMyView.getTag();
            }

            // For type 1 rows, the logo is hidden until its download completes. The URL is stored
            // as the view's tag, and the request is flagged to match that tag.
            if (mMyItem.getInt(mViewHolder.typeIndex) == 1) {
                mViewHolder.storeIcon.setVisibility(View.INVISIBLE);
                mViewHolder.storeIcon.setTag(mMyItem.getString(mViewHolder.logoIndex));
                mImageManager.getImage(mMyItem.getString(mViewHolder.logoIndex), new ImageManager.ImageViewImageRunnable(mViewHolder.storeIcon,
                        ImageManager.ImageViewImageRunnable.FLAG_SET_VISIBLE_AFTER_DOWNLOAD | ImageManager.ImageViewImageRunnable.FLAG_MATCH_TAG));
            } else {
            	mViewHolder.storeIcon.setImageResource(R.drawable.ic_calmemex_listing);
            	// a recycled row's logo, still loading, must not land on this row
            	mViewHolder.storeIcon.setTag(null);
                mViewHolder.storeIcon.setVisibility(View.VISIBLE);
            }
            return mMyView;
		}
		
        /**
         * Row ids come from the _id column, which the row-tap query depends on.
         */
        @Override
        public boolean hasStableIds() { return true; }
		
        @Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor c;
            // quotes in the filter text are escaped for the SQL literal
            if (constraint != null && constraint.length() > 0) { c = managedQuery(mDataUri, PROJECTION, DEFAULT_LIST_QUERY+" AND LIKE('%" + constraint.toString().replace("'", "''") + "%',name)", null, mQuerySort); }
            else { c = managedQuery(mDataUri, PROJECTION, DEFAULT_LIST_QUERY, null, mQuerySort); }
            startManagingCursor(c);
            return c;
		}
	}    

	private void setupListAdapter(){
        // the cursor of the previous resume or radius, replaced below
        Cursor old = getListAdapter() == null ? null : ((StoreCursorAdapter) getListAdapter()).getCursor();
        Cursor c = managedQuery(mDataUri, PROJECTION, DEFAULT_LIST_QUERY, null, mQuerySort);
        startManagingCursor(c);
        final SimpleCursorAdapter adapter = new StoreCursorAdapter(this, R.layout.nearme_list_item, c, new String[] { "name", "distance", "dist_unit", "count" }, new int[] { R.id.name, R.id.distance, R.id.distance_unit, R.id.rebate_count });
        setListAdapter(adapter);
        if (old != null) {
            stopManagingCursor(old);
            old.close();
        }
        
        // when it's find retailer mode, need to turn off the progress bar after data has arrived
        if (mMode==MODE_FIND_RETAILERS){
			// The parent's progress indicator stays on until the adapter reports a data change.
			adapter.registerDataSetObserver(new DataSetObserver() {
	            @Override
	            public void onChanged() {
	                hideFindRetailerLoadingAnimation();
	            }
	        });
            // hide the message if already have items in list
            if (getListView().getCount()>0)
            	hideListLoadingAnimation();
        }
	}
	
    private void RequestRetailersForRebate(int rebate_id){
    	// The location is recorded even when it is null. In that case no request is sent, and the
    	// next update counts as a significant move. mLocationListener must be non-null here, which
    	// onCreate ensures in find-retailers mode.
    	mLastLoadedLocation = mLocationListener.getLastLocation();
    	Intent intent = new Intent(this, CalmemexAPIService.class);
    	intent.putExtra("type","store");
    	intent.putExtra("rebate",rebate_id);
    	if(mLastLoadedLocation!=null){
    		intent.putExtra("lat",String.valueOf(mLastLoadedLocation.getLatitude()));
    		intent.putExtra("lng",String.valueOf(mLastLoadedLocation.getLongitude()));
            intent.putExtra("radius", getNearMeRadius());
    		startService(intent);
    	}
    }

    public void showFindRetailerLoadingAnimation(){
        me.getParent().setProgressBarIndeterminateVisibility(true);
        // The loading text and spinner replace the empty-list message only while the list is still
        // empty.
        if (getListView().getCount()==0){
	        ((TextView)findViewById(android.R.id.empty)).setText(R.string.loading);
	        ((ProgressBar)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
        }
    }
    
    private void hideFindRetailerLoadingAnimation(){
        me.getParent().setProgressBarIndeterminateVisibility(false);
        hideListLoadingAnimation();
	}

    private void hideListLoadingAnimation(){
        ((TextView)findViewById(android.R.id.empty)).setText(R.string.no_stores);
        ((ProgressBar)findViewById(R.id.loading)).setVisibility(View.GONE);
	}

    private void RequestRetailersForLocation(){
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
        // Coordinates are stored as integer millionths of a degree: 37774929 becomes 37.774929
        // below. A zero in either one is treated as no saved location, and a toast is shown
        // instead of a request.
        int lat = settings.getInt("last_late6",0);
        int lng = settings.getInt("last_lnge6",0);
        if (lat == 0 || lng == 0){
        	Toast.makeText(this, R.string.unable_to_find_location, Toast.LENGTH_SHORT).show();
        } else {
	    	Intent intent=new Intent(this,CalmemexAPIService.class);
	    	me.getParent().setProgressBarIndeterminateVisibility(true);
	    	intent.putExtra("type","store");
	    	intent.putExtra("lat",String.valueOf(((double)lat)/1000000.));
	    	intent.putExtra("lng",String.valueOf(((double)lng)/1000000.));
	        intent.putExtra("radius", getNearMeRadius());
	    	startService(intent);
        }
    }
    
    /**
     * A positive temp_radius wins. Otherwise the saved preference string is parsed, so temp 0 with
     * a saved "10" gives 10. A non-numeric preference would throw NumberFormatException.
     */
    private int getNearMeRadius(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int temp_radius=settings.getInt("temp_radius",0);
        if (temp_radius>0)
        	return temp_radius;
        else
        	return Integer.parseInt(settings.getString(CalmemexPreferences.PREF_NEAR_ME_RADIUS,CalmemexPreferences.DEFAULT_NEAR_ME_RADIUS));
    }

	
	/**
	 * Called by the location listener on each update while the activity is resumed. Only
	 * find-retailers mode requests stores again.
	 */
	public void update(Observable observable,Object data) {
		if (isNewLocationSignificantlyDifferentFromLastLocation() && mMode==MODE_FIND_RETAILERS){
			RequestRetailersForRebate(mRebateID);
		}
	}
	
	/**
	 * The threshold is the radius divided by 10, in miles. With a radius of 5 it is 0.5, so a move
	 * of 0.3 miles returns false. With no earlier request location, it returns true without
	 * measuring.
	 */
	private boolean isNewLocationSignificantlyDifferentFromLastLocation(){
		final float FUDGE=10.f;
		boolean isDifferent=true;
		if (null != mLastLoadedLocation) {
			float significantMovement=getNearMeRadius()/FUDGE; 
			if (BRUtilities.distanceBetweenInMiles(
						mLastLoadedLocation.getLatitude(),
						mLastLoadedLocation.getLongitude(),
						mLocationListener.getLastLocation().getLatitude(),
						mLocationListener.getLastLocation().getLongitude()
					)<significantMovement){
				isDifferent=false;
			}
		}
		return isDifferent;
	}
	

}
