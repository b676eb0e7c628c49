/*
 * Lists the stores marked as favorites in the Stores content provider, sorted by name, one row per
 * store with its name, distance, unit and rebate count. Rows of type 1 show a logo requested
 * through ImageManager, and other rows show a fixed icon. Tapping a row opens StoreDetails for
 * that store id. The context menu's delete clears the favorite flag through the provider and
 * notifies the stores URI so the list can refresh. The refresh menu item sends the last known
 * location to CalmemexAPIService with type store.
 */
package com.calmemex.gorebate;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.torlator.tools.ImageManager;
import com.calmemex.provider.GoRebate.Stores;
import com.calmemex.provider.CalmemexAPIService;

public class FavoriteStores extends ListActivity 
{
	public static final int MENU_ITEM_REFRESH = Menu.FIRST;
	
	/**
	 * Created with this activity and shared by every row for its logo requests.
	 */
	ImageManager mImageManager = new ImageManager(this);
	
	/**
	 * Per-row cache kept in a row view's tag. It holds the logo ImageView and the cursor column
	 * indexes, so recycled rows skip findViewById and getColumnIndex.
	 */
	static class ViewHolder 
	{
	    ImageView storeIcon;
	    int typeIndex;
	    int logoIndex;
	    int latIndex;
	    int lngIndex;
	}	
	
	/**
	 * Columns read from the stores URI. The cursor adapter needs _id, which becomes each row's id.
	 * The type, logo_url, lat and lng columns are read by the adapter code rather than bound to
	 * views.
	 */
	private static final String[] PROJECTION = new String[] 
	{
		"_id",
		"name",
		"distance",
		"dist_unit",
		"logo_url",
		"type",
		"count",
		"lat",
		"lng",
	};
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_list_view);
        
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        // Point our intent data at the stores table
        Intent intent = getIntent();
        // managedQuery below reads the URI back from getIntent, so it must be set first.
        intent.setData(Stores.CONTENT_URI);
        
        // Only rows whose Stores.FAVORITED column equals 1 are returned, ordered by name.
        Cursor c = managedQuery(getIntent().getData(), PROJECTION, Stores.FAVORITED + "=1", null, "name");
        startManagingCursor(c);
        
        SimpleCursorAdapter adapter = new StoreCursorAdapter
        	(
        		this, // Context.
                R.layout.nearme_list_item, // Specify the row template to use.
                c, // Pass in the cursor to bind to.
                new String[]{"name", "distance", "dist_unit", "count"}, // Array of cursor columns to bind to.
                new int[]{R.id.name, R.id.distance, R.id.distance_unit, R.id.rebate_count}  // Parallel array of which template objects to bind to those columns.
        	);
        
        // Bind to our new adapter.
        setListAdapter(adapter);
        ListView lv = getListView();
        lv.setBackgroundResource(R.color.backgroundColor);
        lv.setTextFilterEnabled(true);
        
        // id is the row's _id, sent to StoreDetails as a string under the store key.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {

          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) 
          {
        		Intent storeIntent = new Intent();
        		storeIntent.setClass( getApplicationContext(), StoreDetails.class );
        		storeIntent.putExtra("store", String.valueOf(id));
    			storeIntent.putExtra("screen_title", getText(R.string.my_favorites));
        		startActivity(storeIntent);
          }
          
        });
        
        // A long press on a row shows the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
	}
    
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	super.onCreateOptionsMenu(menu);

    	// Group, ID, Order, name.
        menu.add(0, MENU_ITEM_REFRESH, 0, R.string.refresh).setShortcut('1', 'r').setIcon(R.drawable.ic_menu_refresh);

        return true;
	}
	
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		switch (item.getItemId()) 
		{

			case MENU_ITEM_REFRESH:
				// Returns true even when no update starts, because UpdateStoresFromCalmemex
				// reports a missing location with its own toast.
				UpdateStoresFromCalmemex();
				return true;
		}
		return super.onOptionsItemSelected(item);
    }    
	   
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.myrebate_list_context_menu, menu);
    }    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // info.id is the _id of the long-pressed row, taken from the stores cursor behind the
        // adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        switch (item.getItemId()) 
        {
        case R.id.delete:
        	updateStoreFavorited(info.id, false);	// Change the favorited column to false = 0, which removes the store from the favorites list.
        	return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Asks CalmemexAPIService for stores near the device, sending lat and lng as decimal strings.
     * If no provider is enabled, or the chosen one holds no last fix, it shows a toast and starts
     * nothing.
     */
    private void UpdateStoresFromCalmemex()
    {
		Intent intent = new Intent(this, CalmemexAPIService.class);
		intent.putExtra("type", "store");
		// The service searches around a location: the last fix the platform holds for the app.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Passing true limits the choice to enabled providers, and getBestProvider returns null
		// when none qualifies.
		String provider = lm.getBestProvider(new Criteria(), true);
		Location location = (provider != null) ? lm.getLastKnownLocation(provider) : null;
		if (location == null)
		{
			Toast.makeText(this, R.string.unable_to_find_location, Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtra("lat", String.valueOf(location.getLatitude()));
		intent.putExtra("lng", String.valueOf(location.getLongitude()));
		startService(intent); 		
    }
    
    private void updateStoreFavorited(long storeID, boolean favorited)
    {
        ContentResolver provider = getContentResolver();
    	
    	ContentValues values = new ContentValues();
    	if (favorited)
    		values.put("favorited", 1);
    	else
    		values.put("favorited", 0);
    	    		
    	// Matches the store by its _id. A result of 0 means no row changed, and that case shows a
    	// toast.
    	int success = provider.update(Stores.CONTENT_URI, values, Stores._ID + "=" + storeID, null);
    	if (success == 0)
    	{
    		Toast.makeText(this, "Update failed", Toast.LENGTH_SHORT).show();
    	}
    	
    	// Called even when the update failed, so that cursors observing the stores URI, such as
    	// this list's managed cursor, can requery.
    	provider.notifyChange(Stores.CONTENT_URI, null);
    }
    
    private class StoreCursorAdapter extends SimpleCursorAdapter
    {
        public StoreCursorAdapter
        	(
        		Context context, 
        		int layout, 
        		Cursor c, 
        		String[] from, 
        		int[] to
        	) 
        {
        	super(context, layout, c, from, to);
        }
        
		/**
		 * Row ids come from the _id column of the stores cursor.
		 */
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// The superclass inflates or reuses the row and binds the name, distance, unit and
			// count columns.
			View myView = super.getView(position, convertView, parent);

            Cursor myItem = (Cursor) getItem(position);
            
            ViewHolder holder = null;

            // When convertView is not null, we can reuse it directly,
            // there is no need to re-inflate it.
            if (convertView == null) 
            {
                // A freshly inflated row gets a new holder. Its column indexes are looked up once
                // and reused for later rows, which works because every row comes from the same
                // cursor.
                holder = new ViewHolder();
                
                holder.typeIndex = myItem.getColumnIndex("type");
                holder.logoIndex = myItem.getColumnIndex("logo_url");
                holder.latIndex = myItem.getColumnIndex("lat");
                holder.lngIndex = myItem.getColumnIndex("lng");
                holder.storeIcon = (ImageView) myView.findViewById(R.id.store_logo);

                myView.setTag(holder);
            } 
            else 
            {
                // Get the ViewHolder back to get fast access
                // to the Views.
                holder = (ViewHolder) myView.getTag();
            }
            
			holder.storeIcon.setImageDrawable(null);			// Clear the image because it might have been reused.
			// Type 1 rows load their logo from logo_url: the icon stays invisible and its tag is
			// set to that URL, and the request is made with FLAG_SET_VISIBLE_AFTER_DOWNLOAD and
			// FLAG_MATCH_TAG. Any other type shows ic_calmemex_listing at once.
			if (myItem.getInt(holder.typeIndex) == 1)
			{
				holder.storeIcon.setVisibility(View.INVISIBLE);

				holder.storeIcon.setTag(myItem.getString(holder.logoIndex));
				mImageManager.getImage(myItem.getString(holder.logoIndex), new ImageManager.ImageViewImageRunnable(holder.storeIcon,
						ImageManager.ImageViewImageRunnable.FLAG_SET_VISIBLE_AFTER_DOWNLOAD | ImageManager.ImageViewImageRunnable.FLAG_MATCH_TAG));
			}
			else
			{
				holder.storeIcon.setImageResource(R.drawable.ic_calmemex_listing);				
				// a recycled row's logo, still loading, must not land on this row
				holder.storeIcon.setTag(null);
				holder.storeIcon.setVisibility(View.VISIBLE);
			}			
			
			return myView;
		}
		
		
    }    
}
