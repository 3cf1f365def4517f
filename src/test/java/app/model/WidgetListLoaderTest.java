/*
 * Registers four widget providers for the current user with the shadow AppWidgetManager, builds
 * the home activity, and waits for its widgets model to fill. The model groups widgets by package.
 * The provider with minWidth 100000 must be dropped, leaving two groups: com.example.clock with
 * Clock and Alarm, and com.example.notes with Note.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import app.common.ItemMultimap;

@RunWith(RobolectricTestRunner.class)
public class WidgetListLoaderTest {

    /**
     * Fills the fields the widget loader reads: provider component, minimum size, and an
     * ActivityInfo whose label is the class name and whose uid is this process's uid. minHeight is
     * fixed at 40, so only minWidth differs between providers.
     */
    private static AppWidgetProviderInfo provider(String pkg, String cls, int minWidth) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, cls);
        info.minWidth = minWidth;
        info.minHeight = 40;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.name = cls;
        info.providerInfo.nonLocalizedLabel = cls;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = pkg;
        info.providerInfo.applicationInfo.uid = android.os.Process.myUid();
        return info;
    }

    @Test
    public void theHomeScreenLoadsTheInstalledWidgetsGroupedByPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.clock", "Clock", 40));
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.clock", "Alarm", 40));
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.notes", "Note", 40));
        // Wider than the whole grid: dropped.
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.huge", "Huge", 100000));

        r1_2.p(app).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        // The loader reads them on the launcher's thread.
        for (int i = 0; i < 1200 && home.getWidgetsModel().getWidgets().isEmpty(); i++) {
            Thread.sleep(50);
        }
        ItemMultimap<PackageItem, WidgetItem> widgets = home.getWidgetsModel().getWidgets();

        // size() counts packages, not widgets: the three widgets give 2 here, and the per-entry
        // sizes below total 3.
        assertEquals(2, widgets.size());
        for (Map.Entry<PackageItem, ArrayList<WidgetItem>> e : widgets.entrySet()) {
            String pkg = e.getKey().packageName;
            for (WidgetItem item : e.getValue()) {
                assertEquals(pkg, item.component.getPackageName());
            }
            // com.example.clock holds two widgets (Clock, Alarm); the other package holds one.
            assertEquals(pkg.equals("com.example.clock") ? 2 : 1, e.getValue().size());
            assertTrue(pkg.equals("com.example.clock") || pkg.equals("com.example.notes"));
        }
    }
}
