// Stand-in for Launcher3 (the launcher host, not served): the launcher's settings activity as the
// app's settings screen extends it. Its fragment shows the launcher's preferences (res/xml/
// launcher_preferences.xml, stored in the launcher's preference file); a sub-screen opens in a new
// fragment of the same class, rooted at that screen.
package com.android.launcher3;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.core.BaseActivity;
import com.syvano.core.BaseFragment;

import java.util.List;

import mobi.bgn.launcher.R;

public abstract class SettingsComponent extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /** The preference file the launcher reads its settings from (see r1_2.u). */
    public static final String PREFERENCES_NAME = "com.android.launcher3.prefs";

    public abstract void onPurchase(Purchase purchase);

    public abstract void onPurchasesReady(List<SkuDetails> skuDetails);

    public abstract boolean isPurchaseEnabled();

    public abstract void onConsume(Purchase purchase);

    public abstract void onRestore(Purchase purchase);

    public abstract void onPurchasesUpdated();

    /** Where the VIP screen was opened from. */
    public abstract String getVipSource();

    /** The name of this settings screen. */
    public abstract String getSettingsKey();

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
        Fragment fragment;
        try {
            fragment = caller.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return false;
        }
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, screen.getKey());
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(screen.getKey())
                .commit();
        return true;
    }

    /** Shows the launcher's preferences from rootKey down (the whole list when it is null). */
    public static class LauncherSettingsFragment extends BaseFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);
            setPreferencesFromResource(R.xml.launcher_preferences, rootKey);
        }
    }
}
