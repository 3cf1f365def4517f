// Stand-in for Launcher3 (the launcher host, not served): installed widget providers, read from
// AppWidgetManager.
package com.android.launcher3.compat;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

import app.common.BadgeKey;

public class AppWidgetManagerCompat {
    private final Context context;
    private final AppWidgetManager appWidgetManager;

    private AppWidgetManagerCompat(Context context) {
        this.context = context;
        appWidgetManager = AppWidgetManager.getInstance(context);
    }

    public static AppWidgetManagerCompat getInstance(Context context) {
        return new AppWidgetManagerCompat(context.getApplicationContext());
    }

    /** Providers of every profile, or of the filter's package and user only. */
    public List<AppWidgetProviderInfo> getAllProviders(BadgeKey packageUser) {
        if (packageUser != null) {
            return new ArrayList<>(appWidgetManager.getInstalledProvidersForPackage(
                    packageUser.packageName, packageUser.user));
        }
        List<AppWidgetProviderInfo> providers = new ArrayList<>();
        for (UserHandle user : UserManagerCompat.getInstance(context).getUserProfiles()) {
            providers.addAll(appWidgetManager.getInstalledProvidersForProfile(user));
        }
        return providers;
    }
}
