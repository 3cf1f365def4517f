/*
 * Holds a list of package names in its own SQLite database and hands them back as AppInfo objects,
 * which carry only the package name. The writable handle is opened in the constructor and shared
 * by clear, getApps and getCount.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class NewAppsDb extends SQLiteOpenHelper {
    private SQLiteDatabase database ;

    public NewAppsDb(Context context) {
        super(context, "NEW_APP_PACKS", null, 1);
        database= getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        db.execSQL("DROP TABLE IF  EXISTS appList");
        this.onCreate(db);
    }

    public void clear(){
        // A null where clause deletes every row, leaving the table empty but still in place.
        database.delete("appList", null
                , null);
    }

    public ArrayList<app.model.AppInfo> getApps(){
        ArrayList<app.model.AppInfo> elements=new ArrayList<app.model.AppInfo>();
        Cursor cursor=  database.rawQuery("select * from appList",null);
        // If the table is empty the cursor is already past the end, so the result is an empty
        // list.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            String packageName = cursor.getString(cursor.getColumnIndex("appPackName"));
            elements.add(new app.model.AppInfo(packageName));
            cursor.moveToNext();
        }
        cursor.close();
        return  elements;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE appList (appPackName TEXT)");
    }

    public int getCount(){
        // The long row count is cast to int.
        return (int) DatabaseUtils.queryNumEntries(database,"appList");
    }
}
