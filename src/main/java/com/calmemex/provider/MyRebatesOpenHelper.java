/*
 * Creates and versions myrebates.db, which holds the myrebates and mycards tables. Each table has
 * an autoincrementing _id. Android calls onCreate on first open and onUpgrade when the stored
 * version is older. The upgrade drops both tables and recreates them empty.
 */
package com.calmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyRebatesOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "myrebates.db";
    /**
     * Raising this number wipes every saved rebate submission and card on the next open.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String TABLE_NAME = "myrebates";
    public static final String CARD_TABLE_NAME = "mycards";

    private static final String LOG_TAG = "MyRebatesOpenHelper";

    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "promo_code TEXT," +
                    "promo_name TEXT," +
                    "tracking_number TEXT," +
                    "subm_type TEXT," +
                    "subm_date TEXT," +
                    "subm_status TEXT," +
                    "invalid_reasons TEXT," +
                    "valid TEXT," +
                    "name_first TEXT," +
                    "name_last TEXT," +
                    "add1 TEXT," +
                    "add2 TEXT," +
                    "city TEXT," +
                    "state TEXT," +
                    "zip TEXT," +
                    "country TEXT," +
                    "phone TEXT," +
                    "reward_type TEXT," +
                    "reward_descr TEXT," +
                    "check_num TEXT," +
                    "check_amt TEXT," +
                    "check_date_issued TEXT," +
                    "check_date_cleared TEXT," +
                    "check_date_returned TEXT," +
                    "check_date_stopped TEXT," +
                    "last_modified DATE" +
                    ");";

    private static final String CARD_TABLE_CREATE =
            "CREATE TABLE " + CARD_TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "card_holder TEXT," +
                    "tracking_number TEXT," +
                    "balance TEXT," +
                    "date_create DATE," +
                    "last_modified DATE" +
                    ");";

    public MyRebatesOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets the caller pick the file name, cursor factory and version. Opening an existing file
     * with a higher version than it holds triggers the destructive onUpgrade below.
     */
    public MyRebatesOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The two CREATE statements are independent, so their order does not matter.
        db.execSQL(TABLE_CREATE);
        db.execSQL(CARD_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Both tables are dropped before onCreate runs, so the CREATE statements do not hit an
        // existing table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CARD_TABLE_NAME);
        onCreate(db);
    }
}
