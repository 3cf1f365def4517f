/*
 * Keeps game name and package pairs in a one-table SQLite database and reads them back checked
 * against the packages on the device. addGame appends rows with no uniqueness check, so getGames
 * drops duplicates and uninstalled packages as it reads, while getCount reports the raw row total.
 * The constructor opens one writable handle, which the add, read and count methods share.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InstalledGamesDb extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private Context context;

    InstalledGamesDb(Context context) {
        super(context,"GAMES_DB",null,1);
        this.context=context;
        // Opening here runs onCreate when the database file is absent, so the table exists before
        // any other call; an open failure is thrown from the constructor.
        database= getWritableDatabase();
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        // Dropping and recreating discards every stored game once the version passed to super is
        // raised.
        db.execSQL("DROP TABLE IF EXISTS gameList");
        onCreate(db);
    }
    void addGame(String name,String packageName){
            ContentValues contentValues=new ContentValues();
            contentValues.put("gameName",name);
            contentValues.put("gamePackName",packageName);
            // The table has no key, and insert returns -1 on failure rather than throwing, so the
            // same package can be stored more than once.
            database.insert("gameList",null,contentValues);
    }
    // Returns the stored games that are still installed, without duplicates, sorted by package name
    ArrayList<app.model.AppInfo> getGames(){
        ArrayList<app.model.AppInfo> elements=new ArrayList<app.model.AppInfo>();
        Cursor cursor= database.rawQuery("select * from gameList",null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String packageName = cursor.getString(cursor.getColumnIndex("gamePackName"));
            String name = cursor.getString(cursor.getColumnIndex("gameName"));
            app.model.AppInfo element=new app.model.AppInfo(packageName, name);
            // The duplicate test goes through AppInfo equality, and each row costs one
            // PackageManager lookup.
            if(isInstalled(packageName) && !elements.contains(element))
                elements.add(element);
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(elements, new Comparator<app.model.AppInfo>() {
            @Override
            public int compare(app.model.AppInfo app1, app.model.AppInfo app2) {
                // String compareTo orders by character code, so "com.alpha" sorts before
                // "com.beta".
                return app1.getPackageName().compareTo(app2.getPackageName());
            }
        });
        return  elements;
    }

    private boolean isInstalled(String packageName) {
        try {
            // Flags 0 ask for no extra data; the call is only an existence test.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE gameList (gamePackName TEXT,gameName TEXT)");
    }

    int getCount(){
        // Counts raw rows, so two inserts of one package give 2 here but a single entry from
        // getGames.
        return (int)DatabaseUtils.queryNumEntries(database,"gameList");
    }
}
