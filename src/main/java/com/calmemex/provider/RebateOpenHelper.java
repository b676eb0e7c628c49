/*
 * Creates and versions rebate.db, which holds five tables: rebates, stores, retailers, and the
 * rebate–store and rebate–category link tables. Android calls onCreate on first open and onUpgrade
 * when the stored version is older than DATABASE_VERSION. The upgrade drops all five tables and
 * recreates them empty, so every version bump discards all cached rebate data.
 */
package com.calmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RebateOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "rebate.db";
    /**
     * Any increase from the stored value runs onUpgrade and empties all five tables.
     */
    private static final int DATABASE_VERSION = 10;

    public static final String REBATE_TABLE_NAME = "rebate";

    /**
     * _id is a plain INT, not a primary key, so SQLite does not enforce uniqueness, and duplicates
     * are possible if the same rebate is inserted twice.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + REBATE_TABLE_NAME + " (" +
                "_id INT," +
                "name TEXT," +
                "date_end DATE," +
                "date_start DATE," +
                "details TEXT," +
                "logo_url TEXT," +
                "date_postmark DATE," +
                "reward1 TEXT," +
                "reward2 TEXT," +
                "reward_name TEXT," +
                "std_text TEXT," +
                "type INT," +
                "product_list TEXT," +
                "category INT," +
                "favorite INT," +
                "last_modified DATE" +
                ");";

    public static final String STORE_TABLE_NAME = "store";
    public static final String RETAILER_TABLE_NAME = "retailer";

    /**
     * Declaring _id as INTEGER without PRIMARY KEY keeps it an ordinary column rather than the
     * rowid.
     */
    private static final String STORE_TABLE_CREATE = "CREATE TABLE " + STORE_TABLE_NAME + " (" +
                    "_id INTEGER," +
                    "retailer_id INT," +
                    "name TEXT," +
                    "address TEXT," +
                    "categories TEXT," +
                    "city TEXT," +
                    "count INT," +
                    "country TEXT," +
                    "distance TEXT," +
                    "dist_unit TEXT," +
                    "sort_dist TEXT," +
                    "banner_url TEXT," +
                    "logo_url TEXT," +
                    "maplogo_url TEXT," +
                    "lat TEXT," +
                    "lng TEXT," +
                    "phone TEXT," +
                    "state TEXT," +
                    "type TEXT," +
                    "zip TEXT," +
                    "favorited INT," +
                    "last_modified DATE" +
                    ");";

    public static final String X_STORE_REBATE_TABLE_NAME = "x_store_rebate";
    /**
     * Each row pairs a rebate id (x_rebate_id) with a store id. No key or uniqueness constraint is
     * declared, so a pair can appear more than once.
     */
    private static final String X_STORE_REBATE_TABLE_CREATE = "CREATE TABLE " + X_STORE_REBATE_TABLE_NAME + " (" +
                    "x_rebate_id INT," +
                    "store_id INT," +
                    "last_modified DATE" +
                    ");";

    public static final String X_CATEGORY_REBATE_TABLE_NAME = "x_category_rebate";

    /**
     * Each row pairs a rebate _id with a category id. As in the store link table, no constraint
     * prevents repeated pairs.
     */
    private static final String X_CATEGORY_REBATE_TABLE_CREATE = "CREATE TABLE " + X_CATEGORY_REBATE_TABLE_NAME + " (" +
                    "_id INT," +
                    "category INT," +
                    "last_modified DATE" +
                    ");";

    /**
     * type, rebate_count and def_store_id are INTEGER, so comparisons on them are numeric.
     */
    private static final String RETAILER_TABLE_CREATE = "CREATE TABLE " + RETAILER_TABLE_NAME+ " (" +
                    "_id INTEGER," +
                    "name TEXT," +
                    "global INTEGER," +
                    "type INTEGER," +
                    "thumb_url TEXT," +
                    "rebate_count INTEGER," +
                    "def_store_id INTEGER," +
                    "last_modified DATE" +
                    ");";

    private static final String LOG_TAG = "RebateOpenHelper";

    public RebateOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // No table declares a foreign key, so these five statements can run in any order.
        db.execSQL(TABLE_CREATE);
        db.execSQL(STORE_TABLE_CREATE);
        db.execSQL(X_STORE_REBATE_TABLE_CREATE);
        db.execSQL(X_CATEGORY_REBATE_TABLE_CREATE);
        db.execSQL(RETAILER_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // IF EXISTS lets this run even if an earlier version never created one of these tables.
        // Every table that onCreate makes must also be dropped here, or onCreate would fail on the
        // leftover table.
        db.execSQL("DROP TABLE IF EXISTS " + REBATE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + STORE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + X_STORE_REBATE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + X_CATEGORY_REBATE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RETAILER_TABLE_NAME);
        onCreate(db);
    }
}
