/*
 * Hosts the launcher's settings screens: an activity that themes itself, shows a preference
 * fragment and manages one native ad and the purchase callbacks, plus that fragment and four
 * dialog fragments. The activity places MySettingsFragment in android.R.id.content. Nested screens
 * and dialog fragments open through onPreferenceStartFragment. The fragment attaches listeners in
 * onCreate. Its click and change handlers send analytics, send non-premium users to the VIP
 * screen, and either reload the theme or mark settings dirty so that the activity's onPause
 * restarts the launcher. Ad state is shared through the static cachedAdSource and the activity's
 * adLayout: the fragment reuses the cached ad, or loads one and builds its card through
 * inflateAdView.
 */
package com.google.android.apps.nexuslauncher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.launcher3.DeviceUtils;
import com.android.launcher3.LauncherActivity;
import com.android.launcher3.SettingsComponent;
import com.android.launcher3.graphics.IconShapeUtils;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.debugpanel.DebugPanelPrefs;
import com.syvano.purchases.PurchaseManager;
import com.syvano.purchases.SubscriptionViewBinder;
import com.valsalor.PrivacyActivityDark;
import com.valsalor.PrivacyActivityLight;
import com.valsalor.utils.LauncherState;
import com.valsalor.views.CustomListPreference;
import com.valsalor.views.PreferenceWrapperAdapter;
import com.valsalor.views.SubscriptionPreference;
import com.valsalor.vip.VIPActivityMainProcess;
import com.google.android.apps.nexuslauncher.smartspace.SmartspaceSettings;
import com.hdeva.launcher.LeanSettings;
import com.hdeva.launcher.LeanUtils;

import java.util.List;

import mobi.bgn.launcher.R;

import overlay.OverlayState;

import theme.ThemeHelper;

import ads.AdLoadCallback;
import ads.AdManager;

import app.util2.CollectionUtils;
import app.util.Pair2;
import app.util2.UrlOpener;

import app.wallpaper.WallpaperColorTracker;

import com.valsalor.config.ads.AdUnitIds;

import subscription.HostRef;

import app.leftscreen.LauncherStateStore;
import app.leftscreen.InternalChangeAware;

import tools.NetOptimizerChecker;
import tools.StatsLogger;

/**
 * Abstract, so only a concrete subclass can be launched; the shortcut built in onCreate points at
 * SettingsActivityLight. Purchase callbacks arrive here and go to the launcher activity held by
 * the application. vipSource records where the VIP screen was last opened from, for getVipSource.
 */
@SuppressLint("Registered")
public abstract class SettingsActivity extends SettingsComponent implements PreferenceFragment.OnPreferenceStartFragmentCallback {
    // Used to track an ad that has already been loaded
    @Nullable
    private static Object cachedAdSource = null;

    /**
     * Static, so every instance of this activity and the nested fragment read and write the same
     * value. It holds the origin of the last VIP-screen launch and starts empty.
     */
    private static String vipSource = "";
    private LauncherActivity purchaseListener = null;
    /**
     * Holds the last card built by inflateAdView. getAdView returns it when no re-inflation is
     * requested, and it stays null until an ad has been inflated in this instance.
     */
    @Nullable
    private ViewGroup adLayout = null;
    /**
     * Set by releaseAd once an ad is destroyed; from then on inflateAdView shows no ad for the
     * rest of this activity instance, even if a new source arrives. It is an instance field, so a
     * new activity starts with it false.
     */
    private boolean adDismissed = false;

    /**
     * Destroys the ad for the current unit id and clears the static cache, but only when a source
     * is cached; with nothing cached it does nothing and adDismissed keeps its value.
     */
    private void releaseAd() {
        if (cachedAdSource != null) {
            AdManager.destroyAd(AdUnitIds.getUnitId());
            adDismissed = true;
            cachedAdSource = null;
        }
    }

    /**
     * Removes any cached ad first, then passes the application's launcher to runIfNonNull with a
     * lambda that forwards the purchase through applyPurchase.
     */
    @Override
    public void onPurchase(Purchase purchase) {
        releaseAd();
        CollectionUtils.runIfNonNull(this.<mobi.bgn.launcher.LauncherApplication>getBGNApplication().getLauncher(), actualLauncher -> applyPurchase(purchase, actualLauncher));
    }

    /**
     * Empty: nothing on this screen changes when product details arrive.
     */
    @Override
    public void onPurchasesReady(List<SkuDetails> skuDetails) {

    }

    /**
     * Returns false in every case, whatever the current purchase state.
     */
    @Override
    public boolean isPurchaseEnabled() {
        return false;
    }

    /**
     * Forwards the consumed purchase to the application's launcher in the same way onPurchase
     * does, but leaves the ad in place.
     */
    @Override
    public void onConsume(Purchase purchase) {
        CollectionUtils.runIfNonNull(this.<mobi.bgn.launcher.LauncherApplication>getBGNApplication().getLauncher(), actualLauncher -> applyConsume(purchase, actualLauncher));
    }

    /**
     * The purchase may be null and is passed on unchanged to the launcher's onRestore.
     */
    @Override
    public void onRestore(@Nullable Purchase purchase) {
        CollectionUtils.runIfNonNull(this.<mobi.bgn.launcher.LauncherApplication>getBGNApplication().getLauncher(), actualLauncher -> applyRestore(purchase, actualLauncher));
    }

    /**
     * Takes one of two paths. A shortcut request returns a result and finishes at once. Otherwise
     * the theme is chosen, the base activity is created and, on a first launch only, the settings
     * fragment is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Invoked as a shortcut creator: return a shortcut to the light settings screen.
        if (getIntent() != null && Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            // super.onCreate is still called before finishing, because Android throws
            // SuperNotCalledException when an activity's onCreate does not call through.
            super.onCreate(savedInstanceState);
            // The shortcut opens the light variant whatever theme is currently active.
            Intent shortcutIntent = new Intent(this, SettingsActivityLight.class);

            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                    this, R.drawable.launcher);

            Intent intent = new Intent();

            // These three extras form the legacy shortcut result: the intent to launch, its label
            // and an icon resource from this package.
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.bgn_settings))
                    .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            // RESULT_OK with this intent hands the shortcut to the caller. finish and return then
            // skip the theming and fragment setup below.
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // The theme is set before super.onCreate so that the window and the views built there use
        // it; ThemeHelper picks dark or light.
        setTheme(ThemeHelper.isDarkTheme(this) ? R.style.SettingsThemeDark : R.style.SettingsThemeLight);
        // A saved state means the activity is being recreated, for example after recreate or a
        // configuration change, so it fades in instead of using the default transition.
        if (savedInstanceState != null) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment itself. Replacing it
        // again here would throw away that restored fragment and create a fresh
        // MySettingsFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MySettingsFragment()).commit();
        }
    }

    /**
     * Shows the VIP button to users who are not premium and hides it otherwise. onResume
     * invalidates the menu, so this check runs again after the user returns from the purchase
     * screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vip_icon, menu);

        MenuItem vipItem = menu.findItem(R.id.vipButton);
        boolean shouldShow = !com.syvano.purchases.PurchaseManager.isPremiumUser();
        vipItem.setVisible(shouldShow);

        return true;
    }

    @Override
    protected void onDestroy() {
        // On rotation or another configuration change the static ad cache is kept, so the
        // recreated activity can reuse the ad through getAdView. The ad is released only when the
        // activity is really finishing.
        if (!isChangingConfigurations()) {
            releaseAd();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.vipButton) {
            // Records "vip" as the source before starting the VIP screen, so getVipSource reports
            // the toolbar button as the origin. Returning true consumes the event.
            vipSource = "vip";
            Intent intent = new Intent(this, VIPActivityMainProcess.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lean settings that could not be applied live set a dirty flag. Leaving the screen, but
        // not rotating it, clears the flag and restarts the launcher. The flag is cleared first so
        // that the next pause does not restart again for the same change.
        if (LeanSettings.isLeanSettingsDirty(this) && !isChangingConfigurations()) {
            LeanSettings.clearLeanSettingsDirty(this);
            LeanUtils.restart(this);
        }
    }

    /**
     * Builds the fragment class named by the preference, with the preference's extras. A
     * DialogFragment is shown on top and tagged with the key. Any other fragment replaces the
     * current content and is pushed onto the back stack under the key, so Back returns to the
     * previous screen. Returning true tells the preference framework that the navigation was
     * handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        if(fragment instanceof DialogFragment){
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.show(getSupportFragmentManager(), pref.getKey());
        }
        else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, fragment)
                    .addToBackStack(pref.getKey())
                    .commit();
        }
        return true;
    }

    /**
     * Runs after the purchase state changes. Once premium is unlocked the ad is removed; otherwise
     * it stays.
     */
    @Override
    public void onPurchasesUpdated() {
        if (com.syvano.purchases.PurchaseManager.isPremiumUnlocked()) {
            releaseAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu so that the VIP button follows the current premium state. A view event
        // is logged on every resume, not only the first.
        invalidateOptionsMenu();

        BGNAnalytics.event(this, "BGNSettings_view").send();
    }

    /**
     * Returns the stored card unless forceInflate is set and a source is cached, in which case a
     * new card is built from that source inside inflatedParent. For example, forceInflate false
     * returns adLayout, which may be null, and forceInflate true with no cached source also
     * returns adLayout.
     */
    @Nullable
    public ViewGroup getAdView(boolean forceInflate, @Nullable ViewGroup inflatedParent) {
        return !forceInflate || cachedAdSource == null
                ? adLayout
                : inflateAdView(cachedAdSource, AdUnitIds.getUnitId(), inflatedParent);
    }

    /**
     * Adds a fade to programmatic recreation, matching the fade that onCreate applies when
     * restoring.
     */
    @Override
    public void recreate() {
        super.recreate();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Stores the source in the static cache first, even when it is null, so passing null clears
     * the cache. Returns null when there is no source, when the ad was dismissed in this instance,
     * or when AdManager yields no view. Otherwise it returns the new card and also keeps it in
     * adLayout.
     */
    public ViewGroup inflateAdView(@Nullable Object adSource, String adUnitId, @Nullable ViewGroup group) {
        this.cachedAdSource = adSource;
        // Show the ad only if it is not dismissed
        if (adSource != null && !adDismissed) {
            // loadNativeAd yields an optional pair: its second element is the ad view, and an
            // empty result becomes null.
            ViewGroup adView = AdManager.loadNativeAd(this, adSource, adUnitId)
                    .map(Pair2::second).orElse(null);

            if (adView != null) {
                // The card is inflated against group so that its layout parameters suit the list,
                // but with attachToRoot false; the adapter that receives the card places it
                // itself.
                FrameLayout adLayout = (FrameLayout) LayoutInflater.from(SettingsActivity.this)
                        .inflate(R.layout.native_ad_card, group, false);
                // The layout's first child is cast to CardView. The card gets the left-screen card
                // background colour before the ad view is added to it.
                CardView cardView = (CardView) adLayout.getChildAt(0);
                cardView.setCardBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.left_screen_card_background_color));
                cardView.addView(adView);
                this.adLayout = adLayout;
                return adLayout;

            }
        }
        return null;
    }

    /**
     * The root preference fragment. onCreate attaches listeners and removes options the device
     * cannot use. onViewCreated binds the subscription widget and may load an ad. onResume pings
     * the companion app and checks the default-launcher state. The click and change handlers send
     * analytics, keep premium options behind the VIP screen and apply theme or icon changes.
     */
    public static class MySettingsFragment extends SettingsComponent.LauncherSettingsFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        @Nullable
        private CustomIconPreference iconPackPreference = null;
        /**
         * Set to the host activity in onCreate; the change handlers use it for theme reloads and
         * icon-pack work, and it is null before onCreate.
         */
        private Context context;

        /**
         * Fills the companion preference's summary with the version string sent back in reply to
         * the ping from onResume. Until a reply arrives, the summary keeps the not-installed text
         * that onResume set.
         */
        BroadcastReceiver pingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String version = intent.getStringExtra("com.hdeva.launcher.AT_A_GLANCE_PING_RESPONSE");
                Preference preference = findPreference("pref_smartspace_companion");
                if (preference != null) {
                    preference.setSummary(context.getString(R.string.companion_app_version_x, version));
                }
            }
        };

        /**
         * Returns null when the fragment is detached or hosted by another activity type, so
         * callers check it before using the ad methods.
         */
        @Nullable
        private SettingsActivity getSettingsActivity() {
            if (getActivity() instanceof SettingsActivity)
                return (SettingsActivity) getActivity();
            return null;
        }

        /**
         * Syncs the three companion-app switches and the master switch. An installed companion app
         * forces its switch on, locks it and shows a control summary. Otherwise the switch shows
         * its stored value and is enabled only while the master switch's stored value is true. The
         * master switch is locked on when all three apps are installed.
         */
        private void updateOptimizationSwitches() {
            SwitchPreference gameBoosterSwitch = (SwitchPreference) findPreference("pref_optimization_games");
            SwitchPreference appLockSwitch = (SwitchPreference) findPreference("pref_optimization_security");
            SwitchPreference netOptimizerSwitch = (SwitchPreference) findPreference("pref_optimization_network");
            SwitchPreference aiAllSwitch = (SwitchPreference) findPreference("pref_optimization_ai_all_switch");

            // If any of the four switches is absent from the loaded hierarchy, nothing is changed,
            // so the null checks below always pass.
            if (anyNull(gameBoosterSwitch, netOptimizerSwitch, appLockSwitch, aiAllSwitch))
                return;

            // An app counts as installed here only if it has a launch intent; see isAppInstalled.
            boolean gameBoosterInstalled = isAppInstalled("com.valsalor.gamebooster3");
            boolean appLockInstalled = isAppInstalled("com.martianmode.applock");
            boolean netOptimizerInstalled = isAppInstalled("com.valsalor.netoptimizer");
            // Enablement is read from the master switch's own SharedPreferences, while the checked
            // states below come from DeviceUtils.getOptimizationPrefs.
            boolean isChecked = aiAllSwitch.getSharedPreferences().getBoolean("pref_optimization_ai_all_switch", false);

            // Example: the game booster app is installed, the other two are not, and the stored
            // master value is false. This switch is then checked and disabled; the other two are
            // disabled and show their stored values; the master keeps its stored value and gets a
            // listener. Only switches that are not locked get the change listener.
            if (gameBoosterSwitch != null) {
                if (gameBoosterInstalled) {
                    gameBoosterSwitch.setChecked(true);
                    gameBoosterSwitch.setEnabled(false);
                    gameBoosterSwitch.setSummary(R.string.under_game_booster_control);
                } else {
                    gameBoosterSwitch.setEnabled(isChecked);
                    gameBoosterSwitch.setChecked(DeviceUtils.getOptimizationPrefs(getActivity()).getBoolean("pref_optimization_games", false));
                    gameBoosterSwitch.setOnPreferenceChangeListener(this);
                }
            }

            if (appLockSwitch != null) {
                if (appLockInstalled) {
                    appLockSwitch.setChecked(true);
                    appLockSwitch.setEnabled(false);
                    appLockSwitch.setSummary(R.string.under_app_locker_control);
                } else {
                    appLockSwitch.setEnabled(isChecked);
                    appLockSwitch.setChecked(DeviceUtils.getOptimizationPrefs(getActivity()).getBoolean("pref_optimization_security", false));
                    appLockSwitch.setOnPreferenceChangeListener(this);
                }
            }

            if (netOptimizerSwitch != null) {
                if (netOptimizerInstalled) {
                    netOptimizerSwitch.setChecked(true);
                    netOptimizerSwitch.setEnabled(false);
                    netOptimizerSwitch.setSummary(R.string.under_net_optimizer_control);
                } else {
                    netOptimizerSwitch.setEnabled(isChecked);
                    netOptimizerSwitch.setChecked(DeviceUtils.getOptimizationPrefs(getActivity()).getBoolean("pref_optimization_network", false));
                    netOptimizerSwitch.setOnPreferenceChangeListener(this);
                }
            }

            // When all three apps are installed, every companion switch above was locked on, so
            // the master switch is locked on as well.
            if (appLockInstalled && gameBoosterInstalled && netOptimizerInstalled) {
                aiAllSwitch.setChecked(true);
                aiAllSwitch.setEnabled(false);
                aiAllSwitch.setSummary(R.string.device_already_optimized);
            } else {
                aiAllSwitch.setChecked(DeviceUtils.getOptimizationPrefs(getActivity()).getBoolean("pref_optimization_ai_all_switch", false));
                aiAllSwitch.setOnPreferenceChangeListener(this);
            }
        }

        /**
         * True when the activity already holds an inflated ad card. forceInflate is false, so
         * checking builds no new card.
         */
        private boolean hasAdView() {
            return getSettingsActivity() != null && getSettingsActivity().getAdView(false, getListView()) != null;
        }

        /**
         * Whether any of the provided objects are null.
         */
        private boolean anyNull(Object... values) {
            // Stops at the first null; an empty argument list returns false.
            for (Object value : values) {
                if (value == null)
                    return true;
            }

            return false;
        }

        /**
         * Checks if the string candidate is equal with any of the values
         * provided.
         *
         * @param candidate The comparison string.
         * @param values    The data to compare from.
         * @return True if the string candidate is present in the values array,
         * false otherwise.
         */
        private boolean containsString(String candidate, String... values) {
            // Calls equals on each entry, so a null entry in values throws; a null candidate
            // matches nothing.
            for (String s : values)
                if (s.equals(candidate))
                    return true;
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);
        }

        /**
         * Runs after super.onCreate, which in the androidx preference fragments builds the
         * hierarchy through onCreatePreferences, so the findPreference calls below can see it.
         * Absent preferences are handled by null checks or by catching NullPointerException.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getActivity();
            // Android 10 (Q) and later get a theme list that includes a night-mode entry.
            boolean isAtLeastQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

            // Runs before the other setup, so the optimization switches are in their locked or
            // enabled state before the user can see them.
            updateOptimizationSwitches();

            Preference p = findPreference("pref_not_default_launcher");
            final PreferenceScreen parent = (PreferenceScreen) findPreference("pref_parent");
            if (p != null && parent != null) {
                // The not-default-launcher prompt is removed when this app is already the default
                // home app. Otherwise its clicks go to onPreferenceClick.
                if (DeviceUtils.isDefaultLauncher(getActivity())) {
                    parent.removePreference(p);
                } else {
                    p.setOnPreferenceClickListener(this);
                }
            }

            // The version summary comes from this package's own PackageInfo; if that cannot be
            // read, the error is only logged and the summary is left unchanged.
            Preference about_app_version = findPreference("about_app_version");
            if (about_app_version != null) {
                PackageManager pm = context.getPackageManager();
                try {
                    String version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
                    about_app_version.setSummary(version);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("SettingsComponent", "Unable to load my own package info", e);
                }
            }

            // Every listed preference reports to onPreferenceChange, and setChangeListeners skips
            // any key that is not present. pref_theme is also registered for clicks below, so the
            // premium check on clicks runs before any value change.
            setChangeListeners(this, findPreference("pref_theme"), findPreference("pref_bottom_search_bar"), findPreference("pref_top_search_bar"), findPreference("pref_physical_animation"), findPreference("pref_transparent_navigation_bar"), findPreference("pref_extra_bottom_padding"), findPreference("pref_grid_columns"), findPreference("pref_grid_rows"), findPreference("pref_hotseat_icons"), findPreference("pref_colored_g_icon"), findPreference("pref_icon_size"), findPreference("pref_icon_text_size"), findPreference("pref_hotseat_background"), findPreference("pref_dark_bottom_search_bar"), findPreference("pref_dark_top_search_bar"), findPreference("pref_label_hidden_on_desktop"), findPreference("pref_label_hidden_on_all_apps"), findPreference("pref_qsb_voice_icon"), findPreference("pref_black_colors"), findPreference("pref_show_caret"), findPreference("pref_generate_adaptive_icons"), findPreference("pref_generated_adaptive_background"), findPreference("pref_allow_to_line_labels"), findPreference("pref_show_predictions"));
            // Casts to ListPreference, so a preference of another type under this key throws
            // ClassCastException.
            IconShapeUtils.setupShapePreference((ListPreference) findPreference("pref_override_icon_shape"));

            // Click listeners are added in two batches: premium-gated options first, then the
            // reset, about and privacy entries.
            bindClickListeners();
            setClickListeners(this, findPreference("restart_lean_launcher"), findPreference("pref_reset_app_icons"), findPreference("pref_reset_app_names"), findPreference("pref_reset_app_visibility"), findPreference("pref_reset_app_visibility_on_default_icon_pack"), findPreference("about_lean"), findPreference("privacy_policy"), findPreference("terms_of_use"), findPreference("pref_privacy_screen"));

            // Hide the minus one screen option when the Google app is missing or disabled
            try {
                // A disabled package is treated like one that is not installed: the code throws
                // NameNotFoundException into the same catch block.
                ApplicationInfo searchLogoHandler = context.getPackageManager().getApplicationInfo("com.google.android.googlequicksearchbox", 0);
                if (!searchLogoHandler.enabled) {
                    throw new PackageManager.NameNotFoundException();
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                try {
                    // If the feed screen is absent, the NullPointerException is caught and nothing
                    // is removed.
                    PreferenceScreen feed_screen = (PreferenceScreen) getPreferenceScreen().findPreference("pref_feed_screen");
                    feed_screen.removePreference(findPreference("pref_enable_minus_one"));
                }
                catch (NullPointerException ignored) {

                }
            }

            // Without adaptive-icon support, both generation options are dropped from the icons
            // category. The two removals share one try, so if the first path is absent, the second
            // does not run either.
            if (!DeviceUtils.adaptiveIconsSupported) {
                try {
                    ((PreferenceCategory)((PreferenceScreen) getPreferenceScreen().findPreference("pref_edit_apps_screen")).findPreference("pref_icons_category")).removePreference(findPreference("pref_generate_adaptive_icons"));
                    ((PreferenceCategory)((PreferenceScreen) getPreferenceScreen().findPreference("pref_edit_apps_screen")).findPreference("pref_icons_category")).removePreference(findPreference("pref_generated_adaptive_background"));
                }
                catch (NullPointerException ignored) {

                }
            }

            // When the device does not allow the icon shape to change, the shape option is removed
            // from the same icons category.
            if (DeviceUtils.iconShapeLocked) {
                try {
                    ((PreferenceCategory)((PreferenceScreen) getPreferenceScreen().findPreference("pref_edit_apps_screen")).findPreference("pref_icons_category")).removePreference(findPreference("pref_override_icon_shape"));
                }
                catch (NullPointerException ignored) {

                }
            }

            // Kept in a field so onResume can rebuild its entries. The cast throws if this key
            // maps to a preference of another type.
            iconPackPreference = (CustomIconPreference) findPreference("pref_icon_pack");
            if (iconPackPreference != null)
                iconPackPreference.setOnPreferenceChangeListener(this);

            // Requires a CustomListPreference. On older versions the entries defined in the layout
            // stay in place.
            CustomListPreference theme = (CustomListPreference) findPreference("pref_theme");
            if (theme != null && isAtLeastQ) {
                theme.setEntries(R.array.theme_names_with_night_mode);
                theme.setEntryValues(R.array.theme_values_with_night_mode);
            }

            // The debug panel binds to the same preference that shows the app version.
            Preference debugPanelPref = findPreference("about_app_version");
            if (debugPanelPref != null)
                DebugPanelPrefs.bindPreference(this, debugPanelPref);

        }

        /**
         * Only the root screen, keyed pref_parent, gets the wrapper adapter. Nested screens, and a
         * fragment not hosted by SettingsActivity, use the default adapter.
         */
        @Override
        protected RecyclerView.Adapter<?> onCreateAdapter(PreferenceScreen preferenceScreen) {
            if (getSettingsActivity() == null || preferenceScreen == null || !"pref_parent".equals(preferenceScreen.getKey())) {
                return super.onCreateAdapter(preferenceScreen);
            }

            // Users who are not premium get the ad card, rebuilt from the cached source when there
            // is one. Premium users get null, so the wrapper shows no ad.
            RecyclerView.Adapter<?> adapter = new PreferenceWrapperAdapter(preferenceScreen, !com.syvano.purchases.PurchaseManager.isPremiumUnlocked() ? getSettingsActivity().getAdView(true, getListView()) : null);
            // When the host is an AppCompatActivity with an action bar, the bar takes the root
            // screen's title and the primary colour as background.
            if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(preferenceScreen.getTitle());
                ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            }
            return adapter;
        }

        /**
         * Destroys the ad for the current unit id before the view is torn down.
         */
        @Override
        public void onDestroyView() {
            AdManager.destroyAd(AdUnitIds.getUnitId());
            super.onDestroyView();
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Null when this screen has no subscription preference; both branches below check for
            // that.
            SubscriptionPreference subscriptionPreference = findPreference("pref_subscription_status");

            // The widget needs the preference's host view. If that view is not bound yet, creation
            // waits for the pending action. The ran field is never read.
            Runnable createSubscriptionWidget = new Runnable() {
                private boolean ran = false;

                @Override
                public void run() {
                    PurchaseManager.createWidget(
                            new HostRef(subscriptionPreference.getItemView()),
                            SubscriptionViewBinder.builder(MySettingsFragment.this)
                                    .setLabels(true, subscriptionPreference.getSecondarySummaryView())
                                    .setAlpha(0.38f, subscriptionPreference.getIconView())
                                    .setFlags(false, false, subscriptionPreference.getItemView())
                                    .setClickEvent(subscriptionPreference.getItemView(), "Settings_manage_subscription_click")
                                    .build(),
                            subscriptionPreference.getTitleView(),
                            subscriptionPreference.getSummaryView(),
                            true);
                }
            };

            // If the row view already exists, the widget is built now; otherwise the same action
            // is handed to the preference through setPendingAction.
            if (subscriptionPreference != null && subscriptionPreference.getItemView() != null) {
                createSubscriptionWidget.run();
            } else if (subscriptionPreference != null) {
                subscriptionPreference.setPendingAction(createSubscriptionWidget::run);
            }

            // An ad is loaded only when none is inflated yet and the list uses the wrapper
            // adapter, which happens on the root screen.
            if (!hasAdView() && getListView() != null && getListView().getAdapter() instanceof PreferenceWrapperAdapter) {
                // onLoaded and onError are empty; only onResult changes the screen.
                AdManager.loadWithCallback(view.getContext().getApplicationContext(), AdUnitIds.getUnitId(), new AdLoadCallback() {
                    @Override
                    public void onLoaded() {

                    }

                    // Checks the adapter again, because the list may have been rebuilt while the
                    // ad was loading.
                    private void applyAdView(ViewGroup adLayout) {
                        if (getListView() != null && getListView().getAdapter() instanceof PreferenceWrapperAdapter)
                            ((PreferenceWrapperAdapter) getListView().getAdapter()).setNativeAdView(adLayout);
                    }

                    @Override
                    public void onResult(Object result) {
                        // The result can arrive after the fragment has left its activity, so it is
                        // dropped unless the fragment is still added and hosted by
                        // SettingsActivity.
                        if (isAdded() && getSettingsActivity() != null) {
                            // inflateAdView also caches the source in the activity, so adapters
                            // built later by onCreateAdapter reuse it. A null card leaves the
                            // adapter unchanged.
                            ViewGroup adView = getSettingsActivity().inflateAdView(result, AdUnitIds.getUnitId(), getListView());
                            if (adView != null) {
                                applyAdView(adView);
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable String errorMessage) {

                    }
                });
            }
        }

        /**
         * Invokes the {@link Preference#setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener)}
         * method of every preference provided.
         *
         * @param onPreferenceChangeListener The listener instance.
         * @param preferences                The preferences to register the listener to.
         */
        private void setChangeListeners(@Nullable Preference.OnPreferenceChangeListener onPreferenceChangeListener, Preference... preferences) {
            // Null entries are skipped, so callers can pass findPreference results straight in.
            for (Preference pref : preferences)
                if (pref != null)
                    pref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }

        /**
         * Invokes the {@link Preference#setOnPreferenceClickListener(Preference.OnPreferenceClickListener)}
         * method of every preference provided.
         *
         * @param onPreferenceClickListener The listener instance.
         * @param preferences               The preferences to register the listener to.
         */
        private void setClickListeners(@Nullable Preference.OnPreferenceClickListener onPreferenceClickListener, Preference... preferences) {
            // Same null handling as setChangeListeners; a null listener clears any click listener
            // set earlier.
            for (Preference pref : preferences)
                if (pref != null)
                    pref.setOnPreferenceClickListener(onPreferenceClickListener);
        }

        /**
         * <p>Binds click listeners to the required preferences. This will register
         * this class as the listener to the click event of these preferences.
         * </p><p>
         * The callback registered will issue the paywall.
         * </p>
         */
        private void bindClickListeners() {
            setClickListeners(this, findPreference("pref_one_finger_down"), findPreference("pref_two_finger_down"), findPreference("pref_caret_long_press"), findPreference("pref_home_action"), findPreference("pref_lock_desktop"), findPreference("pref_theme"), findPreference("pref_black_colors"), findPreference("pref_dark_bottom_search_bar"), findPreference("pref_dark_top_search_bar"), findPreference("pref_double_tap_to_lock"), findPreference("pref_override_icon_shape"), findPreference("pref_icon_pack"));
        }

        /**
         * Runs on every resume. It rebuilds the icon pack entries, resets the companion version
         * and pings the companion app again, and checks the default-launcher state.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (iconPackPreference != null) {
                iconPackPreference.rebuildIconEntries();
            }

            // The summary is reset to the not-installed text before the ping; pingReceiver
            // overwrites it only if a reply arrives.
            Preference pref = findPreference("pref_smartspace_companion");
            if (pref != null)
                pref.setSummary(getString(R.string.companion_app_not_installed));
            if (getActivity() != null) {
                // Registered here and unregistered in onPause, so the receiver is registered only
                // while resumed. Exported: the reply comes from the companion app.
                ContextCompat.registerReceiver(getActivity(), pingReceiver, new IntentFilter("com.hdeva.launcher.AT_A_GLANCE_PING_RESPONSE"), ContextCompat.RECEIVER_EXPORTED);
                // setPackage limits the ping to a single package, instead of every receiver of
                // this action.
                getActivity().sendBroadcast(new Intent("com.hdeva.launcher.AT_A_GLANCE_PING").setPackage("com.google.android.apps.nexuslauncher"));
            }

            // defaultLauncherClicked is set when the user opened the system default-app settings
            // from this screen. It is read and then removed at once, so the success event is sent
            // once per click.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            final boolean isDefaultLauncherclicked = prefs.getBoolean("defaultLauncherClicked", false);

            final boolean isDefaultLauncher = DeviceUtils.isDefaultLauncher(getActivity());
            prefs.edit().remove("defaultLauncherClicked").apply();
            // If the app became the default while the user was away, the prompt is removed without
            // recreating the screen.
            if (isDefaultLauncher) {
                final Preference p = findPreference("pref_not_default_launcher");
                final PreferenceScreen parent = (PreferenceScreen) findPreference(
                        "pref_parent");
                if (p != null && parent != null) {
                    parent.removePreference(p);
                }
            }
            // The current default state is logged on every resume, not only after a click.
            StatsLogger.forContext(getActivity()).log("BL_DefaultLauncher_Stat", isDefaultLauncher).send();

            if (isDefaultLauncherclicked) {
                LauncherStateStore.checkDefaultLauncher(getActivity());
                BGNAnalytics.event(getActivity(), "HomeSettings_DefaultLauncher").put("is_success", isDefaultLauncher).send();
            }
        }

        @Override
        public void onPause() {
            // Unregisters before super.onPause, pairing with the registration in onResume; both
            // depend on getActivity being non-null.
            if (getActivity() != null)
                getActivity().unregisterReceiver(pingReceiver);
            super.onPause();
        }

        /**
         * Returning false lets the framework carry on with the preference's default action, such
         * as opening its list dialog or nested screen; returning true consumes the click. The
         * navigation cases only send analytics and break, so they return false.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "pref_about_screen":
                    BGNAnalytics.event(getActivity(), "BGNSettings_About_click").send();
                    break;
                case "pref_gestures":
                    BGNAnalytics.event(getActivity(), "BGNSettings_G&A_click").send();
                    break;
                case "pref_look_and_feel_screen":
                    BGNAnalytics.event(getActivity(), "BGNSettings_Look&Feel_click").send();
                    break;
                case "pref_shortcut_screen":
                    BGNAnalytics.event(getActivity(), "BGNSettings_Shortcuts_click").send();
                    break;
                case "pref_search_screen":
                    BGNAnalytics.event(getActivity(), "BGNSettings_Search_click").send();
                    break;
                case "pref_edit_apps_screen":
                    BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_click").send();
                    break;
                case "pref_optimization_ai":
                    BGNAnalytics.event(getActivity(), "BGNSettings_OAI_click").send();
                    return true;
                case "pref_other_screen":
                    BGNAnalytics.event(getActivity(), "BGNSettings_Other_click").send();
                    break;
                case "pref_reset_app_visibility":
                    if (getFragmentManager() != null) {
                        new ResetVisibilityDialog().show(getFragmentManager(), preference.getKey());
                    }
                    BGNAnalytics.event(preference.getContext(), "HomeSettings_ResetAppName").send();
                    return true;
                case "pref_home_action":
                case "pref_double_tap_to_lock":
                case "pref_theme":
                case "pref_caret_long_press":
                case "pref_icon_pack":
                case "pref_dark_bottom_search_bar":
                case "pref_dark_top_search_bar":
                case "pref_one_finger_down":
                case "pref_two_finger_down":
                case "pref_black_colors":
                case "pref_override_icon_shape":

                    // Premium users get the normal behaviour because false is returned. For
                    // everyone else the click is consumed with true, so the option's own dialog
                    // does not open.
                    if (com.syvano.purchases.PurchaseManager.isPremiumUnlocked()) return false;
                    if (!isAdded()) return false;

                    // The VIP screen starts only for preferences that implement
                    // InternalChangeAware and report isInternalChange; other clicks from
                    // non-premium users are consumed without any action. Before the screen starts,
                    // the overlay flag and the tracking events are cleared and the source is
                    // recorded.
                    if (preference instanceof InternalChangeAware && ((InternalChangeAware) preference).isInternalChange()) {
                        Context context = preference.getContext();

                        OverlayState.overlayVisible = false;
                        PurchaseManager.clearTrackingEvents();
                        // getVipSourceName returns "settings" for every key, so that is the value
                        // stored here.
                        vipSource = getVipSourceName(preference.getKey());

                        String event = getVipClickEvent(preference);
                        BGNAnalytics.event(context, event).send();

                        startActivity(new Intent(context, VIPActivityMainProcess.class));
                    }
                    return true;
                case "pref_icon_badging":
                    BGNAnalytics.event(getActivity(), "BGNSettings_NotificationDots_click").send();
                    return true;
                // A pending state and a click flag are saved around opening the system settings;
                // onResume later reads the flag to report whether the app became the default.
                case "pref_not_default_launcher":
                    if (getActivity() != null) {
                        BGNAnalytics.event(getActivity(), "BGNSettings_NDL_click").send();
                        LauncherStateStore.setPendingState(getActivity(), LauncherState.DEF_LAUNCHER_PENDING_FROM_SETTINGS);
                        DeviceUtils.openDefaultLauncherSettings(getActivity());
                        preference.getSharedPreferences().edit()
                                .putBoolean("defaultLauncherClicked", true).apply();
                    }
                    return true;
                case "about_lean":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_About_BL_click").send();
                    // Opens the URL through openUrl, then breaks, so the method returns false.
                    openUrl(getString(R.string.bgn_github_url));
                    break;
                case "pref_reset_app_icons":
                    if (getFragmentManager() != null) {
                        new ResetIconsDialog().show(getFragmentManager(), preference.getKey());
                    }
                    BGNAnalytics.event(preference.getContext(), "HomeSettings_ResetAppName").send();
                    return true;
                case "pref_reset_app_names":
                    if (getFragmentManager() != null) {
                        new ResetNamesDialog().show(getFragmentManager(), preference.getKey());
                    }
                    BGNAnalytics.event(preference.getContext(), "HomeSettings_ResetAppName").send();
                    return true;
                case "pref_privacy_screen":
                    // Without an activity the click is still consumed. The privacy screen picks
                    // its dark or light activity from LeanSettings.isDark, given whether the
                    // wallpaper supports a dark theme.
                    if (getActivity() == null)
                        return true;
                    boolean darkTheme = LeanSettings.isDark(getActivity(), WallpaperColorTracker.getInstance(getActivity()).isDarkThemeSupported());
                    Intent intent = new Intent(getActivity(), darkTheme ? PrivacyActivityDark.class : PrivacyActivityLight.class);
                    startActivity(intent);
                    return true;
                case "privacy_policy":
                    UrlOpener.openPrivacyPolicy(preference.getContext(), "BGNSettings_About_PP_click");
                    break;
                case "terms_of_use":
                    UrlOpener.openTermsOfUse(preference.getContext(), "BGNSettings_About_TOU_click");
                    break;
                case "open_source_licenses":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_About_OSL_click").send();
                    break;
                case "restart_lean_launcher":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_About_RBGNL_click").send();
                    LeanUtils.restart(getActivity());
                    return true;

                case "pref_smartspace_settings":
                    SmartspaceSettings.getInstance(context).open();
                    return true;

                // The companion app is launched only when installed, and the fade applies to that
                // launch. While the fragment is attached, the click is consumed in either case.
                case "pref_network_auto_optimize_screen":
                    if (!isAdded()) return false;
                    if (getActivity() != null && NetOptimizerChecker.isInstalled(getActivity())) {
                        startActivity(getActivity().getPackageManager().getLaunchIntentForPackage("com.valsalor.netoptimizer"));
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    return true;
            }
            // Keys not listed above return false, which leaves the click to the framework.
            return false;
        }

        /**
         * Get the corresponding VIP event name to notify when the VIP dialog/activity opens.
         *
         * @param p The preference.
         * @return The event name to send to the Analytics server.
         */
        @Size(max = 37)
        private String getVipClickEvent(Preference p) {
            // Keys not listed return an empty name. The longest value,
            // Settings_home_screen_action_vip_click, has 37 characters, which is the bound that
            // @Size declares.
            switch (p.getKey()) {
                case "pref_home_action":
                    return "Settings_home_screen_action_vip_click";
                case "pref_one_finger_down":
                    return "Settings_swipe_onefinger_vip_click";
                case "pref_two_finger_down":
                    return "Settings_swipe_twofinger_vip_click";
                case "pref_double_tap_to_lock":
                    return "Settings_double_tap_to_lock_click";
                case "pref_lock_desktop":
                    return "Settings_lock_desktop_vip_click";
                case "pref_theme":
                    return "Settings_theme_vip_click";
                case "pref_dark_bottom_search_bar":
                    return "Settings_dark_google_search_vip_click";
                case "pref_dark_top_search_bar":
                    return "Settings_dark_app_search_vip_click";
                case "pref_black_colors":
                    return "Settings_black_colors_vip_click";
                case "pref_caret_long_press":
                    return "Settings_search_apps_vip_click";
                case "pref_icon_pack":
                    return "Settings_icon_pack_vip_click";
                case "pref_override_icon_shape":
                    return "Settings_change_icon_shape_vip_click";
            }

            return "";
        }

        /**
         * Ignores its argument and returns "settings" for every preference.
         */
        private String getVipSourceName(@NonNull String preferenceKey) {
            return "settings";
        }

        /**
         * The return value controls storage: true lets the preference store newValue, false
         * rejects it. Cases that still need the value applied call setChecked or setValue
         * themselves before returning false. Cases that only break keep the value that was already
         * stored.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            switch (preference.getKey()) {
                case "pref_transparent_navigation_bar":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Other_TNB_switch").put("user_choice", newValue).send();
                    return true;
                case "pref_lock_desktop":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Other_LD_switch").put("user_choice", newValue).send();
                    break;
                case "pref_allowRotation":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Other_AHSR_switch").put("user_choice", newValue).send();
                    break;
                case "pref_physical_animation":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Other_PA_switch").put("user_choice", newValue).send();
                    return true;
                case "pref_double_tap_to_lock":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_G&A_DTTL_switch").put("user_choice", newValue).send();
                    break;
                case "pref_one_finger_down":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_G&A_SDOF_switch").put("user_choice", newValue).send();
                    break;
                case "pref_two_finger_down":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_G&A_SDTF_switch").put("user_choice", newValue).send();
                    break;
                case "pref_caret_long_press":
                    BGNAnalytics.event(getActivity(), "BGNSettings_G&A_SA_switch").put("user_choice", newValue).send();
                    break;
                case "pref_home_action":
                    if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        // Logs the position of the chosen value in the entry list, or -1 if the
                        // value is not in it.
                        int index = listPreference.findIndexOfValue((String) newValue);
                        BGNAnalytics.event(preference.getContext(), "BGNSettings_G&A_HAOHS_switch").put("user_choice", index).send();
                    }
                    break;
                case "pref_auto_optimize":
                case "pref_optimization_network":
                    // Sends a local broadcast inside this app about the network switch change.
                    // Both keys share this handler and return true, so the value is stored.
                    if (getActivity() != null)
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.martianmode.discoverylauncher.NET_OPTIMIZER_REMOVED"));
                    BGNAnalytics.event(getActivity(), "BGNSettings_OAI_NO_switch").put("user_choice", newValue).send();
                    return true;
                case "pref_optimization_games":
                    BGNAnalytics.event(getActivity(), "BGNSettings_OAI_GO_switch").put("user_choice", newValue).send();
                    return true;
                case "pref_optimization_security":
                    BGNAnalytics.event(getActivity(), "BGNSettings_OAI_SL_switch").put("status", newValue).send();
                    return true;
                case "pref_optimization_ai_all_switch":
                    SwitchPreference batteryOptimizerswitch = (SwitchPreference)findPreference("pref_optimization_battery");
                    SwitchPreference gameBoosterswitch = (SwitchPreference)findPreference("pref_optimization_games");
                    SwitchPreference appLockswitch = (SwitchPreference)findPreference("pref_optimization_security");
                    SwitchPreference netOptimizer = (SwitchPreference)findPreference("pref_optimization_network");
                    // Example: turning the master switch on enables each companion switch whose
                    // app is not installed, while installed ones stay locked. Returning true
                    // stores the master value.
                    boolean isChecked = (boolean) newValue;

                    if (gameBoosterswitch != null && !isAppInstalled("com.valsalor.gamebooster3")) {
                        gameBoosterswitch.setEnabled(isChecked);
                    }
                    if (appLockswitch != null && !isAppInstalled("com.martianmode.applock")) {
                        appLockswitch.setEnabled(isChecked);
                    }
                    if (netOptimizer != null && !isAppInstalled("com.valsalor.netoptimizer")) {
                        netOptimizer.setEnabled(isChecked);
                    }

                    BGNAnalytics.event(getActivity(), "BGNSettings_OAI_EOEI_switch").put("user_choice", newValue).send();
                    StatsLogger.forContext(getActivity()).log("BL_OptimizationAI_Stat", newValue).send();
                    return true;
                case "pref_shortcut_locked_edit":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Shortcuts_DILE_switch").put("user_choice", newValue).send();
                    break;
                case "pref_shortcut_unlocked_edit":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Shortcuts_DIUE_switch").put("user_choice", newValue).send();
                    break;
                case "pref_shortcut_unlocked_uninstall":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Shortcuts_DIUU_switch").put("user_choice", newValue).send();
                    break;
                case "pref_page_indicator":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_SPI_switch").put("user_choice", newValue).send();
                    break;
                case "pref_hide_apps":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_EditApps_HA_click").put("status", newValue).send();
                    break;
                case "pref_add_icon_to_home":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Other_AITHS_switch").put("user_choice", newValue).send();
                    break;
                case "pref_shortcut_unlocked_widgets":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Shortcuts_DIUW_switch").put("user_choice", newValue).send();
                    break;
                case "pref_shortcut_locked_uninstall":
                    BGNAnalytics.event(preference.getContext(), "BGNSettings_Shortcuts_DILU_switch").put("user_choice", newValue).send();
                    break;
                // The value is set on the list preference by hand, and consumePendingValueChange
                // then decides whether to continue. If it returns false, the method returns true
                // at once, with no theme work and no analytics.
                case "pref_theme":
                case "pref_date_format":
                case "pref_hotseat_background":
                    // Stays -1 unless the preference is a CustomListPreference, and in that case
                    // the analytics below are skipped.
                    int entryIndex = -1;
                    if (preference instanceof CustomListPreference) {
                        CustomListPreference listPref = (CustomListPreference) preference;
                        String oldValue = listPref.getValue();
                        listPref.setValue((String) newValue);
                        if (!listPref.consumePendingValueChange())
                            return true;
                        entryIndex = listPref.findIndexOfValue((String) newValue);
                        // When compareOldToNewDifference reports a difference for the old theme,
                        // the three dark options are set to the opposite of whether the old theme
                        // was dark, and the activity is recreated to show the new theme. Example:
                        // with a dark old theme, all three become false.
                        if (getActivity() != null && LeanSettings.compareOldToNewDifference(preference.getContext(), oldValue)) {
                            boolean wasDark = LeanSettings.isThemeDark(preference.getContext(), oldValue);
                            getPreferenceManager().getSharedPreferences().edit()
                                    .putBoolean("pref_dark_bottom_search_bar", !wasDark)
                                    .putBoolean("pref_dark_top_search_bar", !wasDark)
                                    .putBoolean("pref_black_colors", !wasDark).apply();
                            getActivity().recreate();
                        }
                    }

                    // The theme itself reloads live only for premium users, while date format and
                    // hotseat background reload for everyone. If the live reload fails, settings
                    // are marked dirty, so the activity restarts the launcher on pause.
                    if (!"pref_theme".equals(preference.getKey()) || com.syvano.purchases.PurchaseManager.isPremiumUnlocked()) {
                        if (!LeanUtils.reloadTheme(context))
                            LeanSettings.setLeanSettingsDirty(context);
                    }

                    // Only the theme and the hotseat background send the chosen index; the date
                    // format sends nothing.
                    if (entryIndex >= 0) {
                        switch (preference.getKey()) {
                            case "pref_theme":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_Theme_click").put("user_choice", entryIndex).send();
                                break;
                            case "pref_hotseat_background":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_HB_click").put("user_choice", entryIndex).send();
                                break;
                        }
                    }
                    break;
                case "pref_extra_bottom_padding":
                case "pref_bottom_search_bar":
                case "pref_top_search_bar":
                case "pref_dark_bottom_search_bar":
                case "pref_dark_top_search_bar":
                case "pref_label_hidden_on_desktop":
                case "pref_label_hidden_on_all_apps":
                case "pref_qsb_voice_icon":
                case "pref_colored_g_icon":
                case "pref_black_colors":
                case "pref_show_caret":
                case "pref_allow_to_line_labels":
                    // Three of these options are premium, and for them the live reload runs only
                    // when premium is unlocked.
                    boolean needsReopen = containsString(preference.getKey(), "pref_dark_bottom_search_bar", "pref_dark_top_search_bar", "pref_black_colors");

                    // The switch state is set here because the method ends with false, which stops
                    // the preference from storing the value itself.
                    if (preference instanceof TwoStatePreference) {
                        TwoStatePreference pref = (TwoStatePreference) preference;
                        final boolean val = (Boolean) newValue;
                        pref.setChecked(val);
                    }

                    if (!needsReopen || com.syvano.purchases.PurchaseManager.isPremiumUnlocked()) {
                        // If reloading the theme fails, mark the settings as dirty.
                        if (!LeanUtils.reloadTheme(context))
                            LeanSettings.setLeanSettingsDirty(context);
                    }

                    switch (preference.getKey()) {
                        case "pref_allow_to_line_labels":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_EditApps_ATLL_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_label_hidden_on_desktop":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_EditApps_HAND_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_label_hidden_on_all_apps":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_EditApps_HANAD_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_bottom_search_bar":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Search_GSB_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_top_search_bar":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Search_ASB_switch").put("status", newValue).send();
                            break;
                        case "pref_dark_bottom_search_bar":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_DGSB_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_dark_top_search_bar":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_DASB_switch").put("status", newValue).send();
                            break;
                        case "pref_extra_bottom_padding":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Search_EBP_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_black_colors":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_BC_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_colored_g_icon":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Search_FCI_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_show_caret":
                            BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_SC_switch").put("user_choice", newValue).send();
                            break;
                        case "pref_qsb_voice_icon":
                            BGNAnalytics.event(preference.getContext(), "HomeSettings_VoiceSearchShortcut").put("status", newValue).send();
                            break;
                        case "pref_search_provider":
                            if (preference instanceof ListPreference) {
                                ListPreference listPref = (ListPreference) preference;
                                int position = listPref.findIndexOfValue(String.valueOf(newValue));
                                BGNAnalytics.event(getActivity(), "BGNSettings_Search_SP_click").put("user_choice", position).send();
                            }

                            break;
                    }
                    break;
                case "pref_grid_columns":
                case "pref_grid_rows":
                case "pref_icon_size":
                case "pref_icon_text_size":
                case "pref_hotseat_icons":
                   // The value is stored through setValue, and settings are marked dirty in every
                   // case, so the change takes effect through the restart in the activity's
                   // onPause.
                   int index = -1;
                    if (preference instanceof ListPreference) {
                        ListPreference listPref = (ListPreference) preference;
                        listPref.setValue((String) newValue);
                        index = listPref.findIndexOfValue((String) newValue);
                    }

                    LeanSettings.setLeanSettingsDirty(context);

                    if (index >= 0) {
                        switch (preference.getKey()) {
                            case "pref_grid_columns":
                                // The logged value is index + 2 when index is 0, and -1 for any
                                // higher index; for example, index 0 logs 2 and index 3 logs -1.
                                // The same mapping is used for all five keys.
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_GC_click").put("user_choice", index <= 0 ? index + 2 : -1).send();
                                break;
                            case "pref_grid_rows":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_GR_click").put("user_choice", index <= 0 ? index + 2 : -1).send();
                                break;
                            case "pref_icon_size":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_IS_click").put("user_choice", index <= 0 ? index + 2 : -1).send();
                                break;
                            case "pref_icon_text_size":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_ILS_click").put("user_choice", index <= 0 ? index + 2 : -1).send();
                                break;
                            case "pref_hotseat_icons":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_Look&Feel_HI_click").put("user_choice", index <= 0 ? index + 2 : -1).send();
                                break;
                        }
                    }
                    break;
                case "pref_icon_pack":
                {
                    // For premium users, a pack different from the current one is saved and the
                    // icons are reloaded behind a loading dialog. Choosing the pack already in use
                    // does nothing. Returning true stores the value.
                    if (com.syvano.purchases.PurchaseManager.isPremiumUnlocked()) {
                        if (!IconPackHelper.getIconPack(context).equals(newValue)) {
                            // The dialog is indeterminate and cannot be cancelled by the user, so
                            // only the delayed cancel below removes it, after 1000 ms, however
                            // long the reload takes.
                            final ProgressDialog progress = ProgressDialog.show(context, null, context.getString(R.string.state_loading), true, false);
                            IconPackHelper.setIconPack(getActivity(), (String) newValue);
                            IconPackHelper.reloadIcons(context);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progress.cancel();
                                }
                            }, 1000);
                            BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_IP_click").send();
                        }
                        return true;
                    }

                    // Users who are not premium are sent to the VIP screen as in the click
                    // handler. The break then leads to false, so the pack setting is not stored.
                    if (!isAdded()) return false;

                    Context context = preference.getContext();
                    OverlayState.overlayVisible = false;
                    PurchaseManager.clearTrackingEvents();
                    vipSource = getVipSourceName(preference.getKey());
                    String event = getVipClickEvent(preference);
                    BGNAnalytics.event(context, event).send();

                    startActivity(new Intent(context, VIPActivityMainProcess.class));
                    break;
                }
                case "pref_generate_adaptive_icons":
                case "pref_generated_adaptive_background":
                {
                    // The switch is set by hand, because this case returns false. Icons are
                    // reloaded whatever the preference type, behind a loading dialog that is
                    // cancelled after 1000 ms.
                    if (preference instanceof TwoStatePreference) {
                        ((TwoStatePreference) preference).setChecked((boolean) newValue);
                        switch (preference.getKey()) {
                            case "pref_generate_adaptive_icons":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_EditApps_GAI_switch").put("user_choice", newValue).send();
                                break;
                            case "pref_generated_adaptive_background":
                                BGNAnalytics.event(preference.getContext(), "BGNSettings_EditApps_ECFLI_switch").put("user_choice", newValue).send();
                                break;
                        }
                    }

                    IconPackHelper.reloadIcons(context);
                    final ProgressDialog progress = ProgressDialog.show(context, null, context.getString(R.string.state_loading), true, false);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    }, 1000);
                    break;
                }
                case "pref_override_icon_shape":
                    if (preference instanceof ListPreference) {
                        ListPreference listPref = (ListPreference) preference;
                        int position = listPref.findIndexOfValue((String) newValue);
                        BGNAnalytics.event(preference.getContext(), "HomeSettings_ChangeIconShape").put("user_choice", position).send();
                    }

                    break;
                // Turning suggestions on is accepted at once. Turning them off returns false, so
                // the switch stays on until the user confirms in DisableSuggestionsDialog, which
                // clears it through the target fragment.
                case "pref_show_predictions":
                    BGNAnalytics.event(getActivity(), "BGNSettings_Search_DAS_switch").send();
                    if ((Boolean) newValue) return true;
                    DialogFragment dialog = new DisableSuggestionsDialog();
                    dialog.setTargetFragment(MySettingsFragment.this, 0);
                    if (getFragmentManager() != null)
                        dialog.show(getFragmentManager(), preference.getKey());
            }
            // Reached by every break and by every case that has no return of its own.
            return false;
        }

        /**
         * An app counts as installed only if it has a launch intent, so a package without a
         * launcher activity reads as absent; with no activity the answer is false.
         */
        private boolean isAppInstalled(String packageName) {
            if (getActivity() == null) return false;
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            return intent != null;
        }

        /**
         * Does nothing while detached. resolveActivity is checked first, so when no app can open
         * the URL no ActivityNotFoundException is raised.
         */
        private void openUrl(String url) {
            if (getActivity() == null || !isAdded()) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }
    /**
     * Asks before resetting app icons. Cancel only logs the choice. OK logs it, clears the custom
     * icons, resets the icon pack through IconPackHelper and reloads the icons behind a loading
     * dialog.
     */
    public static class ResetIconsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reset_app_icons_title)
                    .setMessage(R.string.reset_app_icons_description)
                    .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_RAI_click").put("is_success", false).send();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_RAI_click").put("is_success", true).send();
                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.state_loading), true, false);
                            LeanSettings.clearCustomIcons(getActivity());
                            IconPackHelper.setIconPack(getActivity(), "");
                            IconPackHelper.reloadIcons(getActivity());

                            // new Handler() binds to the looper of the thread running the click,
                            // here the main thread. The 1000 ms delay only sets how long the
                            // dialog stays up; it does not wait for the reload.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progress.cancel();
                                }
                            }, 1000);
                        }
                    })
                    .create();
        }
    }

    /**
     * The reset names dialog.
     */
    public static class ResetNamesDialog extends DialogFragment {
        /**
         * Asks before resetting app names; cancel only logs the choice.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reset_app_names_title)
                    .setMessage(R.string.reset_app_names_description)
                    .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_RAN_click").put("is_success", false).send();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_RAN_click").put("is_success", true).send();
                            // Clears every key in the DeviceUtils.getPrefs store, not only the
                            // names, then reloads through LeanUtils.
                            DeviceUtils.getPrefs(getActivity()).edit().clear().apply();
                            LeanUtils.reload(getActivity());
                        }
                    })
                    .create();
        }
    }

    /**
     * The reset app visibility dialog.
     */
    public static class ResetVisibilityDialog extends DialogFragment {
        /**
         * Asks before resetting app visibility. OK resets the filter through CustomAppFilter and
         * reloads; cancel only logs the choice.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reset_app_visibility_title)
                    .setMessage(R.string.reset_app_visibility_description)
                    .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_RAV_click").put("is_success", false).send();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BGNAnalytics.event(getActivity(), "BGNSettings_EditApps_RAV_click").put("is_success", true).send();
                            CustomAppFilter.resetAppFilter(getActivity());
                            LeanUtils.reload(getActivity());
                        }
                    })
                    .create();
        }

    }

    /**
     * Asks before turning suggestions off. Cancel has no listener and simply dismisses the dialog,
     * which leaves the switch on.
     */
    public static class DisableSuggestionsDialog extends DialogFragment implements OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_disable_suggestions_prompt)
                    .setMessage(R.string.msg_disable_suggestions_prompt)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.label_turn_off_suggestions, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The target fragment is set by setTargetFragment in onPreferenceChange.
            // setChecked(false) on the TwoStatePreference stores false directly without calling
            // the change listener, so the confirmed value is saved this time.
            if (getTargetFragment() instanceof PreferenceFragmentCompat) {
                Preference pref = ((PreferenceFragmentCompat) getTargetFragment())
                        .findPreference("pref_show_predictions");
                if (pref instanceof TwoStatePreference) {
                    ((TwoStatePreference) pref).setChecked(false);
                }
            }
        }
    }

    public void setPurchaseListener(LauncherActivity listener) {
        this.purchaseListener = listener;
    }

    /**
     * These three static helpers forward a purchase event to the given launcher; they are called
     * from the runIfNonNull lambdas in the purchase callbacks.
     */
    private static void applyConsume(Purchase purchase, LauncherActivity launcher) {
        launcher.onConsume(purchase);
    }

    private static void applyPurchase(Purchase purchase, LauncherActivity launcher) {
        launcher.onPurchase(purchase);
    }

    private static void applyRestore(Purchase purchase, LauncherActivity launcher) {
        launcher.onRestore(purchase);
    }

    /**
     * Returns the static vipSource, which holds whatever the toolbar button or a fragment handler
     * set last in any instance.
     */
    @Override
    public String getVipSource() {
        return vipSource;
    }

    @Override
    public String getSettingsKey() {
        return "settings";
    }
}
