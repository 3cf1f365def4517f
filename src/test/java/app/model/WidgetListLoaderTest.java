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

import com.android.launcher3.d0_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import app.common.ItemMultimap;

@RunWith(RobolectricTestRunner.class)
public class WidgetListLoaderTest {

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

    private static ItemMultimap<PackageItem, WidgetItem> load(WidgetListLoader loader, d0_2 app)
            throws InterruptedException {
        // Loading must not run on the main thread.
        Throwable[] failure = {null};
        Thread t = new Thread(() -> loader.loadWidgets(app, null));
        t.setUncaughtExceptionHandler((th, e) -> failure[0] = e);
        t.start();
        t.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        return loader.getWidgets();
    }

    @Test
    public void loadsInstalledProvidersGroupedByPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.clock", "Clock", 40));
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.clock", "Alarm", 40));
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.notes", "Note", 40));
        // Wider than the whole grid: dropped.
        shadowOf(awm).addInstalledProvidersForProfile(android.os.Process.myUserHandle(), provider("com.example.huge", "Huge", 100000));

        ItemMultimap<PackageItem, WidgetItem> widgets = load(new WidgetListLoader(), new d0_2(app));

        assertEquals(2, widgets.size());
        for (Map.Entry<PackageItem, ArrayList<WidgetItem>> e : widgets.entrySet()) {
            String pkg = e.getKey().packageName;
            for (WidgetItem item : e.getValue()) {
                assertEquals(pkg, item.component.getPackageName());
            }
            assertEquals(pkg.equals("com.example.clock") ? 2 : 1, e.getValue().size());
            assertTrue(pkg.equals("com.example.clock") || pkg.equals("com.example.notes"));
        }
    }
}
