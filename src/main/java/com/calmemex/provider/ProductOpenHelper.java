/*
 * Creates the product table the first time the database is opened. When DATABASE_VERSION differs
 * from the stored version, the table is dropped and built again empty.
 */
package com.calmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens product.db, which holds the product table: one row per product of a rebate.
 */
public class ProductOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "product.db";
    /**
     * Raising this number makes onUpgrade drop the table, so products must be fetched again.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String PRODUCT_TABLE_NAME = "product";
    /**
     * AUTOINCREMENT keeps each _id unique for good, so an id is never handed out a second time
     * after its row is deleted.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + PRODUCT_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "rebateId INT," +
                "logo_url TEXT," +
                "last_modified DATE" +
                ");";

    private static final String LOG_TAG = "ProductOpenHelper";

    public ProductOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // IF EXISTS lets the upgrade work even when the table is already gone.
        db.execSQL("DROP TABLE IF EXISTS " + PRODUCT_TABLE_NAME);
        // Reusing onCreate keeps the rebuilt table identical to a fresh install.
        onCreate(db);
    }

}
