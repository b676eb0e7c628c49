/*
 * Lists the rebates for one store or one category from the rebate content provider and asks the
 * API service to refresh them. onCreate reads the intent extras, picks the query URI and selection
 * (a store id takes precedence over a category), binds the managed cursor through the inner
 * adapter, then starts the service update. A data-set observer on the adapter hides the loading
 * indicators once new data arrives. Tapping a row looks the rebate up again by id and opens
 * RebateDetails. Typing filters the list with the same base selection plus a match on
 * product_list.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.torlator.tools.ImageManager;
import com.calmemex.provider.GoRebate;
import com.calmemex.provider.CalmemexAPIService;

public class ProductList extends ListActivity {

	protected Activity me;
	
	public static final int MENU_ITEM_REFRESH = Menu.FIRST;
	
	public static final String PARAM_MODE = "mode";
	public static final String PARAM_CATEGORY = "category";
	public static final String PARAM_STORE_ID = "store";
	public static final String PARAM_SCREEN_TITLE = "screen_title";
	
	public static final int MODE_RETAILER = 1;
	
	/**
	 * Shared by the initial query, the tap lookup and the filter queries, so every cursor the
	 * adapter sees has the same columns and the cached column indexes stay valid; the _id column
	 * is needed by the cursor adapter for row ids.
	 */
	private static final String[] PROJECTION = new String[] {
        "_id",
        "product_list",
        "type",
        "logo_url"
    };

	private String mCategoryID = "";
	private long mStoreID = 0;
	private String mScreenTitle = "";
	private int mMode = 0;
	private Uri mMainQuery;
	/**
	 * Built once in onCreate and reused by runQueryOnBackgroundThread, so a text filter never
	 * widens the list beyond the current store or category.
	 */
	String DEFAULT_LIST_QUERY = "";
	
	private ImageManager mImageManager;

	public ProductList() {
		super();

		// One ImageManager per activity, used by every row of the inner adapter to load logos.
		mImageManager = new ImageManager(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Check to see if we have any extra parameters passed in
        Intent intent = getIntent();
        // A missing mode extra gives 0; only MODE_RETAILER (1) changes what a tap passes on.
        mMode = intent.getIntExtra(PARAM_MODE, 0);
        mScreenTitle = intent.getStringExtra(PARAM_SCREEN_TITLE);
        if (!TextUtils.isEmpty(mScreenTitle)) {
        	setTitle(mScreenTitle);
        }
        
        // The intent's data is replaced with the rebates URI, and the tap handler later queries
        // getIntent().getData(), so row lookups always go to Rebates.CONTENT_URI even when the
        // list came from X_STORE_CONTENT_URI.
        intent.setData(GoRebate.Rebates.CONTENT_URI);
        mCategoryID = intent.getStringExtra(PARAM_CATEGORY);
        
        mStoreID = intent.getLongExtra(PARAM_STORE_ID, 0);
        
        setContentView(R.layout.product_list_view);

        // Unhandled key presses are used to trigger menu shortcuts.
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        
        // For example, store extra 42 gives the store URI with selection store_id=42; with no
        // store extra and category 7 the selection is category=7 on the rebates URI.
        if (mStoreID > 0) {
        	mMainQuery = GoRebate.Rebates.X_STORE_CONTENT_URI;
        	DEFAULT_LIST_QUERY = "store_id=" + mStoreID; 
        }
        else {
            mMainQuery = GoRebate.Rebates.CONTENT_URI;
			DEFAULT_LIST_QUERY = "category=" + mCategoryID; 
        }
        
        // Perform a managed query. The Activity will handle closing and requerying the cursor
        // when needed.
        Cursor c = managedQuery(mMainQuery, PROJECTION, DEFAULT_LIST_QUERY, null, "type, upper(product_list)");
        startManagingCursor(c);
        
        // Used to populate the list
        SimpleCursorAdapter adapter = new RebateCursorAdapter(this,									// Context.
                R.layout.product_list_item,			// Specify the row template to use.
                c,                                      // Pass in the cursor to bind to.
                new String[] {"product_list"},          // Array of cursor columns to bind to. 
                new int[] {R.id.product_name});        	// Parallel array of which template objects
                										// to bind to those columns.

        setListAdapter(adapter);

        // The adapter reports a change when its cursor gets new data, which turns off the spinner
        // that updateProductsFromCalmemex turned on.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Once the data has been retrieved, hide the loading messages.
            	hideLoadingAnimation();
            }
        });
        
        // Started after the adapter is set, so the loading text is applied to the still-empty
        // list.
        updateProductsFromCalmemex(mCategoryID, mStoreID);
        
        ListView lv = getListView();
		// Typed text reaches runQueryOnBackgroundThread, which re-queries with the filter.
		lv.setTextFilterEnabled(true);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// id is the row's _id value, because the adapter takes row ids from the _id column.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Get the Cursor
		        Cursor c = managedQuery(getIntent().getData(), PROJECTION, "_ID = " + String.valueOf(id), null,
	                    "UPPER(name) ASC");
		        startManagingCursor(c);
		        c.moveToFirst();
		        
	        	// If no row matches the id, the cursor is not on a row and nothing is launched;
	        	// the cursor is still closed below.
	        	if (!c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast()) {
	        		String rebateID = c.getString(c.getColumnIndex("_id"));
	        		
	        		// launch rebate details
	        		Intent promoDetailIntent = new Intent();
	        		promoDetailIntent.setClass(getApplicationContext(), RebateDetails.class);
	        		promoDetailIntent.putExtra("rebate", rebateID);
	        		// Store extras are sent only when the list was opened for a store; a category
	        		// list passes just the rebate id.
	        		if (mStoreID > 0) {
	        			// get store name
	        			Cursor store = getStore(mStoreID);
	        			if(mMode == MODE_RETAILER){
	        				// in retailer mode no single store is meant, so pass 0 instead of the store id
	        				promoDetailIntent.putExtra("store_id", 0);
	        			}else {
		        			promoDetailIntent.putExtra("store_id", mStoreID);	        				
	        			}
	        			// getStore returns null when no store row matches; the screen title then
	        			// stands in as the retailer name.
	        			if (store != null) {
		        			promoDetailIntent.putExtra("retailer_name", store.getString(store.getColumnIndex("name")));
		        			// The cursor is released from activity management before closing, so
		        			// the activity will not later requery or close it again.
		        			stopManagingCursor(store);
		        			store.close();
	        			}
	        			else {
		        			promoDetailIntent.putExtra("retailer_name", mScreenTitle);
	        			}
	        		}
	        		
					startActivity(promoDetailIntent);
		        }	
		        // the tap's lookup is done with
		        stopManagingCursor(c);
		        c.close();
			}
		});
	}
	
	/**
	 * The title-bar spinner is always shown, but the empty-view text and progress bar change only
	 * while the list has no rows, so refreshing a filled list shows just the title spinner.
	 */
	public void showLoadingAnimation() {
    	setProgressBarIndeterminateVisibility(true);
    	
    	if (getListView().getCount() == 0) {
	        TextView tView = (TextView) findViewById(android.R.id.empty);
	        tView.setText(R.string.loading);
	
	        ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
	        pb.setVisibility(View.VISIBLE);
    	}
    }

    public void hideLoadingAnimation() {
    	setProgressBarIndeterminateVisibility(false);
    	
        TextView tView = (TextView) findViewById(android.R.id.empty);
        // Resets the empty view to the no-rebates message, so an empty result after loading reads
        // correctly.
        tView.setText(R.string.no_rebates);

        ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
        pb.setVisibility(View.GONE);
    }
	
	/**
	 * Returns the store row with the cursor already on its first row, or null when the id matches
	 * nothing; the caller closes a returned cursor.
	 */
	private Cursor getStore (long ID) {
		final String[] PROJECTION = new String[] {
	        "_id",
	        "name",
	        "address",
	        "categories",
	        "city",
	        "country"
	    };
		
        Cursor c = managedQuery(GoRebate.Stores.CONTENT_URI, PROJECTION, "_ID = " + String.valueOf(ID), null,
        		"CAST(sort_dist AS REAL) ASC");
        
        startManagingCursor(c);
        c.moveToFirst();
        
        if (!c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast()) {
        	return c;
        }
        
        return null;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// With DEFAULT_KEYS_SHORTCUT set in onCreate, an unhandled '1' or 'r' key press also
		// triggers refresh.
		menu.add(0, MENU_ITEM_REFRESH, 0, R.string.refresh).setShortcut('1', 'r').setIcon(R.drawable.ic_menu_refresh);

        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_REFRESH:
	        // Refresh repeats the request for the same category and store that onCreate used.
	        updateProductsFromCalmemex(mCategoryID, mStoreID);
	        return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Only a non-empty category and a positive store id are sent; for store 42 and no category the
	 * service gets type=product and store="42", the id passed as a string.
	 */
	private void updateProductsFromCalmemex(String categoryID, long storeID) {
        showLoadingAnimation();

        // Trigger update procedure
        Intent intent = new Intent(this, CalmemexAPIService.class);
        intent.putExtra("type", "product");
        if (!TextUtils.isEmpty(categoryID)) {
        	intent.putExtra("category", categoryID);
        }
        if (storeID > 0) {
        	intent.putExtra("store", String.valueOf(storeID));
        }
        startService(intent);
    }
	
	/**
	 * Caches the column indexes and icon view of a list row.
	 */
	static class ViewHolder {
		/**
		 * Looked up once per newly created row view; valid for recycled rows because every cursor
		 * here has the same projection.
		 */
		int typeIndex;
		int imageIndex;
		ImageView productIcon;
	}

	private class RebateCursorAdapter extends SimpleCursorAdapter {
		public RebateCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		/**
		 * Binds the row icon: product rebates load their logo, all others
		 * show the default listing icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class binds product_list into the product_name view; this override only
			// adds the icon.
			View myView = super.getView(position, convertView, parent);
			Cursor myItem = (Cursor) getItem(position);

			ViewHolder holder;
			// A holder is made only for a new view; a recycled view brings its holder in its tag.
			if (convertView == null) {
				holder = new ViewHolder();

				holder.typeIndex = myItem.getColumnIndex("type");
				holder.imageIndex = myItem.getColumnIndex("logo_url");
				
				holder.productIcon = (ImageView) myView.findViewById(R.id.list_item_type);
				
				myView.setTag(holder);
			} else {
				holder = (ViewHolder) myView.getTag();
			}

			// Clears the icon first so a recycled row never shows the previous row's logo.
			holder.productIcon.setImageDrawable(null);
			// Type 1 rows hide the icon and request their logo by URL; the URL also goes into the
			// view's tag, which the other branch resets to null.
			if (myItem.getInt(holder.typeIndex) == 1) {
				holder.productIcon.setTag(myItem.getString(holder.imageIndex));
				holder.productIcon.setVisibility(View.INVISIBLE);
				
				mImageManager.getImage(myItem.getString(holder.imageIndex),
						new ImageManager.ImageViewImageRunnable(holder.productIcon,
								ImageManager.ImageRunnable.FLAG_DECODE_IN_BACKGROUND | ImageManager.ImageViewImageRunnable.FLAG_SET_VISIBLE_AFTER_DOWNLOAD | ImageManager.ImageViewImageRunnable.FLAG_MATCH_TAG));
			} else {
				holder.productIcon.setImageResource(R.drawable.ic_calmemex_listing);
				// a recycled row's logo, still loading, must not land on this row
				holder.productIcon.setTag(null);
				holder.productIcon.setVisibility(View.VISIBLE);
			}
			
			return myView;
		}

		@Override
		public boolean hasStableIds() {
			// Row ids are the _id column values, which do not change when the cursor is requeried.
			return true;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
           // A typed constraint such as "soap" becomes the pattern %soap%, and SQLite's
           // like(pattern, value) matches it anywhere in product_list; both filtered and
           // unfiltered results sort by UPPER(name) rather than the initial type, product_list
           // order.
           if(constraint != null && constraint.length() > 0) {

            	Cursor c =  managedQuery(mMainQuery,
            			PROJECTION,
            			DEFAULT_LIST_QUERY + " AND LIKE(?,product_list)",
            			new String[] {"%" + constraint + "%"},
            			"UPPER(name) ASC");
                startManagingCursor(c);
                return c;
            }
			// An empty or null constraint restores the unfiltered base selection.
			Cursor c =  managedQuery(mMainQuery,
        			PROJECTION,
        			DEFAULT_LIST_QUERY,
        			null,
        			"UPPER(name) ASC");
                startManagingCursor(c);
                return c;
		}
		

	}

}
