/*
 * Shows the global retailers (rows with global = 1) from the provider and, on create and from the
 * refresh menu item, asks CalmemexAPIService for fresh "g_retailers" data while a loading state
 * shows. Every onResume rebuilds the selection and a new adapter, closing the previous cursor only
 * after the new adapter is in place. Tapping a retailer opens ProductList for its default store.
 * The group-by menu can switch to the global CategoryList, which finishes this screen. Rows show a
 * downloaded logo for type 1 retailers and a built-in icon for every other type.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.torlator.tools.ImageManager;
import com.calmemex.provider.GoRebate;
import com.calmemex.provider.CalmemexAPIService;

/**
 * Browse list of global retailers. It asks CalmemexAPIService for fresh data on create and refresh,
 * and hides the loading state when the adapter's data changes.
 */
public class RetailerList extends ListActivity {
	/**
	 * Menu item ids; each is also the switch value in onOptionsItemSelected, so they must stay
	 * distinct.
	 */
	public static final int MENU_ITEM_REFRESH = Menu.FIRST;
    /**
     * Extra key for the mode; it is read into mMode and also sent to ProductList.
     */
    public static final String PARAM_MODE = "mode";
    
    public static final int MENU_ITEM_SORT = Menu.FIRST + 1;
    
    /**
     * Used when the starting intent carries no mode extra.
     */
    public static final int MODE_BROWSE = 1;
    public static final String PARAM_REBATE_ID = "rebate";
	
	/**
	 * Set in setListQuery; read by setupListAdapter and by the filter query.
	 */
	private Uri mDataUri;
	private int mMode;
	private String mQueryWhere;
	
	/**
	 * getView looks up type and thumb_url by name, so both must stay in this projection.
	 */
	String[] PROJECTION = new String[] { 
			"_id",
			"name",
			"def_store_id",
			"global",
			"rebate_count",
			"thumb_url",
			"type"};
	
	/**
	 * Empty until the first onResume calls setListQuery; the filter query appends " AND LIKE(...)"
	 * to it, so by then it must hold a full selection.
	 */
	String DEFAULT_LIST_QUERY = "";
	
	/**
	 * Sort order of the main list only; filter queries always use the default order.
	 */
	private String mQuerySort = GoRebate.Retailers.DEFAULT_SORT_ORDER;
	
	private ImageManager mImageManager = new ImageManager(this);	
	
	protected Activity me;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		me = this;

		setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);

        Intent intent = getIntent();
        // The click handler queries getIntent().getData(), so the retailers URI is set before any
        // tap.
        intent.setData(GoRebate.Retailers.CONTENT_URI);

    	mMode = intent.getIntExtra(PARAM_MODE, MODE_BROWSE);        
        
    	setContentView(R.layout.nearme_list_view);  // use the same list for both tab
	
		ListView lv = getListView();
		lv.setBackgroundResource(R.color.backgroundColor);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				
				String[] PROJECTION = new String[] { "_id", "name", "def_store_id" };
				Cursor c;
				// The row id is the retailer's _id, so this matches at most one row.
				c = managedQuery(getIntent().getData(), PROJECTION, "_ID = " + String.valueOf(id), null, GoRebate.Retailers.DEFAULT_SORT_ORDER);
				
				startManagingCursor(c);
				c.moveToFirst();
				
				if ( !c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast() ) {
					
					Intent productIntent = new Intent();
					productIntent.setClass(getApplicationContext(), ProductList.class);
					productIntent.putExtra(PARAM_MODE, MODE_BROWSE);

					// ProductList receives the retailer's default store as a long and uses the
					// name as its title.
					productIntent.putExtra("store", c.getLong(c.getColumnIndex("def_store_id")));
					productIntent.putExtra("screen_title", c.getString(c.getColumnIndex("name")));
					
					startActivity(productIntent);
				}
				// the tap's lookup is done with
				stopManagingCursor(c);
				c.close();
			}
		});

		// The fetch starts before the first onResume builds the adapter, so the list is still
		// empty and the loading view shows.
		RequestRetailers();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setupListAdapter reads mDataUri and DEFAULT_LIST_QUERY, so the selection must be set
		// first.
		setListQuery();
		setupListAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu
				.add(0, MENU_ITEM_REFRESH, 0, R.string.refresh)
				.setShortcut('1', 'r')
				.setIcon(R.drawable.ic_menu_refresh);

		menu
				.add(0, MENU_ITEM_SORT, 0, R.string.sd_group_by)
				.setShortcut('2', 's')
				.setIcon(R.drawable.ic_menu_sort);
		
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case RetailerList.MENU_ITEM_REFRESH:
			RequestRetailers();
			result = true;
			break;
		case RetailerList.MENU_ITEM_SORT:
			changeGrouping();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void changeGrouping() {
    	final CharSequence[] items = {
    			getText(R.string.browse_group_by_category),  
    			getText(R.string.browse_group_by_retailer),
    			};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.sd_group_by);
    	builder.setIcon(0);
    	// Index 1 starts checked because this screen is the by-retailer grouping; picking 0 opens
    	// categories, picking 1 only closes the dialog.
    	builder.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        switch(item) {
    	        case 0: // category
    	        	launchCategoryList();
    	        	break;
    	        
    	        default:
    	        	break;
    	        }

    	        dialog.cancel();
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
	}	
	
	private void launchCategoryList() {
		// Finishing first takes this screen off the back stack, so Back from the category list
		// does not come back here.
		finish();
		Intent i = new Intent(getApplicationContext(), CategoryList.class);
		i.putExtra(CategoryList.PARAM_MODE, CategoryList.MODE_GLOBAL);
		startActivity(i);		
	}
	
	private void setListQuery() {

		mDataUri = GoRebate.Retailers.CONTENT_URI;
		// Keeps only retailers whose global column is 1; the value is copied into
		// DEFAULT_LIST_QUERY.
		mQueryWhere = GoRebate.Retailers.GLOBAL + " = 1";
		DEFAULT_LIST_QUERY = mQueryWhere;		
	}
		
	/**
	 * Stored as a row view's tag so a recycled row skips the column and view lookups.
	 */
	static class ViewHolder {
		int	logoIndex;
		int typeIndex;
		ImageView storeIcon;
	}		
	
	private void setupListAdapter() {
		// the cursor of the previous resume, replaced below
		Cursor old = getListAdapter() == null ? null : ((RetailerCursorAdapter) getListAdapter()).getCursor();
		
		Cursor c = managedQuery(mDataUri, PROJECTION, DEFAULT_LIST_QUERY, null, mQuerySort);
		
		startManagingCursor(c);	// keeps the database requeried when the orientation is changed

		ListAdapter adapter = new RetailerCursorAdapter(
				this, // Context
				R.layout.retailer_list_item,
				c,
				new String[] { "name", "rebate_count" },
				new int[] { R.id.name, R.id.rebate_count } );

		// The list takes the new adapter before the old cursor is closed, so it never holds a
		// closed cursor.
		setListAdapter(adapter);
		if (old != null) {
			stopManagingCursor(old);
			old.close();
		}
		
		// Each new adapter gets its own observer; its first reported data change ends the loading
		// state and sets the empty text to "no stores".
		DataSetObserver dso = new DataSetObserver() {
			@Override
			public void onChanged() {
				hideFindRetailerLoadingAnimation();
			}
		};
		
		adapter.registerDataSetObserver(dso);		
	}
	
	/**
	 * SimpleCursorAdapter binds name and rebate_count; the fields below hold only the row from the
	 * latest getView call.
	 */
	private class RetailerCursorAdapter extends SimpleCursorAdapter {
		
		private Cursor mMyItem;
		private ViewHolder mViewHolder;
		private View mMyView;
		
		public RetailerCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}	
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			mMyView = super.getView(position, convertView, parent);
			// getItem returns the adapter's cursor moved to this position.
			mMyItem = (Cursor) getItem(position);

			// A new row fills its holder once; a recycled row reuses the column indices and view
			// stored in its tag.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				mViewHolder.typeIndex = mMyItem.getColumnIndex("type");
				mViewHolder.logoIndex = mMyItem.getColumnIndex("thumb_url");
				mViewHolder.storeIcon = (ImageView) mMyView.findViewById(R.id.store_logo);
				
				mMyView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) mMyView.getTag();
			}
			
			// Type 1 rows hide the icon until the logo is downloaded; the view's tag records the
			// URL this row wants now.
			if ( mMyItem.getInt(mViewHolder.typeIndex) == 1 ) {
				
				mViewHolder.storeIcon.setVisibility(View.INVISIBLE);
				mViewHolder.storeIcon.setTag(mMyItem.getString(mViewHolder.logoIndex));
				mImageManager.getImage(mMyItem.getString(mViewHolder.logoIndex), new ImageManager.ImageViewImageRunnable(mViewHolder.storeIcon,
						ImageManager.ImageRunnable.FLAG_DECODE_IN_BACKGROUND | ImageManager.ImageViewImageRunnable.FLAG_SET_VISIBLE_AFTER_DOWNLOAD | ImageManager.ImageViewImageRunnable.FLAG_MATCH_TAG));
				
			} else {
				// Every other type shows the built-in icon at once.
				mViewHolder.storeIcon.setImageResource(R.drawable.ic_calmemex_listing);
				// a recycled row's logo, still loading, must not land on this row
				mViewHolder.storeIcon.setTag(null);
				mViewHolder.storeIcon.setVisibility(View.VISIBLE);
			}
			return mMyView;
		}
		
        @Override
        public boolean hasStableIds() {
        	// Row ids are the _id column, so they stay stable across requeries.
        	return true;
        }		
		
		/**
		 * Runs the list's text filter: typing abc gives the selection "global = 1 AND
		 * LIKE('%abc%',name)"; a null or empty constraint falls back to the plain selection.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			
			Cursor c;
			
    		if ( constraint != null && constraint.length() > 0 ) {

    			// escape quotes so the filter text stays inside the SQL literal
    			String escaped = constraint.toString().replace("'", "''");
    			// SQLite's LIKE(X,Y) means Y LIKE X, so the name is matched against the pattern; a
    			// filter of Joe's becomes the literal '%Joe''s%'.
    			c = managedQuery(mDataUri, PROJECTION, DEFAULT_LIST_QUERY + " AND LIKE('%" + escaped + "%',name)", null, GoRebate.Retailers.DEFAULT_SORT_ORDER);
         		
    		} else {
    			c = managedQuery(mDataUri, PROJECTION, DEFAULT_LIST_QUERY, null, GoRebate.Retailers.DEFAULT_SORT_ORDER);
    		}
			
			startManagingCursor(c);	// keeps the database requeried when the orientation is changed
			return c;
		}
	}
	
	/**
	 * The title-bar spinner always shows, but the list's loading text and progress bar appear only
	 * while the list has no rows, so a refresh does not hide rows already shown.
	 */
	public void showFindRetailerLoadingAnimation(){
		setProgressBarIndeterminateVisibility(true);
		
		// Show loading animation of the list is empty
		if ( getListView().getCount() == 0 ) {
			((TextView) findViewById(android.R.id.empty)).setText(R.string.loading);
			((ProgressBar) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
		}
	}
	
	private void hideFindRetailerLoadingAnimation(){
		setProgressBarIndeterminateVisibility(false);
		hideListLoadingAnimation();
	}
	
	private void hideListLoadingAnimation() {
		((TextView) findViewById(android.R.id.empty)).setText(R.string.no_stores);
		((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);	
	}	
	
	/**
	 * Shows the loading state before starting the service so it is visible while the fetch runs.
	 */
	private void RequestRetailers() {

		showFindRetailerLoadingAnimation();
		
		Intent retailersIntent = new Intent(this, CalmemexAPIService.class);
		retailersIntent.putExtra("type", "g_retailers");
		startService(retailersIntent);
	}	
}
