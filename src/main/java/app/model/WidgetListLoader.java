/*
 * Builds the list of app widgets and shortcut-configuring activities and keeps it grouped by
 * package. loadWidgets gathers both kinds as WidgetItems, optionally limited to one package and
 * user, and hands them to addWidgetsToModel. That method either clears the whole map or drops only
 * that package's entries, then adds the items that fit the profile and pass the app filter. The
 * update and getWidgets both lock on the loader, so a reader never sees a half-applied load.
 */
package app.model;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import androidx.annotation.Nullable;

import com.android.launcher3.LauncherAppWidgetProviderInfo;
import com.android.launcher3.compat.AppWidgetManagerCompat;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.ShortcutConfigActivityInfo;
import com.android.launcher3.d0_2;
import com.android.launcher3.r1_2;
import com.android.launcher3.w_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.common.BadgeKey;
import app.common.ItemMultimap;
import app.common.SquareType;

/**
 * Class for loading all widgets synchronously.
 */
public class WidgetListLoader {

    private final ItemMultimap<PackageItem, WidgetItem> widgetsByPackage =
            new ItemMultimap<>();

    /**
     * Created on first use inside addWidgetsToModel and reused for every later load.
     */
    private com.android.launcher3.d_2 appFilter;

    private synchronized void addWidgetsToModel(
            ArrayList<WidgetItem> widgets, d0_2 context,
            @Nullable BadgeKey packageFilter) {
        // Map of packageItems.
        HashMap<String, PackageItem> packageItems = new HashMap<>();

        if (packageFilter != null) {
            String packageFilterName = packageFilter.packageName;
            // Widgets were reloaded for a specific package. First delete the existing widgets
            // of that package.
            PackageItem toRemove = null;
            for (PackageItem existingPackage: widgetsByPackage.keySet()) {
                if (existingPackage.packageName.equals(packageFilterName)) {
                    toRemove = existingPackage;
                    break;
                }
            }

            if (toRemove != null) {
                // Remove all widgets for the package.
                packageItems.put(toRemove.packageName, toRemove);
                Iterator<WidgetItem> widgetItemIterator = widgetsByPackage.get(toRemove).iterator();
                while (widgetItemIterator.hasNext()) {
                    WidgetItem item = widgetItemIterator.next();
                    // Only the filtered user's widgets are dropped; the same package's widgets for
                    // other users stay under this item.
                    if (item.component.getPackageName().equals(packageFilterName)
                            && item.user.equals(packageFilter.user)) {
                        widgetItemIterator.remove();
                    }
                }
            }
        } else {
            // No specific package filter was specified. Clear the widgets and replace
            // with the new widgets.
            widgetsByPackage.clear();
        }

        w_2 profile = context.g();
        final UserHandle myUser = android.os.Process.myUserHandle();
        for (WidgetItem widget : widgets) {
            if (widget.providerInfo != null) {
                // Provider widgets are skipped when the smaller of c and e exceeds profile.e, or
                // the smaller of d and f exceeds profile.d; for example, c of 5 and e of 3 give 3,
                // which fits a profile.e of 4.
                int spanX = Math.min(widget.providerInfo.c, widget.providerInfo.e);
                int spanY = Math.min(widget.providerInfo.d, widget.providerInfo.f);
                if (spanX > profile.e || spanY > profile.d) {
                    continue;
                }
            }
            if (appFilter == null) {
                appFilter = com.android.launcher3.d_2.newInstance(
                        context.b());
            }
            if (!appFilter.shouldShowApp(widget.component, widget.user)) {
                continue;
            }
            final String pkgName = widget.component.getPackageName();

            // p starts as the first widget's user and is switched to each later widget's user
            // until it equals the process user; once one of that user's widgets is seen, p stays
            // that user.
            PackageItem pkgItem = packageItems.get(pkgName);
            if (pkgItem == null) {
                pkgItem = new PackageItem(pkgName);
                pkgItem.p = widget.user;
                packageItems.put(pkgName, pkgItem);
            } else if (!myUser.equals(pkgItem.p)) {
                pkgItem.p = widget.user;
            }
            widgetsByPackage.addValue(pkgItem, widget);
        }

        com.android.launcher3.r_2 apps = context.d();

        // Only packages touched in this load are passed to apps.w, not every package in the map.
        for (PackageItem pkgItem : packageItems.values()) {
            apps.w(pkgItem, true);
        }
    }


    /**
     * Generates the widget list synchronously.
     */
    public void loadWidgets(
            d0_2 context,
            @Nullable BadgeKey packageFilter) {
        SquareType.check();

        Context mApp = context.b();
        ArrayList<WidgetItem> widgets = new ArrayList<>();

        try {
            PackageManager pm = mApp.getPackageManager();

            w_2 profile = context.g();

            List<AppWidgetProviderInfo> widgetInfos = AppWidgetManagerCompat.getInstance(mApp)
                    .getAllProviders(packageFilter);
            for (AppWidgetProviderInfo widgetInfo : widgetInfos) {
                widgets.add(new WidgetItem(
                        LauncherAppWidgetProviderInfo.a(mApp, widgetInfo), pm, profile));
            }

            List<ShortcutConfigActivityInfo> configShortcuts =
                    LauncherAppsCompat.getInstance(mApp)
                            .getCustomShortcutActivityList(packageFilter);
            for (ShortcutConfigActivityInfo info : configShortcuts) {
                widgets.add(new WidgetItem(info));
            }

            addWidgetsToModel(widgets, context, packageFilter);
        } catch (Exception e) {
            // Exceptions that r1_2.z accepts are swallowed; widgets then keeps whatever had been
            // added before the exception, and the call below still receives it.
            if (!r1_2.z(e)) {
                throw e;
            }
        }
        context.j().j(widgets, packageFilter);
    }

    /**
     * Returns a copy of the existing list of widgets.
     */
    public synchronized ItemMultimap<PackageItem, WidgetItem> getWidgets() {
        // Runs under the same lock as addWidgetsToModel, so the clone never reflects a
        // half-updated map.
        return widgetsByPackage.clone();
    }
}
