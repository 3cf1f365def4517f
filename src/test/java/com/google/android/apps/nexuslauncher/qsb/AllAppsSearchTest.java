/*
 * Tests app search in two places: the drawer of the running home activity, and the search
 * algorithm called directly. Two Robolectric shadows replace the wallpaper service's
 * live-wallpaper query and LauncherActivityInfo's label lookup. install() registers an app with
 * both the package manager and the launcher-apps service, building the non-public platform records
 * through reflection. settle() advances the main looper by 100 ms after each step, so queued
 * search and list updates land before the on-screen labels are read.
 */
package com.google.android.apps.nexuslauncher.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.allapps.AllAppsContainerView;
import com.android.launcher3.allapps.search.SearchController;
import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.ComponentUserKey;
import appsearch.AppSearchAlgorithm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AllAppsSearchTest.PlainWallpaperManager.class, AllAppsSearchTest.ActivityLabel.class})
public class AllAppsSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The device's wallpaper service, which has no live wallpaper. (Robolectric's own wallpaper
     * shadow names a class SDK 35 lacks, so WallpaperManager could not load.)
     */
    @Implements(WallpaperManager.class)
    public static class PlainWallpaperManager {
        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            // Reports no live wallpaper on every call.
            return null;
        }
    }

    /**
     * An app's label is its activity's label. (SDK 35 first drops the characters the font cannot
     * draw; Robolectric's plain graphics draw none, which would leave the package name.)
     */
    @Implements(LauncherActivityInfo.class)
    public static class ActivityLabel {
        @RealObject
        private LauncherActivityInfo info;

        @Implementation
        protected CharSequence getLabel() {
            // Reads the label from the activity's own ActivityInfo. For apps installed by
            // install() this is the nonLocalizedLabel, for example "Maps".
            return info.getActivityInfo().loadLabel(RuntimeEnvironment.getApplication().getPackageManager());
        }
    }

    /**
     * Installs a package with one activity, which the system's launcher service lists (Robolectric's
     * LauncherApps does not read the package manager, so the test does the service's part).
     */
    public static ComponentName install(Application app, String packageName, String label) throws Exception {
        // The package and its activity share one ApplicationInfo, so both report the same package
        // name.
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        // The activity class is the package name plus ".Main", for example com.example.maps.Main.
        // The same name forms the returned component.
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = appInfo;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = appInfo;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(pkg);
        shadowOf(pm).addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(packageName, activity.name);

        // Both classes are resolved by name at run time and built reflectively below.
        Class<?> states = Class.forName("android.content.pm.IncrementalStatesInfo");
        Class<?> internal = Class.forName("android.content.pm.LauncherActivityInfoInternal");
        // The states say not loading, with progress 1 and time 0, so the entry counts as a fully
        // loaded app.
        Object loaded = states.getConstructor(boolean.class, float.class, long.class).newInstance(false, 1f, 0L);
        // Reads the activity back from the package manager, so the entry carries the ActivityInfo
        // the shadow stored.
        Object entry = internal.getConstructor(ActivityInfo.class, states, android.os.UserHandle.class)
                .newInstance(pm.getActivityInfo(component, 0), loaded, Process.myUserHandle());
        // The constructor that takes the internal record is declared but not public, hence the
        // call to setAccessible before use.
        Constructor<LauncherActivityInfo> make = LauncherActivityInfo.class.getDeclaredConstructor(Context.class, internal);
        make.setAccessible(true);
        LauncherApps launcherApps = (LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // The app is listed under this process's user, the same handle the search results are
        // compared against in the algorithm test.
        shadowOf(launcherApps).addActivity(Process.myUserHandle(), make.newInstance(app, entry));
        return component;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Reads only the rows currently laid out, in screen order, and assumes every child of the list
    // is a TextView.
    private static List<String> shownLabels(ViewGroup list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    @Test
    public void drawerSearchBoxFindsInstalledAppsByTypedName() throws Exception {
        install(app, "com.example.maps", "Maps");
        install(app, "com.example.calendar", "Calendar");
        // The note is already past, so no dialog covers the home screen.
        r1_2.p(app).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        AllAppsContainerView drawer = home.getAppsView();
        // Making the drawer visible lets its list lay out rows for shownLabels to read.
        drawer.setVisibility(View.VISIBLE);
        settle();
        ViewGroup list = drawer.getActiveRecyclerView();
        // Calendar is listed before Maps even though Maps was installed first.
        assertEquals(Arrays.asList("Calendar", "Maps"), shownLabels(list));
        // The first row lies below the search bar.
        View searchBar = (View) drawer.getSearchUiManager();
        // The list's top plus the first row's offset within it gives the row's position, which
        // must not lie above the bar's bottom edge.
        assertTrue(list.getTop() + list.getChildAt(0).getTop() >= searchBar.getBottom());

        // A tap on the bar opens its text field; typing narrows the list.
        ViewGroup bar = (ViewGroup) ((ViewGroup) drawer.getSearchUiManager()).getChildAt(2);
        bar.performClick();
        FallbackAppsSearchView field = (FallbackAppsSearchView) bar.getChildAt(bar.getChildCount() - 1);
        // "cal" starts the word Calendar and no word in Maps, so only Calendar stays listed.
        field.setText("cal");
        settle();
        assertEquals(Arrays.asList("Calendar"), shownLabels(list));

        field.setText("");
        settle();
        // Clearing the query restores the full list in its original order.
        assertEquals(Arrays.asList("Calendar", "Maps"), shownLabels(list));
    }

    @Test
    public void queryMatchesTheStartOfAWordOnly() throws Exception {
        ComponentName maps = install(app, "com.example.maps", "Google Maps");
        install(app, "com.example.calendar", "Calendar");
        final List<List<ComponentUserKey>> results = new ArrayList<>();
        SearchController.Callback callback = new SearchController.Callback() {
            @Override
            public void onSearchResult(String query, ArrayList<ComponentUserKey> apps) {
                results.add(apps);
            }

            @Override
            public void clearSearchResult() {
            }
        };
        // Built directly on the application context, with no drawer involved.
        AppSearchAlgorithm search = new AppSearchAlgorithm(app);

        // Both queries are issued before settling, and the callback receives their results in call
        // order.
        search.doSearch("ma", callback);
        search.doSearch("len", callback);
        settle();

        // "ma" starts the second word of "Google Maps", so Maps matches. "len" appears only inside
        // "Calendar", not at a word start, so that query returns an empty list rather than no
        // callback.
        assertEquals(Arrays.asList(Arrays.asList(new ComponentUserKey(maps, Process.myUserHandle())),
                new ArrayList<ComponentUserKey>()), results);
    }
}
