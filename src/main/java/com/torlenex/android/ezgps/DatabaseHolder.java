/*
 * Keeps one process-wide SQLite handle to the EZGPSDb database, opening it on first use and
 * reopening it after it is closed.
 */
package com.torlenex.android.ezgps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHolder {

    private static SQLiteDatabase database;

    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            database = context.openOrCreateDatabase("EZGPSDb", 0, null);
        }
        return database;
    }
}
