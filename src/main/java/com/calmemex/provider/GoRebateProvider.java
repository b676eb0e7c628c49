/*
 * Routes content URIs under one authority to SQLite tables held by four database helpers, and
 * carries out query, insert, update, delete and MIME-type lookup for them. A static UriMatcher
 * turns each URI into an int code, and every operation switches on that code to pick the table,
 * the helper and any join. Queries go through SQLiteQueryBuilder with per-table projection maps,
 * and inserts fill default columns before writing. Updates and deletes on item URIs narrow the
 * caller's where clause to the row id, and store and rebate deletes spare rows whose favorited
 * flag is 1. Several write paths skip change notification, so cursors watching those URIs are not
 * refreshed by them.
 */
package com.calmemex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Content provider for the authority "com.calmemex.provider.GoRebate", serving its tables through
 * four open helpers. One helper owns store, rebate, retailer and the store/rebate and
 * category/rebate link tables. Another owns categories and the store/category link. Product has
 * its own helper, and myrebates and mycards share one.
 */
public class GoRebateProvider extends ContentProvider 
{
    // used for the UriMacher
    public static final int CATEGORY = 1;
    /**
     * Each code is what sUriMatcher returns for one path, and the _ID codes are the single-row
     * forms that end in a numeric id. The link paths, uniquestore and retailer have no item form.
     * UNIQUE_STORE is handled only by query and getType, so insert, update and delete reject it.
     */
    public static final int CATEGORY_ID = 2;
    public static final int STORE = 3;
    public static final int STORE_ID = 4;
    public static final int REBATE = 5;
    public static final int REBATE_ID = 6;
    public static final int PRODUCT = 7;
    public static final int PRODUCT_ID = 8;
    public static final int MY_REBATE = 9;
    public static final int MY_REBATE_ID = 10;
    public static final int X_STORE_REBATE = 11;
    public static final int MY_CARD = 12;
    public static final int MY_CARD_ID = 13;
    public static final int X_REBATE_STORE = 14;
    public static final int UNIQUE_STORE = 15;
    public static final int X_STORE_CATEGORY = 16;
    public static final int X_CATEGORY_REBATE = 17;
    public static final int RETAILER = 18;
    
        
    /**
     * Starting from NO_MATCH means any URI not registered below matches as -1. That value falls to
     * the default case of every switch, which throws.
     */
    private static final UriMatcher sUriMatcher =  new UriMatcher(UriMatcher.NO_MATCH);    
    /**
     * Every path sits under the one authority. A '#' segment matches digits only, so 'rebate/12'
     * gives REBATE_ID while 'rebate/abc' matches nothing and is rejected.
     */
    static 
    {
         // Category
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "category", CATEGORY);
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "category/#", CATEGORY_ID);
        
        // Store
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "store", STORE);    
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "store/#", STORE_ID);
        
        // Rebate
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "rebate", REBATE);        
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "rebate/#", REBATE_ID);
        
        // Multi-store rebate for multiple stores
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "xstorerebate", X_STORE_REBATE);
                
        // Inverse
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "xrebatestore", X_REBATE_STORE);
        
        // Store-category link
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "xstorecategory", X_STORE_CATEGORY);
        
        // Category-rebate link
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "xcategoryrebate", X_CATEGORY_REBATE);
        
        // One store per retailer
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "uniquestore", UNIQUE_STORE);
        
        // Product
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "product", PRODUCT);
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "product/#", PRODUCT_ID);
                        
        // myrebates
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "myrebates", MY_REBATE);
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "myrebates/#", MY_REBATE_ID);
        
         // mycards
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "mycards", MY_CARD);
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "mycards/#", MY_CARD_ID);
        
        // retailer
        sUriMatcher.addURI("com.calmemex.provider.GoRebate", "retailer", RETAILER);
               
    }    
    /**
     * Projection maps handed to SQLiteQueryBuilder. Keys are the column names callers may request,
     * and values are the SQL expressions placed in the SELECT. A null projection selects every
     * value in the map. They are filled once in the static block below and shared by all queries.
     */
    private static HashMap<String, String> mCategoryProjectionMap;
    private static HashMap<String, String> mStoreProjectionMap;
    private static HashMap<String, String> mRebateProjectionMap;
    private static HashMap<String, String> mProductProjectionMap;
    private static HashMap<String, String> mMyRebateProjectionMap;
    private static HashMap<String, String> mMyCardProjectionMap;
    private static HashMap<String, String> mRetailerProjectionMap;
   
    /**
     * One helper per database, all built in onCreate. Each request asks the matching helper for a
     * readable or writable database when it runs. mRebateHelper serves store, rebate, retailer and
     * the store-rebate and category-rebate links. mMyRebateHelper serves both myrebates and
     * mycards.
     */
    private CategoryOpenHelper mCategoryHelper;
    private RebateOpenHelper mRebateHelper;
    private ProductOpenHelper mProductHelper;
    private MyRebatesOpenHelper mMyRebateHelper;

    /**
     * Most entries map a name to the column of the same name.
     */
    static 
    {
        // Categoery Projection
        mCategoryProjectionMap = new HashMap<String, String>();
        mCategoryProjectionMap.put("_id", "_id");
        mCategoryProjectionMap.put("parent_id", "parent_id");
        mCategoryProjectionMap.put("name", "name");
        mCategoryProjectionMap.put("global", "global");
        
        // Store columns. Besides plain store queries, this map serves the reversed store-rebate
        // join and the one-store-per-retailer query, so those results carry the same column names.
        mStoreProjectionMap = new HashMap<String, String>();
        
        mStoreProjectionMap.put("_id", "_id");
        mStoreProjectionMap.put("name", "name");
        mStoreProjectionMap.put("address", "address");
        mStoreProjectionMap.put("categories", "categories");
        mStoreProjectionMap.put("city", "city");
        mStoreProjectionMap.put("count", "count");        
        mStoreProjectionMap.put("country", "country");        
        mStoreProjectionMap.put("distance", "distance");
        mStoreProjectionMap.put("dist_unit", "dist_unit");
        mStoreProjectionMap.put("banner_url", "banner_url");
        mStoreProjectionMap.put("logo_url", "logo_url");
        mStoreProjectionMap.put("maplogo_url", "maplogo_url");
        mStoreProjectionMap.put("lat", "lat");
        mStoreProjectionMap.put("lng", "lng");
        mStoreProjectionMap.put("phone", "phone");
        mStoreProjectionMap.put("state", "state");
        mStoreProjectionMap.put("type", "type");
        mStoreProjectionMap.put("zip", "zip");
        mStoreProjectionMap.put("favorited", "favorited");
        mStoreProjectionMap.put("retailer_id", "retailer_id");
        
        // The rebate map alone qualifies _id as rebate._id. This keeps _id bound to the rebate
        // table when a query joins rebate to a link table, as the xstorerebate and xcategoryrebate
        // queries do with this same map.
        mRebateProjectionMap = new HashMap<String, String>();
        
        mRebateProjectionMap.put("_id", "rebate._id");
        mRebateProjectionMap.put("name", "name");
        mRebateProjectionMap.put("date_end", "date_end");
        mRebateProjectionMap.put("date_start", "date_start");
        mRebateProjectionMap.put("details", "details");
        mRebateProjectionMap.put("date_postmark", "date_postmark");
        mRebateProjectionMap.put("reward1", "reward1");
        mRebateProjectionMap.put("reward2", "reward2");
        mRebateProjectionMap.put("reward_name", "reward_name");
        mRebateProjectionMap.put("std_text", "std_text");
        mRebateProjectionMap.put("product_list", "product_list");
        mRebateProjectionMap.put("logo_url", "logo_url");
        mRebateProjectionMap.put("type", "type");
        mRebateProjectionMap.put("favorite", "favorite");
        mRebateProjectionMap.put("category", "category");
        
        // Product columns. rebateId is exposed as stored, and no join on it is made in this
        // provider.
        mProductProjectionMap = new HashMap<String, String>();
        
        mProductProjectionMap.put("_id", "_id");
        mProductProjectionMap.put("name", "name");
        mProductProjectionMap.put("rebateId", "rebateId");
        mProductProjectionMap.put("logo_url", "logo_url");
                
        // My rebate Projection
        mMyRebateProjectionMap = new HashMap<String, String>();
        
        // Columns of myrebates rows. Apart from valid and last_modified, which InsertMyRebate
        // defaults, values come only from the caller.
        mMyRebateProjectionMap.put("_id", "_id");
        mMyRebateProjectionMap.put("promo_name", "promo_name");
        mMyRebateProjectionMap.put("promo_code", "promo_code");
        mMyRebateProjectionMap.put("tracking_number", "tracking_number");
        mMyRebateProjectionMap.put("subm_type", "subm_type");
        mMyRebateProjectionMap.put("subm_date", "subm_date");
        mMyRebateProjectionMap.put("subm_status", "subm_status");
        mMyRebateProjectionMap.put("invalid_reasons", "invalid_reasons");
        mMyRebateProjectionMap.put("valid", "valid");
        mMyRebateProjectionMap.put("name_first", "name_first");
        mMyRebateProjectionMap.put("name_last", "name_last");
        mMyRebateProjectionMap.put("add1", "add1");
        mMyRebateProjectionMap.put("add2", "add2");
        mMyRebateProjectionMap.put("city", "city");
        mMyRebateProjectionMap.put("state", "state");
        mMyRebateProjectionMap.put("zip", "zip");
        mMyRebateProjectionMap.put("country", "country");
        mMyRebateProjectionMap.put("phone", "phone");
        mMyRebateProjectionMap.put("reward_descr", "reward_descr");
        mMyRebateProjectionMap.put("reward_type", "reward_type");
                
        mMyRebateProjectionMap.put("check_num", "check_num");
        mMyRebateProjectionMap.put("check_amt", "check_amt");
        mMyRebateProjectionMap.put("check_date_issued", "check_date_issued");
        mMyRebateProjectionMap.put("check_date_cleared", "check_date_cleared");
        mMyRebateProjectionMap.put("check_date_returned", "check_date_returned");
        mMyRebateProjectionMap.put("check_date_stopped", "check_date_stopped");
        mMyRebateProjectionMap.put("last_modified", "last_modified");
        
        // My card Projection
        mMyCardProjectionMap = new HashMap<String, String>();
        
        // date_create is both the default sort key for mycards queries and a column InsertMyCard
        // fills with the insert time when it is missing.
        mMyCardProjectionMap.put("_id", "_id");
        mMyCardProjectionMap.put("balance", "balance");
        mMyCardProjectionMap.put("card_holder", "card_holder");
        mMyCardProjectionMap.put("date_create", "date_create");
        mMyCardProjectionMap.put("tracking_number", "tracking_number");
        mMyCardProjectionMap.put("last_modified", "last_modified");
        
        // Retailer Projection
        mRetailerProjectionMap = new HashMap<String, String>();
        
        // Retailer columns. type and name drive the default ordering of retailer queries.
        mRetailerProjectionMap.put("_id", "_id");
        mRetailerProjectionMap.put("name", "name");
        mRetailerProjectionMap.put("global", "global");
        mRetailerProjectionMap.put("type", "type");
        mRetailerProjectionMap.put("thumb_url", "thumb_url");
        mRetailerProjectionMap.put("rebate_count", "rebate_count");
        mRetailerProjectionMap.put("def_store_id", "def_store_id");
        mRetailerProjectionMap.put("last_modified", "last_modified");
    }
    /**
     * Deletes rows from the table the URI names and returns the row count from
     * SQLiteDatabase.delete. Item URIs reach the same table as their list form, with the id
     * already folded into the where clause. Store and rebate deletes add a guard that keeps rows
     * whose favorited flag is 1. Because NULL<>1 is not true in SQL, rows whose flag is NULL
     * survive as well. Only bulk store and both rebate cases skip notifyChange.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) 
    {
        int count = 0;
        boolean bNotify = true;
        SQLiteDatabase db = null;
        // An item URI ("category/42") deletes the row of its id only, within the caller's where.
        if (uri.getPathSegments().size() == 2)
        {
            where = DatabaseUtils.concatenateWhere(where, "_id=?");
            // concatenateWhere turns a where of 'city=?' into '(city=?) AND (_id=?)', or gives
            // just '_id=?' when the where is empty. The id string is appended last so it lines up
            // with the last placeholder. For example, deleting store/7 with args ['X'] runs with
            // args ['X', '7']. The check runs before matching, so only two-segment URIs get the
            // clause, and the link paths never do.
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] {uri.getLastPathSegment()});
        }
        switch (sUriMatcher.match(uri)) 
        {
            case CATEGORY:
            { 
                // Bulk category delete applies only the caller's where, so a null where removes
                // every row of categories.
                count = mCategoryHelper.getWritableDatabase().delete("categories", where, whereArgs);
                break;
            }
            case CATEGORY_ID:
            {            
                // Same call as the bulk case. The id restriction was added to where before the
                // switch.
                count = mCategoryHelper.getWritableDatabase().delete("categories", where, whereArgs);
                break;
            }
            case STORE:
            {
                db = mRebateHelper.getWritableDatabase();
                // With a null where the clause is just the favorited guard, so every store whose
                // flag is not 1 is removed. With 'city=?' it becomes the guard AND (city=?). The
                // caller's args are passed unchanged because the guard adds no placeholders.
                count = db.delete("store", 
                                   GoRebate.Stores.FAVORITED + "<>1" + 
                                   (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                   whereArgs);
                // Bulk store deletes send no notification, so cursors registered on the store URI
                // are not told about them.
                bNotify = false;
                break;
            }
            case STORE_ID:
            {
                db = mRebateHelper.getWritableDatabase();
                // Same favorited guard as the bulk case, on the row of the URI's id.
                count = db.delete("store", 
                                  GoRebate.Stores.FAVORITED + "<>1" + 
                                  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                  whereArgs);  
                // Unlike the bulk case, bNotify stays true here, so observers of this store's item
                // URI are notified.
                break;
            }
            case REBATE:
            {
                db = mRebateHelper.getWritableDatabase();
                // Rebates get the same favorited guard as stores, and the bulk form also skips
                // notification.
                count = db.delete("rebate", 
                                   GoRebate.Rebates.FAVORITED + "<>1" + 
                                   (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                   whereArgs);
                bNotify = false;
                break;
            }
            case REBATE_ID:
            {
                db = mRebateHelper.getWritableDatabase();
                // The id clause from before the switch sits inside the guard's parentheses. This
                // item case skips notification as well.
                count = db.delete("rebate",
                                   GoRebate.Rebates.FAVORITED + "<>1" + 
                                   (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                   whereArgs);    
                bNotify = false;
                break;
            }
            case PRODUCT:
            {            
                // Products have no favorited guard, so the caller's where alone decides what goes.
                count = mProductHelper.getWritableDatabase().delete("product", where, whereArgs);
                break;
            }
            case PRODUCT_ID:
            {
                // Same as the bulk product delete, with the id already in where.
                count = mProductHelper.getWritableDatabase().delete("product", where, whereArgs);
                break;
            }            
            case MY_REBATE:
            {
                // myrebates lives in the database that mMyRebateHelper owns, which also holds
                // mycards.
                count = mMyRebateHelper.getWritableDatabase().delete("myrebates", where, whereArgs);
                break;
            }
            case MY_REBATE_ID:
            {            
                // Same as the bulk myrebates delete, with the id already in where.
                count = mMyRebateHelper.getWritableDatabase().delete("myrebates", where, whereArgs);
                break;
            }            
            case X_STORE_REBATE:
            {
                // Link rows are removed by the caller's where alone, with no favorited guard, and
                // this case notifies.
                count = mRebateHelper.getWritableDatabase().delete("x_store_rebate", where, whereArgs);
                break;
            }
            case MY_CARD:
            {                
                // mycards shares mMyRebateHelper's database with myrebates.
                count = mMyRebateHelper.getWritableDatabase().delete("mycards", where, whereArgs);
                break;
            }
            case MY_CARD_ID:
            {
                // Same as the bulk mycards delete, with the id already in where.
                count = mMyRebateHelper.getWritableDatabase().delete("mycards", where, whereArgs);
                break;
            }
            case X_REBATE_STORE:
            {
                // The reversed link path deletes from the same x_store_rebate table, so link
                // deletes work through either URI.
                count = mRebateHelper.getWritableDatabase().delete("x_store_rebate", where, whereArgs);
                break;
            }
            case X_STORE_CATEGORY:
            {
                // x_store_category lives in the category helper's database, not in the rebate
                // database.
                count = mCategoryHelper.getWritableDatabase().delete("x_store_category", where, whereArgs);
                break;
            }
            case X_CATEGORY_REBATE:
            {
                // Category-rebate links are kept in the rebate database alongside the rebates they
                // point to.
                count = mRebateHelper.getWritableDatabase().delete("x_category_rebate", where, whereArgs);
                break;
            }
            case RETAILER:
            {
            	// Retailer deletes have no favorited guard and do notify.
            	count = mRebateHelper.getWritableDatabase().delete("retailer", where, whereArgs);
            	break;
            }
            default: 
            { 
                // uniquestore has no delete case, so it lands here along with unregistered URIs.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Sent on the request URI itself. For item URIs that is the single-row URI, not its list
        // form.
        if(bNotify)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Returns a vnd.android.cursor.dir type for list and link paths and a .item type for single-id
     * paths. Link paths report the type of the rows their queries return: xstorerebate and
     * xcategoryrebate give rebates, xrebatestore and uniquestore give stores, and xstorecategory
     * gives categories. retailer has only a dir type.
     */
    @Override
    public String getType(Uri uri) 
    {
        switch (sUriMatcher.match(uri)) 
        {
            case CATEGORY:
                return "vnd.android.cursor.dir/vnd.calmemex.category";
            case CATEGORY_ID:
                return "vnd.android.cursor.item/vnd.calmemex.category";
            case STORE:
                return "vnd.android.cursor.dir/vnd.calmemex.store";
            case STORE_ID:
                return "vnd.android.cursor.item/vnd.calmemex.store";
                
            case REBATE:
                return "vnd.android.cursor.dir/vnd.calmemex.rebate";
            case REBATE_ID:
                return "vnd.android.cursor.item/vnd.calmemex.rebate";
            case PRODUCT:
                return "vnd.android.cursor.dir/vnd.calmemex.product";
            case PRODUCT_ID:
                return "vnd.android.cursor.item/vnd.calmemex.product";
            case MY_REBATE:
                return "vnd.android.cursor.dir/vnd.calmemex.myrebate";
            case MY_REBATE_ID:
                return "vnd.android.cursor.item/vnd.calmemex.myrebate";
                            
            case X_STORE_REBATE:
                return "vnd.android.cursor.dir/vnd.calmemex.rebate";
                
            case MY_CARD:
            	return "vnd.android.cursor.dir/vnd.calmemex.mycard";
            	
            case MY_CARD_ID:
            	return "vnd.android.cursor.item/vnd.calmemex.mycard";
                
            case X_REBATE_STORE:
                return "vnd.android.cursor.dir/vnd.calmemex.store";
                
            case UNIQUE_STORE:
                return "vnd.android.cursor.dir/vnd.calmemex.store";
                
            case X_STORE_CATEGORY:
                return "vnd.android.cursor.dir/vnd.calmemex.category";
                
            case X_CATEGORY_REBATE:
                return "vnd.android.cursor.dir/vnd.calmemex.rebate";
                
            case RETAILER:
            	return "vnd.android.cursor.dir/vnd.calmemex.retailer";
                
            default: 
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    } 
    
    /**
     * Dispatches to a per-table helper that fills default columns, inserts, and returns the new
     * row's URI. Item URIs and uniquestore are rejected with SQLException rather than
     * IllegalArgumentException. insert sends no notification itself. Only the category, myrebates
     * and mycards helpers notify.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) 
    {
        ContentValues values;

        // The helpers add defaults to a copy, so the caller's ContentValues is left unchanged. A
        // null argument becomes an empty set, which the helpers then fill.
        if (initialValues != null) 
            values = new ContentValues(initialValues);
        else 
            values = new ContentValues();    
        
        Uri rowUri = null;
        switch(sUriMatcher.match(uri))
        {
            case CATEGORY:
            {
                rowUri = InsertCategory(values);
                break;
            }
            case STORE:
            {
                rowUri = InsertStore(values);
                break;
            }
            case REBATE:
            {
                rowUri = InsertRebate(values);
                break;
            }
            case PRODUCT:
            {
                rowUri = InsertProduct(values);
                break;
            }
            case MY_REBATE:
            {
                rowUri = InsertMyRebate(values);
                break;
            }
            case MY_CARD:
            {
                rowUri = InsertMyCard(values);
                break;
            }
            case X_STORE_REBATE:
            {
                // Both link directions go to one helper that writes x_store_rebate.
                rowUri = InsertXStoreRebate(values);
                break;
            }
            case X_REBATE_STORE:
            {
                // The reversed path inserts the same kind of link row, so callers may use either
                // URI.
                rowUri = InsertXStoreRebate(values);
                break;
            }
            case X_STORE_CATEGORY:
            {
                rowUri = InsertXStoreCategory(values);
                break;
            }
            case X_CATEGORY_REBATE:
            {
                rowUri = InsertXCategoryRebate(values);
                break;
            }
            case RETAILER:
            {
            	rowUri = InsertRetailer(values);
            	break;
            }
            default:
            {
                throw new SQLException("Failed to insert row into " + uri + 
                                        " because the Uri is unknown");
            }
        }
        
        return rowUri;
    }
    
    /**
     * Builds the four helpers from the provider's context and returns true to report that the
     * provider loaded. Every other method reads these fields. The framework runs onCreate before
     * it dispatches any request to the provider.
     */
    @Override
    public boolean onCreate() 
    {
        Context context = getContext();
        
        mCategoryHelper = new CategoryOpenHelper(context);
        mRebateHelper = new RebateOpenHelper(context);          
        mProductHelper = new ProductOpenHelper(context);
        mMyRebateHelper = new MyRebatesOpenHelper(context);        
        
        
        return true;
    }

    /**
     * Configures one SQLiteQueryBuilder per URI. The switch picks the table or join, the
     * projection map and the helper, and it fills a default sort only when the caller gave none.
     * Item URIs share the case of their list form, because the id has already been added to the
     * selection. The cursor is registered for change notifications on the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, 
                        String[] selectionArgs, String sortOrder) 
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        // Stays null except for uniquestore, which groups by retailer.
        String groupBy = null;
        
        SQLiteDatabase db = null;

        // An item URI ("category/42") reads the row of its id, within the caller's selection.
        if (uri.getPathSegments().size() == 2)
        {
            // Same id folding as in delete. A selection of 'name=?' with args ['A'] on category/3
            // becomes '(name=?) AND (_id=?)' with args ['A', '3'].
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
        }
        switch (sUriMatcher.match(uri)) 
        {
            case CATEGORY_ID:
            case CATEGORY:            
            {
                qb.setTables("categories");
                // UPPER(name) makes the default order ignore case. 'apple' then sorts before
                // 'Banana', whereas a plain byte order would put 'B' (66) ahead of 'a' (97).
                qb.setProjectionMap(mCategoryProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "UPPER(name) ASC";
                db = mCategoryHelper.getReadableDatabase();
                
                break;
            }            
            case STORE_ID:
            case STORE: 
            {
                qb.setTables("store");
                // The default casts sort_dist to REAL so distances order numerically. If the
                // column holds text, '10' would come before '9' as strings, but as numbers 9 comes
                // first.
                qb.setProjectionMap(mStoreProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "CAST(sort_dist AS REAL) ASC";
                db = mRebateHelper.getReadableDatabase();
                break;
            }
            case REBATE_ID:
            case REBATE: 
            {
                qb.setTables("rebate");
                // Rebates reuse the case-insensitive name ordering used for categories.
                qb.setProjectionMap(mRebateProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "UPPER(name) ASC";
                
                db = mRebateHelper.getReadableDatabase();
                break;
            }
            case PRODUCT_ID:
            case PRODUCT: 
            {
                qb.setTables("product");
                // Products also sort by name without regard to case unless the caller says
                // otherwise.
                qb.setProjectionMap(mProductProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "UPPER(name) ASC";
                
                db = mProductHelper.getReadableDatabase();
                break;
            }
            case MY_REBATE_ID:
            case MY_REBATE:
            {
                qb.setTables("myrebates");
                // Submissions list oldest submission date first by default.
                qb.setProjectionMap(mMyRebateProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "subm_date ASC";
                
                db = mMyRebateHelper.getReadableDatabase();
                break;
            }
            case MY_CARD_ID:
            case MY_CARD:
            {
                qb.setTables("mycards");
                // Cards list in creation order by default, using the date_create that InsertMyCard
                // fills.
                qb.setProjectionMap(mMyCardProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "date_create ASC";
                
                db = mMyRebateHelper.getReadableDatabase();
                break;
            }
            
            case X_STORE_REBATE:
            {
                // Joins each link row to its rebate on x_rebate_id, so a selection such as
                // store_id=? lists the rebates of one store. Results use the rebate projection
                // map, with _id taken from the rebate table. No default sort is set, so order is
                // left to SQLite.
                qb.setTables(RebateOpenHelper.X_STORE_REBATE_TABLE_NAME + " JOIN " + RebateOpenHelper.REBATE_TABLE_NAME +
                                     " ON " + RebateOpenHelper.X_STORE_REBATE_TABLE_NAME + ".x_rebate_id = " +
                                     RebateOpenHelper.REBATE_TABLE_NAME + "." + GoRebate.Rebates._ID);
                qb.setProjectionMap(mRebateProjectionMap);
                
                db = mRebateHelper.getReadableDatabase();
                break;
            }
            case X_REBATE_STORE:
            {
                // Joins link rows to stores on store_id, so a selection on x_rebate_id lists the
                // stores that carry one rebate. Results use the store columns.
                qb.setTables(RebateOpenHelper.X_STORE_REBATE_TABLE_NAME + " JOIN " + RebateOpenHelper.STORE_TABLE_NAME +
                                     " ON " + RebateOpenHelper.X_STORE_REBATE_TABLE_NAME + ".store_id = " +
                                     RebateOpenHelper.STORE_TABLE_NAME + "." + GoRebate.Stores._ID);
                qb.setProjectionMap(mStoreProjectionMap);
                
                db = mRebateHelper.getReadableDatabase();
                break;
            }
            case UNIQUE_STORE: 
            {
                qb.setTables("store");
                // GROUP BY retailer_id collapses the stores to one row per retailer, and the
                // default sort then orders those rows by name. The other columns come from
                // whichever store of each group SQLite picks.
                qb.setProjectionMap(mStoreProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "name";
                
                groupBy = "retailer_id";
                db = mRebateHelper.getReadableDatabase();
                break;
            }
            case X_STORE_CATEGORY:
            {
                // Joins store-category links to categories on category_id, so a selection on the
                // link's store column yields that store's categories.
                qb.setTables(CategoryOpenHelper.X_STORE_CATEGORY_TABLE + " JOIN " + CategoryOpenHelper.CATEGORY_TABLE +
                                     " ON " + CategoryOpenHelper.X_STORE_CATEGORY_TABLE + ".category_id = " +
                                      CategoryOpenHelper.CATEGORY_TABLE + "." + GoRebate.Categories._ID);
                qb.setProjectionMap(mCategoryProjectionMap);
                
                db = mCategoryHelper.getReadableDatabase();
                break;
            }
            case X_CATEGORY_REBATE:
            {
                // The link table's column named by the rebates _ID constant holds a rebate id and
                // is matched to rebate._id. InsertXCategoryRebate reads its returned rebate id
                // from that same _id value.
                qb.setTables(RebateOpenHelper.X_CATEGORY_REBATE_TABLE_NAME + " JOIN " + RebateOpenHelper.REBATE_TABLE_NAME +
                                     " ON " + RebateOpenHelper.X_CATEGORY_REBATE_TABLE_NAME + "." + GoRebate.Rebates._ID + " = " +
                                     RebateOpenHelper.REBATE_TABLE_NAME + "." + GoRebate.Rebates._ID);
                qb.setProjectionMap(mRebateProjectionMap);
                
                db = mRebateHelper.getReadableDatabase();
                break;
            }

            case RETAILER: 
            {
                qb.setTables("retailer");
                // Retailers sort by type first and then by name ignoring case, for example all
                // rows of type 0 before type 1.
                qb.setProjectionMap(mRetailerProjectionMap);
                /* If no sort order is specified use the default */
                if (TextUtils.isEmpty(sortOrder)) 
                    sortOrder = "type ASC, UPPER(name) ASC";
                
                db = mRebateHelper.getReadableDatabase();
                break;
            }

            default: 
            {
                // Every registered code has a case above, so only unregistered URIs reach this
                // default.
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        
        Cursor c = null;
        
        // Every case that does not throw assigns db, so the query always runs by this point.
        if(db != null)
            c = qb.query(db, projection, selection, 
                         selectionArgs, groupBy, null, sortOrder);
        
        // Tying the cursor to the request URI lets a notifyChange on that URI prompt observers to
        // re-query. Writes that skip notification leave such cursors unaware.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
    }
    
    // Update
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) 
    {
        // Updates rows and returns the count from SQLiteDatabase.update. Unlike delete and query,
        // item URIs build their id clause here by putting the path segment straight into the SQL
        // text, and list cases pass the caller's where unchanged. The bulk store and rebate cases,
        // the rebate item case, all link tables and retailer skip notifyChange.
        int count = 0;
        boolean bNotify = true;
        SQLiteDatabase db = null;
        switch (sUriMatcher.match(uri)) 
        {
            case CATEGORY:        
            {
                // A null where updates every category row.
                count = mCategoryHelper.getWritableDatabase().update("categories", values, where, whereArgs);
                break;
                }
            case CATEGORY_ID:
            {
                db = mCategoryHelper.getWritableDatabase();
                // Segment 1 is the id the matcher required to be digits, for example '42' from
                // category/42. The clause becomes the id column equal to 42, ANDed with the
                // caller's where in parentheses when one is given.
                String Id = uri.getPathSegments().get(1);
                count = db.update("categories", values, GoRebate.Categories._ID + '=' + Id + 
                                  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                  whereArgs);
                break;
            }
            case STORE: 
            {
                // The bulk store update has no favorited guard, so favorited stores change too,
                // and it sends no notification.
                count = mRebateHelper.getWritableDatabase().update("store", values, where, whereArgs);
                bNotify = false;
                break;
            }
            case STORE_ID:
            {
                db = mRebateHelper.getWritableDatabase();
                String Id = uri.getPathSegments().get(1);
                // Item store updates also require the favorited flag not to be 1, so a favorited
                // store keeps its values and the count is 0. With where 'city=?' on store/7 the
                // clause reads: id clause for 7, AND the flag guard, AND (city=?).
                count = db.update("store", values, GoRebate.Stores._ID + '=' + Id + " AND (" + 
                                  GoRebate.Stores.FAVORITED + "<>1)" + 
                                  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                  whereArgs);   
               
                break;
            }
            case REBATE: 
            {
                count = mRebateHelper.getWritableDatabase().update("rebate", values, where, whereArgs);
                bNotify = false;
                break;
            }
            case REBATE_ID:
            {
                db = mRebateHelper.getWritableDatabase();
                String Id = uri.getPathSegments().get(1);
                // Rebate item updates carry no favorited guard, unlike rebate deletes, and send no
                // notification.
                count = db.update("rebate", values, GoRebate.Rebates._ID + '=' + Id + 
                                  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                  whereArgs); 
                bNotify = false;
                break;
            }
            case PRODUCT: 
            {
                count = mProductHelper.getWritableDatabase().update("product", values, where, whereArgs);
                break;
            }
            case PRODUCT_ID:
            {
                db = mProductHelper.getWritableDatabase();
                String Id = uri.getPathSegments().get(1);
                // Same id clause pattern as categories, applied to the product database.
                count = db.update("product", values, GoRebate.Products._ID + '=' + Id + 
                                  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                  whereArgs);
                break;
            }
            case MY_REBATE: 
            {
                count = mMyRebateHelper.getWritableDatabase().update("myrebates", values, where, whereArgs);
                break;
            }
            case MY_REBATE_ID:
            {
                db = mMyRebateHelper.getWritableDatabase();
                String Id = uri.getPathSegments().get(1);
                // myrebates item updates notify on the item URI after the count is taken.
                count = db.update("myrebates", values, GoRebate.MyRebates._ID + '=' + Id + 
                                  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                  whereArgs);    
                break;
            }
            case X_STORE_REBATE:
            {
                // The x_store_rebate link rows change under the caller's where alone, without
                // notification.
                count = mRebateHelper.getWritableDatabase().update("x_store_rebate", values, where, whereArgs);
                bNotify = false;
                break;
            }
            case MY_CARD: 
            {
                count = mMyRebateHelper.getWritableDatabase().update("mycards", values, where, whereArgs);
                break;
            }
            case MY_CARD_ID:
            {
                db = mMyRebateHelper.getWritableDatabase();
                String Id = uri.getPathSegments().get(1);
                // mycards item updates notify, like myrebates, since both keep bNotify true.
                count = db.update("mycards", values, GoRebate.MyCards._ID + '=' + Id + 
                                  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                  whereArgs);    
                break;
            }
            case X_REBATE_STORE:
            {
                // Same table as xstorerebate, so link updates behave identically through either
                // path.
                count = mRebateHelper.getWritableDatabase().update("x_store_rebate", values, where, whereArgs);
                bNotify = false;
                break;
            }
            case X_STORE_CATEGORY:
            {
                // Category links are updated in the category helper's database, and no
                // notification is sent.
                count = mCategoryHelper.getWritableDatabase().update("x_store_category", values, where, whereArgs);
                bNotify = false;
                break;
            }
            case X_CATEGORY_REBATE:
            {
                // Category-rebate links change in the rebate database, and no notification is
                // sent.
                count = mRebateHelper.getWritableDatabase().update("x_category_rebate", values, where, whereArgs);
                bNotify = false;
                break;
            }
            case RETAILER: 
            {
            	// Retailer updates skip notification like the other rebate-database bulk cases.
            	count = mRebateHelper.getWritableDatabase().update("retailer", values, where, whereArgs);
            	bNotify = false;
            	break;
            }
            default: 
            {
                // uniquestore has no update case, so it is rejected here along with unregistered
                // URIs.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        if(bNotify)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
    
    
    /**
     * Fills missing columns, then inserts into categories. A missing name becomes a placeholder,
     * _id becomes 1, parent_id and global become 0, and last_modified becomes the current time in
     * epoch milliseconds. SQLiteDatabase.insert returns -1 on error, which fails the rowId > 0
     * test and ends in SQLException. Unlike the store, rebate and product inserts, this one
     * notifies observers of the new row.
     */
    private Uri InsertCategory(ContentValues values)
    {
        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        if (values.containsKey("name") == false) 
            values.put("name", "Unknown Category");
        
        if (values.containsKey("_id") == false) 
            values.put("_id", 1);
        
        if (values.containsKey("parent_id") == false) 
            values.put("parent_id", 0);
        
        if (values.containsKey("global") == false) 
            values.put("global", 0);
        
        if (values.containsKey("last_modified") == false) 
             values.put("last_modified", now);
        
        SQLiteDatabase db = mCategoryHelper.getWritableDatabase();
    
        // The second argument names the column SQLite may set to NULL if values were empty. By
        // this point name is always present.
        long rowId = db.insert("categories", "name", values);
        if (rowId > 0) 
        {
            // The row URI appends the returned rowid to the category content URI, and that URI is
            // also the one notified.
            Uri rowUri = ContentUris.withAppendedId(GoRebate.Categories.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }    

        throw new SQLException("Failed to insert categories");
    }
    
    /**
     * Fills name, last_modified and favorited when missing, then inserts into store without
     * notifying. Defaulting favorited to 0 matters because 0<>1 holds, so new stores stay
     * removable by the guarded deletes and changeable by the guarded item update.
     */
    private Uri InsertStore(ContentValues values)
    {
        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        if (values.containsKey("name") == false) 
            values.put("name", "Unknown Store");
        
        if (values.containsKey("last_modified") == false) 
             values.put("last_modified", now);
        
        if (values.containsKey("favorited") == false) 
            values.put("favorited", 0);
        
        SQLiteDatabase db = mRebateHelper.getWritableDatabase();
    
        long rowId = db.insert("store", "name", values);
        if (rowId > 0) 
        {
            Uri rowUri = ContentUris.withAppendedId(GoRebate.Stores.CONTENT_URI, rowId);
            return rowUri;
        }    

        throw new SQLException("Failed to insert stores");
    }

    /**
     * Fills name and last_modified when missing, then inserts into retailer and returns the new
     * row's URI without notifying. An insert error, reported as -1 by SQLiteDatabase.insert,
     * becomes SQLException.
     */
    private Uri InsertRetailer(ContentValues values)
    {
        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        if (values.containsKey("name") == false) 
            values.put("name", "Unknown Retailer");
        
        if (values.containsKey("last_modified") == false) 
            values.put("last_modified", now);
        
        SQLiteDatabase db = mRebateHelper.getWritableDatabase();
    
        long rowId = db.insert("retailer", "name", values);
        if (rowId > 0) 
        {
            Uri rowUri = ContentUris.withAppendedId(GoRebate.Retailers.CONTENT_URI, rowId);
            return rowUri;
        }    

        throw new SQLException("Failed to insert retailer");
    }
        /**
         * Fills name, last_modified, favorite and category when missing, then inserts into rebate
         * without notifying. The returned URI appends the new rowid to the rebate content URI.
         */
        private Uri InsertRebate(ContentValues values)
        {
            Long now = Long.valueOf(System.currentTimeMillis());

            // Make sure that the fields are all set
            if (values.containsKey("name") == false) 
                values.put("name", "Unknown Rebate");
            
            if (values.containsKey("last_modified") == false) 
                 values.put("last_modified", now);
            
            if (values.containsKey("favorite") == false) 
                values.put("favorite", 0);
            
            if (values.containsKey("category") == false) 
                values.put("category", 0);           
            
            SQLiteDatabase db = mRebateHelper.getWritableDatabase();
        
            long rowId = db.insert("rebate", "name", values);
            if (rowId > 0) 
            {
                Uri rowUri = ContentUris.withAppendedId(GoRebate.Rebates.CONTENT_URI, rowId);
                return rowUri;
            }    

            throw new SQLException("Failed to insert stores");
        }
        
        /**
         * Writes a store-rebate link row and returns a rebate URI built from x_rebate_id rather
         * than from the link's rowid. values must carry store_id and x_rebate_id, because each
         * Long from getAsLong is unboxed into a long once the insert succeeds.
         */
        private Uri InsertXStoreRebate(ContentValues values) 
        {
            Long now = Long.valueOf(System.currentTimeMillis());
            
            // Make sure that the fields are all set
            if (values.containsKey("last_modified") == false) 
                values.put("last_modified", now);
            
            SQLiteDatabase db = mRebateHelper.getWritableDatabase();
        
            // store_id serves as the column SQLite may set to NULL when values would otherwise be
            // empty. last_modified is always set, so that case does not arise here.
            long rowId = db.insert("x_store_rebate", "store_id", values);
            if (rowId > 0) 
            {
                long storeID = values.getAsLong("store_id");
                long rebateID = values.getAsLong("x_rebate_id");                
                
                Uri rowUri = ContentUris.withAppendedId(GoRebate.Stores.CONTENT_URI, storeID);
                
                rowUri = ContentUris.withAppendedId(GoRebate.Rebates.CONTENT_URI, rebateID);
                
                return rowUri;
            }    

            throw new SQLException("Failed to insert store-rebate link.");
        }
        
        
        /**
         * Writes a category-rebate link row. The _id in values is the rebate id, matching the join
         * in query, and the returned URI points at that rebate. values must contain _id, since the
         * Long is unboxed.
         */
        private Uri InsertXCategoryRebate(ContentValues values) 
        {
            Long now = Long.valueOf(System.currentTimeMillis());
            
            // Make sure that the fields are all set
            if (values.containsKey("last_modified") == false) 
                values.put("last_modified", now);
            
            SQLiteDatabase db = mRebateHelper.getWritableDatabase();
        
            // category is named as the column SQLite may set to NULL when values are empty.
            long rowId = db.insert("x_category_rebate", "category", values);
            if (rowId > 0) 
            {
                long rebateID = values.getAsLong("_id");         
                
                Uri rowUri = ContentUris.withAppendedId(GoRebate.Rebates.CONTENT_URI, rebateID);
                
                return rowUri;
            }    

            throw new SQLException("Failed to insert store-rebate link.");
        }
                
        
        /**
         * Writes a store-category link into the category helper's database and returns the URI of
         * the linked category, taken from category_id. That key must be present, since the Long is
         * unboxed.
         */
        private Uri InsertXStoreCategory(ContentValues values) 
        {
            Long now = Long.valueOf(System.currentTimeMillis());
            
            // Make sure that the fields are all set
            if (values.containsKey("last_modified") == false) 
                values.put("last_modified", now);
            
            SQLiteDatabase db = mCategoryHelper.getWritableDatabase();
        
            long rowId = db.insert("x_store_category", "category_id", values);
            if (rowId > 0) 
            {
                long categoryID = values.getAsLong("category_id");         
                
                Uri rowUri = ContentUris.withAppendedId(GoRebate.Categories.CONTENT_URI, categoryID);
                
                return rowUri;
            }    

            throw new SQLException("Failed to insert store-category link.");
        }
        

        /**
         * Fills name and last_modified when missing, then inserts into the product database
         * without notifying.
         */
        private Uri InsertProduct(ContentValues values)
        {
            Long now = Long.valueOf(System.currentTimeMillis());

            // Make sure that the fields are all set
            if (values.containsKey("name") == false) 
                values.put("name", "Unknown Product");
            
            if (values.containsKey("last_modified") == false) 
                 values.put("last_modified", now);
        
            SQLiteDatabase db = mProductHelper.getWritableDatabase();
        
            long rowId = db.insert("product", "name", values);
            if (rowId > 0) 
            {
                Uri rowUri = ContentUris.withAppendedId(GoRebate.Products.CONTENT_URI, rowId);
                return rowUri;
            }    

            throw new SQLException("Failed to insert products");
        }

        
        /**
         * Defaults valid to the text 'FALSE' and last_modified to now, inserts into myrebates, and
         * notifies observers of the new row. promo_name is the column SQLite may set to NULL when
         * values are empty.
         */
        private Uri InsertMyRebate(ContentValues values)
        {
            Long now = Long.valueOf(System.currentTimeMillis());

            // Make sure that the fields are all set
            if (values.containsKey("valid") == false) 
                values.put("valid", "FALSE");
           
            if (values.containsKey("last_modified") == false) 
                 values.put("last_modified", now);
        
                   
            SQLiteDatabase db = mMyRebateHelper.getWritableDatabase();
        
            long rowId = db.insert("myrebates", "promo_name", values);
            if (rowId > 0) 
            {
                Uri rowUri = ContentUris.withAppendedId(GoRebate.MyRebates.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(rowUri, null);
                return rowUri;
            }    
            
            throw new SQLException("Failed to insert my rebate");
        }
        
        /**
         * Inserts into mycards and notifies on the new row. When both dates are missing they
         * receive the same value, because one timestamp taken at the start fills both. For
         * example, date_create and last_modified would be the identical millisecond count.
         */
        private Uri InsertMyCard(ContentValues values)
        {
        	Long now = Long.valueOf(System.currentTimeMillis());

        	// Make sure that the fields are all set
        	if (values.containsKey("date_create") == false) 
        		values.put("date_create", now);
        	
        	if (values.containsKey("last_modified") == false) 
        		values.put("last_modified", now);
        	
        	
        	SQLiteDatabase db = mMyRebateHelper.getWritableDatabase();
        	
        	// card_holder is named as the column SQLite may set to NULL when values are empty. The
        	// two dates make that case unreachable here.
        	long rowId = db.insert("mycards", "card_holder", values);
        	if (rowId > 0) 
            {
        		Uri rowUri = ContentUris.withAppendedId(GoRebate.MyCards.CONTENT_URI, rowId);
        		getContext().getContentResolver().notifyChange(rowUri, null);
        		return rowUri;
        	}    

        	throw new SQLException("Failed to insert my card");
        }        
}
