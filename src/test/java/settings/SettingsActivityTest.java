/*
 * Drives the settings screens under Robolectric: reaching them with a long press on the home
 * screen, their light and dark themes, how switches and lists are saved, and the subscription,
 * privacy and shortcut entries. Each test opens an activity through open, which also runs the main
 * looper and forgets earlier started activities. As a result, nextStarted sees only what the
 * test's own click launched. Setup marks the privacy note as shown, and the tests read and write
 * prefs to set the theme and check saved values.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;
import com.google.android.apps.nexuslauncher.SettingsActivity;
import com.google.android.apps.nexuslauncher.SettingsActivityDark;
import com.google.android.apps.nexuslauncher.SettingsActivityLight;
import com.valsalor.PrivacyActivityDark;
import com.valsalor.PrivacyActivityLight;
import com.valsalor.views.SubscriptionPreference;
import com.valsalor.vip.VIPActivityMainProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import purchases3.Purchases;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    /**
     * Writes here use commit, which stores them at once, before the next activity is opened.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = r1_2.u(app);
        // The privacy note is already past, so no dialog covers the home screen.
        r1_2.p(app).edit().putBoolean("privacy_note_shown", true).commit();
    }

    private static <T extends SettingsActivity> T open(Class<T> type) {
        // setup takes the activity through create, start, post-create, resume and visible. The
        // idle then runs whatever the activity posted, and the launches it made are cleared.
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return activity;
    }

    private static SettingsActivity.MySettingsFragment fragment(SettingsActivity activity) {
        // The fragment sits in android.R.id.content, so the cast holds only while that fragment is
        // a MySettingsFragment.
        return (SettingsActivity.MySettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        // With references resolved, isLightTheme is a boolean whose data is non-zero when true. An
        // attribute the theme lacks leaves data at 0, which reads as dark.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Fails when nothing has been started since the last clear.
        assertNotNull(next);
        // An implicit intent has no component, so the package manager resolves it to the activity
        // that would handle it.
        return next.getComponent() != null ? next.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
    }

    @Test
    public void homeScreenOpensTheSettingsInLightAndDarkForm() {
        ActivityController<NexusLauncherActivity> home = Robolectric.buildActivity(NexusLauncherActivity.class).setup();
        // Drops what the home screen launched during its own setup, so only the long press is
        // checked.
        shadowOf(app).clearNextStartedActivities();
        home.get().getWorkspace().performLongClick();
        assertEquals(SettingsActivityLight.class.getName(), nextStarted());
        home.destroy();

        SettingsActivity light = open(SettingsActivityLight.class);
        assertTrue(isLight(light));
        assertNotNull(fragment(light).findPreference("pref_subscription_status"));
        assertEquals("1.0", fragment(light).findPreference("about_app_version").getSummary());

        prefs.edit().putString("pref_theme", "dark").commit();
        assertFalse(isLight(open(SettingsActivityDark.class)));
    }

    @Test
    public void switchesAndListsAreSavedAndApplied() {
        SettingsActivity.MySettingsFragment settings = fragment(open(SettingsActivityLight.class));
        // A one-element array lets the anonymous receiver set a flag that the test reads
        // afterwards.
        final boolean[] optimizerToldOff = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                optimizerToldOff[0] = true;
            }
        }, new IntentFilter("com.martianmode.discoverylauncher.NET_OPTIMIZER_REMOVED"));

        // Network optimization: the master switch enables the network switch, which is saved
        // where the launcher's network receiver reads it, and the optimizer is told.
        TwoStatePreference network = settings.findPreference("pref_optimization_network");
        assertFalse(network.isEnabled());
        settings.findPreference("pref_optimization_ai_all_switch").performClick();
        assertTrue(network.isEnabled());
        network.performClick();
        // The local broadcast is delivered from the main looper, so the looper is idled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("pref_optimization_network", false));
        assertTrue(optimizerToldOff[0]);

        // Theme: a free user's choice is refused and the VIP screen opens instead.
        Preference theme = settings.findPreference("pref_theme");
        // callChangeListener runs the change listener the way a user's choice would, and the value
        // is stored only when the listener accepts. For a free user it declines.
        if (theme.callChangeListener("dark")) {
            ((androidx.preference.ListPreference) theme).setValue("dark");
        }
        // Reading with the default "light" would also pass if nothing were stored; what this rules
        // out is a saved "dark".
        assertEquals("light", prefs.getString("pref_theme", "light"));
        assertEquals(VIPActivityMainProcess.class.getName(), nextStarted());

        // Icons: generated adaptive icons are saved and the launcher reloads its icons.
        settings.findPreference("pref_generate_adaptive_icons").performClick();
        assertTrue(prefs.getBoolean("pref_generate_adaptive_icons", false));
        assertTrue(prefs.getBoolean("pref_reload_workspace", false));
    }

    @Test
    public void subscriptionEntryShowsTheYearlyPriceAndOpensThePurchaseScreen() throws Exception {
        SubscriptionPreference subscription = fragment(open(SettingsActivityLight.class)).findPreference("pref_subscription_status");
        assertNotNull(subscription.getItemView());
        // The billing stand-in's price of the subscription the app sells, once its details are ready.
        Purchases.waitFor(() -> subscription.getSummaryView().getText().toString().contains("0.99"));
        assertTrue(subscription.getSummaryView().getText().toString().contains("0.99"));
        subscription.getItemView().performClick();
        assertEquals(VIPActivityMainProcess.class.getName(), nextStarted());
    }

    @Test
    public void privacyEntryOpensThePrivacyScreenOfTheTheme() {
        fragment(open(SettingsActivityLight.class)).findPreference("pref_privacy_screen").performClick();
        assertEquals(PrivacyActivityLight.class.getName(), nextStarted());

        prefs.edit().putString("pref_theme", "dark").commit();
        fragment(open(SettingsActivityDark.class)).findPreference("pref_privacy_screen").performClick();
        assertEquals(PrivacyActivityDark.class.getName(), nextStarted());
    }

    @Test
    public void shortcutCreatorAnswersWithTheLightSettings() {
        // A create-shortcut intent makes the activity answer and finish instead of showing
        // settings. The intent goes to the dark variant, yet the returned shortcut points to the
        // light one.
        SettingsActivity creator = Robolectric.buildActivity(SettingsActivityDark.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertTrue(creator.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(creator).getResultCode());
        // EXTRA_SHORTCUT_INTENT holds the intent the home screen launches from the shortcut.
        Intent target = shadowOf(creator).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SettingsActivityLight.class.getName(), target.getComponent().getClassName());
    }
}
