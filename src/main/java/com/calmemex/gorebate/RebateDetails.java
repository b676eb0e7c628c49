/*
 * Shows one rebate's header (name, details, favorite checkbox) above a display-only list of the
 * products it covers. onCreate reads the rebate id, queries the rebate row into a self-updating
 * ContentQueryMap whose observer refills the header when the row changes, and asks the API service
 * to fetch the rebate. The favorite checkbox writes the flag to the provider and sets or clears a
 * reminder from the rebate's end date. The menu opens FindRetailersTabs for this rebate.
 */
package com.calmemex.gorebate;

import android.app.ListActivity;
import android.content.ContentQueryMap;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calmemex.provider.CalmemexAPIService;
import com.calmemex.provider.GoRebate;
import com.calmemex.utilities.BRUtilities;

import java.util.Observable;
import java.util.Observer;

public class RebateDetails extends ListActivity {
	
	//INTENT FIELDS
	public static final String PARAM_REBATE = "rebate";
	public static final String PARAM_STORE_ID = "store_id";
	public static final String PARAM_RETAILER_NAME = "retailer_name";
	
	/**
	 * Built with keepUpdated true over the rebate cursor, so rows written later by the service
	 * reach RebateDetailObserver.
	 */
	private ContentQueryMap mContentQueryMap;
	
	/**
	 * Stays null when no rebate id is passed; PopulateRebateDetails skips a null cursor.
	 */
	private Cursor mRebate;
	private Cursor mProducts;
	private String mRebateID;
	
	private static final String[] REBATE_PROJECTION = new String[] {
        "_id",
        "name",
        "date_start",
        "date_end",
        "date_postmark",
        "details",
        "reward1",
        "reward2",
        "reward_name",
        "std_text",
        "type",
        "logo_url",
        "favorite",
        "product_list"
	};
	
	private static final String[] PRODUCT_PROJECTION = new String[] {
        "_id",
        "name",
        "rebateId"
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.color.backgroundColor);
		setContentView(R.layout.promotion_details_list_view);
		
		Intent intent = getIntent();
		intent.setData(GoRebate.Products.CONTENT_URI);
        mRebateID = intent.getStringExtra(RebateDetails.PARAM_REBATE);
        
		// get the rebate
        if(mRebateID != null && mRebateID.length() > 0){
	        mRebate = getRebate(mRebateID);
	        // Keyed on _id, kept updated, and given no handler.
	        mContentQueryMap = new ContentQueryMap(mRebate, "_id", true, null);
	        // The observer registers itself with the map in its constructor, so no field needs to
	        // keep it.
	        new RebateDetailObserver(mContentQueryMap, this);

	        // The rebate's details and end date come only from the service.
	        Intent detailsIntent = new Intent(this, CalmemexAPIService.class);
	        detailsIntent.putExtra("type", "rebate");
	        detailsIntent.putExtra("rebate", mRebateID);
	        // When the service stores the fetched rebate, the map notifies the observer and the
	        // header is filled again.
	        startService(detailsIntent);
        }
		
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		
        // Products for this rebate, matched on rebateId and sorted case-insensitively by name.
        mProducts = managedQuery(
                GoRebate.Products.CONTENT_URI,
                PRODUCT_PROJECTION,
                "rebateId=" + mRebateID,
                null,
                "UPPER(name) ASC");
        startManagingCursor(mProducts);

        // used to populate the list
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,					// context
                R.layout.rebate_details_item,										// template to use
                mProducts,                                  // cursor to bind to
                new String[] {"name"},                      // columns to bind from cursor
                new int[] {R.id.product_name});  							// views that these columns should bind to
        
        ListView lv = getListView();
        
        lv.setDivider(getResources().getDrawable(R.drawable.grey_line));
		lv.setTextFilterEnabled(false);
		// The list is disabled with filtering off because product rows are only for reading.
		lv.setEnabled(false);
        
        setListAdapter(adapter);
        
        ((CheckBox)findViewById(R.id.favorited)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		// By the time onClick runs the checkbox has already toggled, so isChecked is the
        		// new favorite state.
        		updateRebateFavorited(((CheckBox) view).isChecked());
        	}
        });
        
        // Fills the header from what is already stored; later changes arrive through the observer.
        PopulateRebateDetails(mRebate);
	}
	
	/**
	 * A favorite is a reminder: it is listed under Reminders and, with reminders on, its alarm is set.
	 */
	private void updateRebateFavorited(boolean isFavorite) {
		// The first-time hint is shown only when marking a favorite, tracked under the
		// first_rebate_remembered key.
		if (isFavorite && BRUtilities.isFirstTimeRun(this, "first_rebate_remembered")) {
			Toast.makeText(this, R.string.rd_toast_first_time_reminder, Toast.LENGTH_LONG).show();
		}
		ContentValues values = new ContentValues();
		values.put("favorite", isFavorite ? 1 : 0);
		// The update matches by _id, so 0 rows updated means no such rebate row.
		if (getContentResolver().update(GoRebate.Rebates.CONTENT_URI, values, "_id=?", new String[] {mRebateID}) == 0) {
			Toast.makeText(this, "Update failed", Toast.LENGTH_SHORT).show();
		}
		mRebate.moveToFirst();
		// An empty rebate cursor gives an end date of 0 to the reminder call.
		long dateEnd = mRebate.isAfterLast() ? 0 : mRebate.getLong(mRebate.getColumnIndex("date_end"));
		// The rebate id is parsed to a long; the same isFavorite flag decides whether the reminder
		// is set or cleared.
		ReminderReceiver.setReminder(this, Long.parseLong(mRebateID), dateEnd, isFavorite);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.rebatedetail_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_more) {
			// The retailers that carry this rebate.
			Intent intent = new Intent(this, FindRetailersTabs.class);
			intent.putExtra(FindRetailersTabs.PARAM_MODE, FindRetailersTabs.MODE_FIND_RETAILERS);
			// The rebate id is passed on as an int.
			intent.putExtra(FindRetailersTabs.PARAM_REBATE_ID, Integer.parseInt(mRebateID));
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Refreshes the rebate details when the observed rebate data changes.
	 */
	private class RebateDetailObserver implements Observer {

		private ContentQueryMap mContentQueryMap = null;

		public RebateDetailObserver (ContentQueryMap contentQueryMap, Context context) {
			mContentQueryMap = contentQueryMap;
			mContentQueryMap.addObserver(this);
		}

		@Override
		public void update(Observable observable, Object data) {
			// Re-reads the shared mRebate cursor, which the map keeps requeried, rather than the
			// map's values.
			PopulateRebateDetails(mRebate);
		}
	}
	
	/**
	 * Get full rebate details
	 */
	private Cursor getRebate(String id) {
		// Selects the single rebate by _id with no sort order.
		Cursor c = managedQuery(GoRebate.Rebates.CONTENT_URI, REBATE_PROJECTION, ("_id="+id), null, null);
		startManagingCursor(c);
		return c;
	}
	
	/**
	 * Populate the top section with the rebate name and details
	 */
	private void PopulateRebateDetails(Cursor rebate) {
    	//Populate rebate details
    	if(rebate != null && !rebate.isClosed()){
    		// Moves back to the first row each time, since the header is refilled after each
    		// requery.
    		rebate.moveToFirst();
            
    		// check the rebate
    		if (!rebate.isClosed() && !rebate.isBeforeFirst() && !rebate.isAfterLast()) {
	    	    	    		
	    		//Rebate name
	    		TextView rdRebate = (TextView)findViewById(R.id.rd_promotion);
	    		rdRebate.setText(rebate.getString(rebate.getColumnIndex("name")));
	    		
	    		//Rebate Details
	    		TextView rdDetailsView = (TextView)findViewById(R.id.promotion_details);
	    		rdDetailsView.setText(rebate.getString(rebate.getColumnIndex("details")));	    		
	    		
	    		((CheckBox)findViewById(R.id.favorited)).setChecked(rebate.getInt(rebate.getColumnIndex("favorite")) == 1);
    		}
    	}	
    }
}
