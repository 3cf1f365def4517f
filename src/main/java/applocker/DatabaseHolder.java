/*
 * Holds the single shared SQLite handle that LockedAppsStore opens, queries and checks.
 */
package applocker;

import android.database.sqlite.SQLiteDatabase;

class DatabaseHolder {
    static SQLiteDatabase database;
}
