/*
 * Starts BoostShortcutActivity in a new task after calling BoostPrefs.initialize with the same
 * context. It also keeps a static activity class that callers can set.
 */
package app.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.ralnotor.BoostPrefs;
import app.ralnotor.BoostShortcutActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityLauncher {

    private static Class<? extends Activity> activityClass;
    private static List<Object> pendingObjects = new ArrayList<>();

    public static void launch(Context context) {
        BoostPrefs.initialize(context);
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, such as an
        // Application or Service context; without it startActivity throws there.
        Intent launchIntent = new Intent(
                context, BoostShortcutActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);

    }

    public static void setActivityClass(Class<? extends Activity> activityClass) {
        ActivityLauncher.activityClass = activityClass;
    }
}
