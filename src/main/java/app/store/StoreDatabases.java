/*
 * Opens five separate SQLite stores for installed, new, non-game and removed games and new apps,
 * and routes each add, read, clear and count call to one of them. addGame is the one method that
 * writes to two stores for one call. Reads return fresh lists from the underlying store on each
 * call, and counts are raw row totals, so getInstalledCount can exceed getInstalledGames().size()
 * when duplicates or uninstalled packages are stored.
 */
package app.store;

import android.content.Context;

import java.util.ArrayList;

public class StoreDatabases {

    private NewGamesDb newGames;
    private NotGamesDb notGames;
    private InstalledGamesDb installedGames;
    private Context context;
    private NewAppsDb newApps;
    private RemovedGamesDb removedGames;

    public StoreDatabases(Context context){
        // Each helper constructor opens its database at once, so building this object creates or
        // opens all five database files in this order.
        this.context=context;
        installedGames=new InstalledGamesDb(context);
        newApps=new NewAppsDb(context);
        newGames=new NewGamesDb(context);
        notGames=new NotGamesDb(context);
        removedGames=new RemovedGamesDb(context);
    }

    public void addInstalledGame(String name,String packageName){
        installedGames.addGame(name,packageName);
    }

    public void addNewGame(String name,String packageName){
        newGames.addGame(name,packageName);
    }

    public void addNotGame(String packageName){
        notGames.addNotGame(packageName);
    }

    /**
     * A game found by a scan is both installed and new.
     */
    public void addGame(String name,String packageName){
        // The two inserts go to separate database files and are not grouped in one transaction.
        installedGames.addGame(name,packageName);
        newGames.addGame(name,packageName);
    }

    public void removeUninstalledGame(String name,String packageName){
        // Only the package name selects the rows to delete.
        removedGames.removeGame(packageName);
    }

    /**
     * Each helper writes its rows at once, so nothing is left to write here.
     */
    public void save(){
    }

    public void clearNewApps(){
        // Empties the new-apps table without dropping it.
        newApps.clear();
    }

    /**
     * Each call queries again, filters out uninstalled packages and sorts, so results can change
     * between calls.
     */
    public ArrayList<app.model.AppInfo> getInstalledGames(){return installedGames.getGames();}

    public ArrayList<app.model.AppInfo> getNotGames() {return notGames.getNotGames(); }

    public ArrayList<app.model.AppInfo> getRemovedGames() {return removedGames.getGames();}

    public ArrayList<app.model.AppInfo> getNewApps() {return newApps.getApps(); }

    public int getInstalledCount() {return installedGames.getCount(); }

    public int getNewAppsCount() {return newApps.getCount(); }

    public int getNotGamesCount() { return  notGames.getCount(); }

    public int getRemovedCount() { return removedGames.getCount(); }
}
