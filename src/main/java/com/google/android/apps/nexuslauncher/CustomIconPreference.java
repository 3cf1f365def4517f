/*
 * Fills the list preference's labels and values from intent queries, one query per icon pack
 * action. The system icons entry always comes first with an empty value. Packs follow in the order
 * of the actions, then in the order of the query results. The list is built in the constructor and
 * changes only when rebuildIconEntries is called again.
 */
package com.google.android.apps.nexuslauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;

import com.valsalor.views.CustomListPreference;

import java.util.ArrayList;
import java.util.List;

import mobi.bgn.launcher.R;

/**
 * The icon pack list: the system icons first, then every installed app that offers itself as an
 * icon pack. The value is the pack's package name, empty for the system icons.
 */
public class CustomIconPreference extends CustomListPreference {
    private static final String[] ICON_PACK_ACTIONS = {
            "org.adw.launcher.THEMES", "com.novalauncher.THEME", "com.gau.go.launcherex.theme"};

    public CustomIconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        rebuildIconEntries();
    }

    /** Lists the icon packs installed now. */
    public void rebuildIconEntries() {
        PackageManager pm = getContext().getPackageManager();
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> packages = new ArrayList<>();
        names.add(getContext().getString(R.string.settings_icon_pack_default));
        packages.add("");
        for (String action : ICON_PACK_ACTIONS) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
                String packageName = info.activityInfo.packageName;
                // A pack that answers several actions is listed once, with the label from the
                // first action that found it.
                if (!packages.contains(packageName)) {
                    names.add(info.loadLabel(pm));
                    packages.add(packageName);
                }
            }
        }
        setEntries(names.toArray(new CharSequence[0]));
        setEntryValues(packages.toArray(new CharSequence[0]));
    }
}
