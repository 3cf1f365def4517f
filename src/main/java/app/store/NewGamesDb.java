/*
 * Appends game name and package pairs to a one-table SQLite database opened in the constructor.
 * The table has no key, so repeated calls with the same package store repeated rows.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewGamesDb extends SQLiteOpenHelper{

    private SQLiteDatabase database;

    public NewGamesDb(Context context){
        super(context,"NEW_GAMES_DB", null,1);
        database=getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        // A version bump drops the table, losing its rows, and recreates it empty.
        db.execSQL("DROP TABLE IF  EXISTS newGameList");
        onCreate(db);
    }

    public void addGame(String name,String packageName){
        ContentValues contentValues=new ContentValues();
        contentValues.put("gameName",name);
        contentValues.put("gamePackName",packageName);
        // insert reports failure by returning -1, not by throwing.
        database.insert("newGameList",null,contentValues);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE newGameList (gamePackName TEXT,gameName TEXT)");
    }

}
