/*
 * Keeps the last known LauncherState as an int in shared preferences. checkDefaultLauncher
 * compares it with the current isDefault result on a background task; when a new state results, it
 * logs that state's event and saves its save state if there is one. setPendingState records a
 * pending state for the next check to resolve. The preferences object is opened on first use and
 * kept in a static field.
 */
package app.leftscreen;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.launcher3.r1_2;
import com.syvano.analytics.BGNAnalytics;
import com.valsalor.utils.LauncherState;

import app.prefs.LockedSharedPreferences;
import app.util2.CollectionUtils;

public class LauncherStateStore {
    private static final String LAST_LAUNCHER_STATE = "mobi_bgn_launcher_LAST_LAUNCHER_STATE";
    private static SharedPreferences prefs;
    private static LauncherState getLastState(Context context) {
        initPrefs(context);
        // With nothing stored, 0 is parsed as the state.
        return LauncherState.parseState(prefs.getInt(LAST_LAUNCHER_STATE, 0));
    }

    private static void initPrefs(Context context) {
        if(prefs == null) {
            prefs = LockedSharedPreferences.open(context);
        }
    }

    private static void saveLastState(Context context, LauncherState state) {
        initPrefs(context);
        prefs.edit().putInt(LAST_LAUNCHER_STATE, state.getIntValue()).apply();
    }

    private static void logEvent(Context context, String eventName) {
        BGNAnalytics.event(context, eventName).send();
    }

    public static void setPendingState(Context context, LauncherState state) {
        // Only pending states may be set here; any other state throws IllegalArgumentException
        // before anything is saved.
        if(!state.isPending())
            throw new IllegalArgumentException("The sent state has to be pending.");
        saveLastState(context, state);
    }

    public static void checkDefaultLauncher(Context context) {
        // The background task keeps the application context rather than the caller's.
        final Context appContext = context.getApplicationContext();
        CollectionUtils.runAsync(new Runnable() {

            @Override
            public void run() {
                    // An exception at any step is dropped; if it comes before the save, the stored
                    // state stays as it was.
                    try {
                        boolean isDefault = r1_2.I(appContext);
                        LauncherState lastState = getLastState(appContext);
                        LauncherState newState = null;
                        LauncherState newSaveState = null;
                        // A pending state is always resolved against isDefault. A settled state
                        // yields a new state only when isDefault differs from the value it
                        // records; with no new state, nothing is logged or saved.
                        if(lastState.isPending()) {
                            newState = lastState.getNewStateByChanged(isDefault);
                            newSaveState = newState.getSaveState();
                        } else if(isDefault != lastState.isDefaultLauncher()) {
                            newState = isDefault ? LauncherState.DEF_LAUNCHER_ACTIVATED_FROM_OUTSIDE :
                                    LauncherState.DEF_LAUNCHER_SWITCHED;
                            newSaveState = newState.getSaveState();
                        }
                        if(newState != null)
                            logEvent(appContext, newState.getEventName());
                        if(newSaveState != null)
                            saveLastState(appContext, newSaveState);
                    } catch (Exception ignored) {
                    }
                }
        });
    }

}
