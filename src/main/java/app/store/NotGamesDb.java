/*
 * Records package names in a one-table SQLite database and returns them as AppInfo objects in the
 * order the query yields them. Rows are appended without a duplicate check, so the same package
 * can appear several times in getNotGames and counts once per row in getCount. The shared writable
 * handle is opened in the constructor.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class NotGamesDb extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public NotGamesDb(Context context){
        super(context,"NOT_GAME_DB",null,1);
        database= getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS notGameList");
        onCreate(db);
    }

    public void addNotGame(String packageName){

            ContentValues contentValues=new ContentValues();
            contentValues.put("notGamePackName",packageName);
            database.insert("notGameList",null,contentValues);

    }

    public ArrayList<app.model.AppInfo> getNotGames(){
        ArrayList<app.model.AppInfo> accounts=new ArrayList<app.model.AppInfo>();
        Cursor cursor= database.rawQuery("select * from notGameList",null);
        // An empty table leaves the cursor past the end, so the loop is skipped and an empty list
        // returns.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            // getColumnIndex returns -1 if the column is absent, so the column name must match the
            // one created in onCreate.
            String packageName = cursor.getString(cursor.getColumnIndex("notGamePackName"));

            app.model.AppInfo account= new app.model.AppInfo(packageName);
            accounts.add(account);

            cursor.moveToNext();
        }
        cursor.close();
        return  accounts;
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notGameList (notGamePackName TEXT)");
    }

    public int getCount(){
        // Counts rows, duplicates included.
        return (int)DatabaseUtils.queryNumEntries(database,"notGameList");
    }

}
