// Stand-in for the Lean launcher host's "At a glance" settings (not served): opens the Google app's
// smartspace settings.
package com.google.android.apps.nexuslauncher.smartspace;

import android.content.Context;
import android.content.Intent;

public final class SmartspaceSettings {
    private static SmartspaceSettings instance;
    private final Context context;

    private SmartspaceSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SmartspaceSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SmartspaceSettings(context);
        }
        return instance;
    }

    /** Opens the settings screen; nothing happens when the Google app offers none. */
    public void open() {
        Intent intent = new Intent("com.google.android.apps.gsa.smartspace.SETTINGS")
                .setPackage("com.google.android.googlequicksearchbox")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
