/*
 * Searches app labels synchronously on the caller's thread and hands the list back on the main
 * thread. doSearch walks every user profile's launcher activities and keeps those whose label
 * matches the lower-cased query at a word boundary. It posts the result through a main-looper
 * Handler, and cancel can drop results that were posted but not yet delivered.
 */
package appsearch;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.android.launcher3.allapps.search.SearchAlgorithm;
import com.android.launcher3.allapps.search.SearchController;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;

import java.util.ArrayList;
import java.util.Locale;

import app.common.ComponentUserKey;

/**
 * Finds installed apps whose label has a word starting with the query, ignoring case.
 */
public class AppSearchAlgorithm implements SearchAlgorithm {
    private final Context context;
    /**
     * This handler belongs to this instance only, so cancel clears only this algorithm's pending
     * results.
     */
    private final Handler resultHandler = new Handler(Looper.getMainLooper());

    public AppSearchAlgorithm(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void doSearch(final String query, final SearchController.Callback callback) {
        final ArrayList<ComponentUserKey> result = getTitleMatchResult(query);
        resultHandler.post(() -> callback.onSearchResult(query, result));
    }

    @Override
    public void cancel(boolean interruptActiveRequests) {
        // Without interruption, results already posted are still delivered.
        if (interruptActiveRequests) {
            resultHandler.removeCallbacksAndMessages(null);
        }
    }

    private ArrayList<ComponentUserKey> getTitleMatchResult(String query) {
        // The query is lower-cased with the same locale as each title in matches, so the two
        // compare consistently.
        String q = query.toLowerCase(Locale.getDefault());
        ArrayList<ComponentUserKey> result = new ArrayList<>();
        LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);
        for (UserHandle user : UserManagerCompat.getInstance(context).getUserProfiles()) {
            for (LauncherActivityInfo info : launcherApps.getActivityList(null, user)) {
                if (matches(String.valueOf(info.getLabel()), q)) {
                    result.add(new ComponentUserKey(info.getComponentName(), user));
                }
            }
        }
        return result;
    }

    private static boolean matches(String title, String query) {
        String lower = title.toLowerCase(Locale.getDefault());
        for (int i = 0; i < lower.length(); i++) {
            // A word starts at index 0 or after any character that is neither a letter nor a
            // digit. For "google maps" and query "ma", i = 7 follows a space and matches, while
            // "amaps" does not, since the 'm' at i = 1 follows a letter.
            boolean wordStart = i == 0 || !Character.isLetterOrDigit(lower.charAt(i - 1));
            if (wordStart && lower.startsWith(query, i)) {
                return true;
            }
        }
        return false;
    }
}
