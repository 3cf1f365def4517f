/*
 * Stores package names in a SQLite table and supports reading them back, deleting by package and
 * counting. Only the package column is read into AppInfo; the name column created in onCreate is
 * not read by these methods. The writable handle is opened once in the constructor.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class RemovedGamesDb extends SQLiteOpenHelper {
    private SQLiteDatabase database;

    public RemovedGamesDb(Context context) {
        super(context,"REMOVED_GAMES_DB", null,1);
        database= getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        db.execSQL("DROP TABLE IF  EXISTS removedGameList");
        this.onCreate(db);
    }

    public ArrayList<app.model.AppInfo> getGames(){
        ArrayList<app.model.AppInfo> elements=new ArrayList<app.model.AppInfo>();
        Cursor cursor=  database.rawQuery("select * from removedGameList",null);
        // An empty table leaves the cursor after the last row, giving an empty list.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            String packageName = cursor.getString(cursor.getColumnIndex("gamePackNameRemoved"));
            elements.add(new app.model.AppInfo(packageName));
            cursor.moveToNext();
        }
        cursor.close();
        return  elements;
    }

    public void removeGame(String packageName){
        // The package is bound as a query argument, and every row with that package is deleted, so
        // stored duplicates all go at once; a package with no row deletes nothing.
        database.delete("removedGameList", "gamePackNameRemoved = ?", new String[]{packageName});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the ones read in getGames and deleteGame's where clause.
        db.execSQL("CREATE TABLE removedGameList (gamePackNameRemoved TEXT,gameNameRemoved TEXT)");
    }

    public int getCount(){
        return (int)DatabaseUtils.queryNumEntries(database,"removedGameList");
    }

}
