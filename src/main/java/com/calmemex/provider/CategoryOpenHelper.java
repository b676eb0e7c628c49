/*
 * Creates and versions the SQLite file that holds categories and their links to stores. Android's
 * SQLiteOpenHelper calls onCreate the first time the file is opened, and calls onUpgrade when the
 * stored version is older than DATABASE_VERSION. The upgrade here drops both tables and rebuilds
 * them empty.
 */
package com.calmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CategoryOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "category.db";
    /**
     * Raising this number makes the next open run onUpgrade, which discards every category row and
     * store link.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String CATEGORY_TABLE = "categories";
    private static final String TABLE_CREATE =
                "CREATE TABLE " + CATEGORY_TABLE + " (" +
                "_id INT," +
                "name TEXT," +
                "parent_id INT," +
                "global INT," +
                "last_modified DATE" +
                ");";

    public static final String X_STORE_CATEGORY_TABLE = "x_store_category";
    private static final String X_STORE_CATEGORY_TABLE_CREATE =
            "CREATE TABLE " + X_STORE_CATEGORY_TABLE + " (" +
            "category_id INT," +
            "store_id INT," +
            "last_modified DATE" +
            ");";

    private static final String LOG_TAG = "CategoryOpenHelper";

    public CategoryOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(TABLE_CREATE);
        db.execSQL(X_STORE_CATEGORY_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // IF EXISTS keeps the upgrade from failing when a table was never created. onCreate then
        // runs with both names free.
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + X_STORE_CATEGORY_TABLE);
        onCreate(db);
    }

}
