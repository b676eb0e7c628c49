package com.calmemex.gorebate;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torlator.tools.ImageManager;
import com.calmemex.provider.GoRebate;
import com.calmemex.provider.CalmemexAPIService;
import com.calmemex.utilities.BRMemoryCache;
import com.calmemex.utilities.BRUtilities;
import com.calmemex.utilities.Launchalot;

import java.net.ResponseCache;
import java.util.Observable;
import java.util.Observer;

/**
 * 
 * This view displays information about the selected retailer.
 * This view can been sorted in three ways:
 *  - By product - grouping like products together
 *  - By store category - grouping like store categories together
 *  - By rebate - this looks like the store category view, however, it is giving a filtered
 *  view showing only a particular category
 * 
 *
 */
public class StoreDetails extends ListActivity
{

    public static final String PARAM_CATEGORY_ID      = "category_id";
    public static final String PARAM_SCREEN_TITLE     = "screen_title";   // Screen Title.
    public static final String PARAM_STORE_ID         = "store";

    
    private static final String[] REBATE_PROJECTION = new String[] {
        "_id", // 0
        "product_list", // 1
        "type",
        "logo_url"
    };
    
  private static final String[] CATEGORY_PROJECTION = new String[] {
      "_id", // 0
      "name", // 1
  };
  
  private static final String[] STORE_PROJECTION = new String[] {
      "_id", // 0
      "address", // 1
      "banner_url", // 2
      "categories", // 3
      "city", // 4
      "count", // 5
      "country", // 6
      "distance", // 7
      "dist_unit", // 8
      "favorited", // 9
      "lat", // 10
      "lng", // 11
      "logo_url",  // 12
      "maplogo_url", // 13
      "name", // 14
      "phone", // 15
      "state", // 16
      "type", // 17
      "zip"  // 18
  };

  private static final int TOKEN_REBATE_QUERY = 0;
  private static final int TOKEN_CATEGORY_QUERY = 1;
  private static final int TOKEN_REBATE_BY_CATEGORY_QUERY = 2;
  
  private static final int SORT_PRODUCT = 0;
  private static final int SORT_CATEGORY = 1;
  private static final int SORT_CATEGORY_ID = 2;
  
  private int mSortMode = SORT_PRODUCT;
  private String mStoreID;
  private Cursor mStore;
  private Cursor mRebates;
  private String mScreenTitle;
  private long mCategoryID;

  private ImageManager mImageManager = new ImageManager(this);
  private ContentQueryMap mContentQueryMap;

  private View mHeaderView;
  private ImageView mBanner;
  private String mBannerURL = "";
  private String mLogoURL = "";
  
  private ListView mListView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      
      //use a cache to avoid multiple downloads....
      ResponseCache.setDefault(new BRMemoryCache());
      
      // Window features must be requested before setContentView, which is why this comes first.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      
      Intent intent = this.getIntent();
      
      // The intent data is set to the products URI, which the default key mode's shortcut handling
      // works against.
      intent.setData(GoRebate.Products.CONTENT_URI);
      mStoreID = intent.getStringExtra(PARAM_STORE_ID);
      mCategoryID = intent.getLongExtra(PARAM_CATEGORY_ID, 0);
      mScreenTitle = intent.getStringExtra(PARAM_SCREEN_TITLE);
      
      if (!TextUtils.isEmpty(mScreenTitle))
      {
          setTitle(mScreenTitle);
      }
      
      // Any positive category id turns this screen into the filtered view for one category; 0, the
      // default when the extra is absent, keeps product grouping.
      if (mCategoryID > 0)
      {
          mSortMode = SORT_CATEGORY_ID;
      }
      
      setContentView(R.layout.store_details);
      
  		mListView = getListView();
  		mListView.setTextFilterEnabled(false);

      mBanner = getBannerImageView();
      // The banner goes in as a list header, so the list count includes it; showLoadingAnimation
      // treats a count of 1 as empty for this reason.
      mListView.addHeaderView(mBanner);
      
      mHeaderView = findViewById(R.id.store_details_layout);
      
      if (mStoreID != null && mStoreID.length() > 0)
      {
          mStore = getStore(mStoreID);
          // Keeping the map current with true lets StoreDetailObserver repopulate the header each
          // time the store row changes in the provider.
          mContentQueryMap = new ContentQueryMap(mStore, "_id", true, null);
          new StoreDetailObserver(mContentQueryMap, this);
      }

      setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

      showLoadingAnimation();

      // A refresh of the store's rebates from the service is requested only for the product and
      // category groupings; the filtered view relies on rows already stored.
      if (mSortMode != SORT_CATEGORY_ID)
      {
          updateStoreRebatesFromCalmemex(mStoreID);
      }
      // The query runs asynchronously, and the list and its click handlers are set up only when it
      // completes.
      startQuery();
  }
  
  /* (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause()
  {
      super.onPause();

      //clearing out the strings here won't release the cached memory, but it will allow us to fetch newer production assets
      //when un-paused.
      mBannerURL = "";
      mLogoURL = "";
  }

  @Override
  protected void onResume()
  {
      super.onResume();

      // The header is filled from the store cursor on every resume; populateStoreDetails returns
      // early when there is no store cursor or no header view.
      populateStoreDetails(mStore);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
      getMenuInflater().inflate(R.menu.storedetail_menu, menu);
      return true;
  }
  
  @Override
    public boolean onPrepareOptionsMenu(Menu menu)
  {
      // A list already filtered to one category offers no regrouping, so that menu item is removed
      // whenever the screen was opened with a category id.
      if (mSortMode == SORT_CATEGORY_ID)
      {
          menu.removeItem(R.id.change_group);
      }
      return true;
  }
  
  @Override
    public boolean onOptionsItemSelected(MenuItem item)
  {
      switch (item.getItemId())
      {
          case R.id.menu_share:
              startShare();
              return true;
          case R.id.change_group:
              changeGrouping();
      }
      
        // Let super handle the rest.
        return super.onOptionsItemSelected(item);
  }
    
  public void showLoadingAnimation()
  {
      setProgressBarIndeterminateVisibility(true);

    	  ListView lv = getListView();
    	  int items = lv.getCount();
    	  
    	  // A count of 0 or 1 means no rebate rows yet, so the empty view shows the loading text
    	  // and spinner.
    	  if (items <= 1) // only the header item? Show the loading...
    	  {
    		  TextView empty = (TextView)findViewById(android.R.id.empty);
    	      empty.setText(R.string.loading);

    	      ProgressBar pb = (ProgressBar)findViewById(R.id.loading);
    	      pb.setVisibility(View.VISIBLE);
    	  }
  }
  
  public void hideLoadingAnimation()
  {
      setProgressBarIndeterminateVisibility(false);
      
      TextView empty = (TextView)findViewById(android.R.id.empty);
      // Once loading ends the same empty view is reused to say there are no rebates.
      empty.setText(R.string.no_rebates);

      ProgressBar pb = (ProgressBar)findViewById(R.id.loading);
      pb.setVisibility(View.GONE);
  }
  
  private ImageView getBannerImageView()
  {
  	ImageView iv = new ImageView(this);
	  iv.setAdjustViewBounds(true);
  	
  	/* CENTER_INSIDE does not always look good when view is larger than image;
  	 * when width of view is greater than width of image, you need to pad the image;
  	 * CENTER_INSIDE will not add padding so image is not centered in view.
  	 */
  	iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
  	// FIT_CENTER with adjusted bounds scales the banner to the list width while keeping its aspect
  	// ratio.
  	iv.setVisibility(View.VISIBLE);
  	return iv;
  }
  
  public void toggleExpandedDetail(View view)
  {
      TextView textView = (TextView) mHeaderView.findViewById(R.id.rd_detail);
      
      // Each tap switches the detail text between visible and gone.
      if (textView.getVisibility() != View.VISIBLE)
      {
          textView.setVisibility(View.VISIBLE);                    
      }
      else
      {
          textView.setVisibility(View.GONE);
      }
  }

  private void startQuery()
  {
      
      RebateQueryHandler queryHandler = new RebateQueryHandler(getContentResolver());
      switch (mSortMode)
      {
          case SORT_PRODUCT:
              queryHandler.startQuery(TOKEN_REBATE_QUERY, null, 
                                      GoRebate.Rebates.X_STORE_CONTENT_URI,
                                          REBATE_PROJECTION, 
                                          "store_id=?",
                                          new String[] { String.valueOf(mStoreID) },
                                          "type, upper(product_list)");
              break;
          case SORT_CATEGORY:
              // Rows with global equal to 1 are left out, so only store-specific categories
              // appear.
              queryHandler.startQuery(TOKEN_CATEGORY_QUERY, null, 
                                      GoRebate.Categories.X_STORE_CONTENT_URI,
                                          CATEGORY_PROJECTION, 
                                          "store_id=? AND global <> 1 ",
                                          new String[] { String.valueOf(mStoreID) },
                                                  "upper(name)");
              break;
          case SORT_CATEGORY_ID:
              queryHandler.startQuery(TOKEN_REBATE_BY_CATEGORY_QUERY, null, 
                                      GoRebate.Rebates.X_CATEGORY_CONTENT_URI,
                                          REBATE_PROJECTION, 
                                          "x_category_rebate.category"
                                              + "=" + mCategoryID, null,
                                          "type, upper(product_list)");
              break;
          default:
              break;
      }
  }
  
  /**
   * Transform the cursor into something that is rendered nicely in the list.
   */
  private void setupList()
  {
      // Product grouping and the single-category view both list rebates by product name; category
      // grouping lists category names instead.
      if (mSortMode == SORT_PRODUCT || mSortMode == SORT_CATEGORY_ID)
      {
          RebateCursorAdapter adapter = new RebateCursorAdapter(this, 
                  R.layout.store_details_list_item, mRebates,
                  new String[] { "product_list" },
                  new int[] { R.id.product_name },
                  mSortMode);
          if (mRebates != null)
          {
              // The map keeps the list cursor current so StoreProductObserver is told when rows
              // arrive.
              ContentQueryMap productCQM = new ContentQueryMap(mRebates, "_id", true, null);
              new StoreProductObserver(productCQM, this);
          }
          setListAdapter(adapter);
      }
      if (mSortMode == SORT_CATEGORY)
      {
          RebateCursorAdapter adapter = new RebateCursorAdapter(this, 
                  R.layout.store_details_list_item, mRebates,
                  new String[] { "name" },
                  new int[] { R.id.product_name },
                  mSortMode);
          if (mRebates != null)
          {
              ContentQueryMap productCQM = new ContentQueryMap(mRebates, "_id", true, null);
              new StoreProductObserver(productCQM, this);
          }
          setListAdapter(adapter);
      }
      
      setupOnClickEvents();
  }
  
  private void setupOnClickEvents()
  {

      //set up a different on click for different sortmodes
      switch (mSortMode)
      {
          case SORT_PRODUCT:
          case SORT_CATEGORY_ID:
              
              mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
              {
                  public void onItemClick(AdapterView<?> parent, View view,
                      int position, long id) 
                  {
                      // The row id from the adapter is looked up again as a rebate id; if no row
                      // matches, the click does nothing.
                      Cursor c = managedQuery(GoRebate.Rebates.CONTENT_URI,
                          REBATE_PROJECTION, "_id = " 
                          + String.valueOf(id), null, "UPPER(name) ASC");
                      startManagingCursor(c);
                      c.moveToFirst();
                      if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast())
                      {
                          return;
                      }
                      String rebateID = c.getString(c.getColumnIndex("_id"));
                      
                      // The store cursor holds one row, so its first row supplies the store id and
                      // name passed to the rebate details.
                      mStore.moveToFirst();
                      
                      // Move to RebateDetails class for rebate.
                      Intent rebateDetailIntent = new Intent();
                      rebateDetailIntent.setClass(getApplicationContext(), RebateDetails.class);
                      rebateDetailIntent.putExtra("rebate", rebateID);
                      rebateDetailIntent.putExtra("store_id", mStore.getLong(mStore.getColumnIndex("_id")));
                      rebateDetailIntent.putExtra("retailer_name", mStore.getString(mStore.getColumnIndex("name")));
                      startActivity(rebateDetailIntent);
                  }
              });
              
              break;
          case SORT_CATEGORY:

              mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
              {
                  public void onItemClick(AdapterView<?> parent, View view,
                      int position, long id) 
                  {
                      
                      // Move to StoreDetails class for category chosen.
                      Intent categoryIntent = new Intent();
                      // Choosing a category opens this same screen again with that category id,
                      // which puts the new instance in the filtered view.
                      categoryIntent.setClass(getApplicationContext(), StoreDetails.class);
                      categoryIntent.putExtra(PARAM_CATEGORY_ID, id);
                      categoryIntent.putExtra("store", mStoreID);
                      categoryIntent.putExtra("screen_title", mScreenTitle);
                      startActivity(categoryIntent);
                  }
              });
              break;

      }
      
      setupFavoritesCheckbox();
  }
  
  private void setupFavoritesCheckbox()
  {
      CheckBox checkbox = (CheckBox)mHeaderView.findViewById(R.id.sd_favorited);
      
      checkbox.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) 
          {
              // Perform action on clicks, depending on whether it's now checked
              if (((CheckBox) view).isChecked()) 
              {
                  updateStoreFavorited(true);
              } 
              else 
              {
                  updateStoreFavorited(false);
              }
          }
          
          private void updateStoreFavorited(boolean isFavorite)
          {
          	ContentResolver provider = getContentResolver();
          	ContentValues values = new ContentValues();

          	// The reminder toast is shown only the first time a store is favorited, as tracked by
          	// the "first_store_remembered" flag.
          	if (isFavorite)
          	{
          		//display a toast notifying user this was the first time they have favorited a store.
          		if (BRUtilities.isFirstTimeRun(StoreDetails.this, "first_store_remembered"))
          		{
                  Toast.makeText(StoreDetails.this, R.string.sd_toast_first_time_reminder, Toast.LENGTH_LONG).show();
          		}

          		values.put("favorited", 1);
          	}
          	else
          	{
          		values.put("favorited", 0);
          	}
      
          	// A return of 0 means no store row matched the id, and the user is told the update
          	// failed.
          	int success = provider.update(GoRebate.Stores.CONTENT_URI, values, "_id=?",
          	        new String[] { String.valueOf(mStoreID) });
          	
          	if (success == 0)
          	{
                  Toast.makeText(StoreDetails.this, "Update failed", Toast.LENGTH_SHORT).show();
          	}
          }

      });
  }
  
  private void updateStoreRebatesFromCalmemex(String storeID)
  {
      Intent intent = new Intent(this, CalmemexAPIService.class);
      intent.putExtra("type", "rebate");
      intent.putExtra("store", storeID);
      startService(intent);
  }
  
  private Cursor getStore(String storeID)
  {
   		// The selection binds the id as an argument, so the id string is passed as it is.
   		Cursor c = managedQuery(GoRebate.Stores.CONTENT_URI, STORE_PROJECTION,
       "_id=?", new String[] { storeID }, null);
      
   		startManagingCursor(c);
   		
      return c;
  }
  
  private void populateStoreDetails(Cursor store)
  {
    
    if (store == null || mHeaderView == null)
    {
        return;
    }
    
    // Only the first row is used, and an empty or closed cursor leaves the header untouched.
    store.moveToFirst();
    if (store.isClosed() || store.isBeforeFirst() || store.isAfterLast())
    {
        return;
    }
    
    final int storeType = store.getInt(store.getColumnIndex("type"));
    
    TextView header = (TextView)mHeaderView.findViewById(R.id.store_details_header);
    header.setText(store.getString(store.getColumnIndex("name")));
    
    TextView address = (TextView)mHeaderView.findViewById(R.id.sd_address);
    address.setText(store.getString(store.getColumnIndex("address")));

    TextView city = (TextView)mHeaderView.findViewById(R.id.sd_city);
    // The comma separates city from state on one line; a null city shows as "null,".
    city.setText(store.getString(store.getColumnIndex("city")) +","); // add a comma
    
    TextView state = (TextView)mHeaderView.findViewById(R.id.sd_state);
    state.setText(store.getString(store.getColumnIndex("state")));

    TextView zip = (TextView)mHeaderView.findViewById(R.id.sd_zip);
    zip.setText(store.getString(store.getColumnIndex("zip")));
    
    TextView phone = (TextView)mHeaderView.findViewById(R.id.sd_phone);
    phone.setText(store.getString(store.getColumnIndex("phone")));

    TextView productCount = (TextView)mHeaderView.findViewById(R.id.sd_productCount);
    productCount.setText(store.getString(store.getColumnIndex("count")) + " " + getText(R.string.products));

    TextView distanceUnit = (TextView)mHeaderView.findViewById(R.id.sd_distance_unit);
    distanceUnit.setText(store.getString(store.getColumnIndex("dist_unit")));

    TextView distance = (TextView)mHeaderView.findViewById(R.id.sd_distance);
    distance.setText(store.getString(store.getColumnIndex("distance")));
    
    int favorited = store.getInt(store.getColumnIndex("favorited"));

    CheckBox checkbox = (CheckBox)mHeaderView.findViewById(R.id.sd_favorited);
    // Only a value of exactly 1 counts as a favorite, matching the 1 and 0 written by
    // updateStoreFavorited.
    checkbox.setChecked(favorited == 1);

    // only banner stores carry banner and logo images
    if (storeType == 1)
    {
	    String bannerURL = store.getString(store.getColumnIndex("banner_url"));
    
	    //we'll compare URL strings and if they differ, we'll update the banner
	    if (!TextUtils.isEmpty(bannerURL) && mBannerURL.compareTo(bannerURL) != 0)
	    {
		    mBannerURL = bannerURL;
		    mImageManager.getImage(mBannerURL, new ImageManager.ImageViewImageRunnable(mBanner, ImageManager.ImageRunnable.FLAG_DECODE_IN_BACKGROUND));
	    }

	    String logoURL = store.getString(store.getColumnIndex("logo_url"));

	    //we'll compare URL strings and if they differ, we'll update the logo
	    if (!TextUtils.isEmpty(logoURL) && mLogoURL.compareTo(logoURL) != 0)
	    {
		    mLogoURL = logoURL;
		    final ImageView logoView = (ImageView)mHeaderView.findViewById(R.id.sd_logo);
		    mImageManager.getImage(mLogoURL, new ImageManager.ImageViewImageRunnable(logoView, ImageManager.ImageRunnable.FLAG_DECODE_IN_BACKGROUND));
	    }
    }
  }
    
  private class StoreDetailObserver implements Observer
  {
    private ContentQueryMap mContentQueryMap = null;
    
    public StoreDetailObserver(ContentQueryMap contentQueryMap, Context context)
    {
      mContentQueryMap = contentQueryMap;
      mContentQueryMap.addObserver(this);
    }

    /**
     * Update the store div based on changes in the cursor
     */
    public void update(Observable source, Object data)
    {
      // Only changes the observable has flagged trigger a repopulate of the header.
      if (source.hasChanged())
      {
        populateStoreDetails(mStore);
      }
    }
  }


    private void changeGrouping()
    {
        final CharSequence[] items = {getText(R.string.sd_group_by_rebate), getText(R.string.sd_group_by_category)};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sd_group_by);
        builder.setIcon(0);
        // The choice index is the dialog's starting selection, so the item order must match
        // SORT_PRODUCT then SORT_CATEGORY.
        builder.setSingleChoiceItems(items, mSortMode, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	switch(item)
	        	{
	        		case 0:
	        			mSortMode = SORT_PRODUCT;
	        			break;
	        		case 1:
	        			mSortMode = SORT_CATEGORY;
	        	    default:
	        		      break;
	        	}
	        	dialog.cancel();
	        	
	            // Re-running the query rebuilds the list through onQueryComplete and setupList for
	            // the newly chosen grouping.
	            startQuery();
	        }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

  
  private class StoreProductObserver implements Observer
  {
    private ContentQueryMap mContentQueryMap = null;
    
    public StoreProductObserver(ContentQueryMap contentQueryMap, Context context)
    {
      mContentQueryMap = contentQueryMap;
      mContentQueryMap.addObserver(this);
    }

    /**
     * Hide the loading animation once the list cursor changes
     */
    public void update(Observable source, Object data)
    {
      // Every notification from the list cursor's map hides the loading indicators, whatever the
      // change.
      hideLoadingAnimation();
    }
  }
  
  private void startShare()
  {
  	mStore.moveToFirst();
    String message = getText(R.string.share_store_text1).toString() + " " +
        mStore.getString(mStore.getColumnIndex("name"));
    String facebookText = getText(R.string.share_store_fb_text) + " " + mStore.getString(mStore.getColumnIndex("name"));
    shareLink(getText(R.string.share_store_subject).toString(), message, facebookText);
  }
  
  public void startShowLocation(View view)
  {
    mStore.moveToFirst();
    float lat = mStore.getFloat(mStore.getColumnIndex("lat"));
    float lng = mStore.getFloat(mStore.getColumnIndex("lng"));

    // Move to storeMap class for center location on store.
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), NearMeMap.class);
    // Setup map view in single item mode as opposed to list of items.
    intent.putExtra(NearMeMap.PARAM_MODE, NearMeMap.MODE_STORE);
    // The intent extra is an int, so the store id must be a decimal string that fits in an int;
    // any other id makes parseInt throw before the map opens.
    intent.putExtra("store", Integer.parseInt(mStoreID));
    intent.putExtra(PARAM_SCREEN_TITLE, "Store Location");
    // Degrees become integer micro-degrees by scaling with 1e6 and truncating, for example 32.7767
    // gives 32776700; the cast drops the fraction toward zero.
    intent.putExtra("center_latE6", (int)(lat * 1e6));  // Latitude in micro degrees.
    intent.putExtra("center_lngE6", (int)(lng * 1e6));  // Longitude in micro degrees.
    startActivity(intent);   
  }
  
  public void startDirections(View view)
  {
      if(mStore != null){
          mStore.moveToFirst();
          // A cursor with no rows leaves the position after the last row, which is treated as an
          // unknown location.
          if(!mStore.isAfterLast()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sd_alert_directions)
                .setTitle(R.string.sd_alert_directions_title)
                .setIcon(0)
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      // The coordinates are read as text and placed straight into the maps URL as
                      // latitude then longitude.
                      String latitude = mStore.getString(mStore.getColumnIndex("lat"));
                      String longitude = mStore.getString(mStore.getColumnIndex("lng"));
                      
                      Intent i = new Intent(Intent.ACTION_VIEW, 
                              Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude));
                      startActivity(i);
               
                      dialog.cancel();
                  }
              })
              .setNegativeButton("No", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                  }
              });
            AlertDialog alert = builder.create();
            alert.show();
          } else {
              this.showToast(R.string.err_unknown_location);
          }
      } else {
          this.showToast(R.string.err_unknown_location);
      }

  }  
  
  public void showToast(int messageResourceID) {
      Toast.makeText(getApplicationContext(), messageResourceID, Toast.LENGTH_SHORT).show();  
  }
  
  public void startCall(View view)
  {
	  TextView tv = (TextView)mHeaderView.findViewById(R.id.sd_phone);
	  
	  // The number is taken from the header view, so it is whatever populateStoreDetails last
	  // showed.
	  Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tv.getText()));
	  startActivity(i);	  
  }

  public void startStreetView(View view)
  {
	  mStore.moveToFirst();
    String latitude = mStore.getString(mStore.getColumnIndex("lat"));
    String longitude = mStore.getString(mStore.getColumnIndex("lng"));

    Intent i = new Intent(Intent.ACTION_VIEW, 
        Uri.parse("google.streetview:cbll=" + latitude + "," + longitude));
    
		startActivity(i);
  }

  protected void shareLink(String subject, String content, String facebookText)
  {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    i.putExtra(android.content.Intent.EXTRA_TEXT, content);
    // These extra keys are read by Launchalot, which handles the send.
    i.putExtra("com.bottlerocket.intent.extra.FBlink", getText(R.string.share_rebate_fb_link));
    i.putExtra("com.bottlerocket.intent.extra.FBpic", getString(R.string.fb_brand_img_url));
    i.putExtra("com.bottlerocket.intent.extra.FBblurb", facebookText);
    i.setClass(this, Launchalot.class);
    startActivity(i);
  }

  private class RebateQueryHandler extends AsyncQueryHandler {

      public RebateQueryHandler(ContentResolver cr) {
          super(cr);
      }

      @Override
      protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
          // The activity takes ownership of the cursor handed back by the query, so it is
          // deactivated and closed with the activity's lifecycle.
          startManagingCursor(cursor);
          switch (token) {
              case TOKEN_REBATE_QUERY:
                  // The token picks the branch, and each branch stores the cursor in mRebates
                  // before setupList, which builds its adapter and observers from that field.
                  mRebates = cursor;
                  setupList();
                  break;
              case TOKEN_CATEGORY_QUERY:
                  mRebates = cursor;
                  setupList();
              case TOKEN_REBATE_BY_CATEGORY_QUERY:
                  mRebates = cursor;
                  setupList();
                  hideLoadingAnimation();
                  break;
          }          
      }
  }

}
