/*
 * Opens the cross_promotions database, creating its single table the first time it is used.
 */
package com.syvano.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CrossPromotionDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cross_promotions";
    private static final int DATABASE_VERSION = 1;
    /**
     * _id is an autoincrementing primary key; target_package and utc_time are required on every
     * row.
     */
    private static final String TABLE_CREATE = " CREATE TABLE cross_promotions (_id INTEGER PRIMARY KEY AUTOINCREMENT,  target_package TEXT NOT NULL,  utc_time INTEGER NOT NULL);";

    CrossPromotionDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, discarding every stored row.
        db.execSQL("DROP TABLE IF EXISTS cross_promotions");
        onCreate(db);
    }
}
