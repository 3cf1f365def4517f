/*
 * Builds a preference screen in code from the custom preference classes and checks how each one
 * binds and saves. ScreenFragment puts a switch, a list and a subscription preference under a
 * CustomPreferenceCategory, and adds an EmptyPreference at the root, last. setUp adds the fragment
 * to an activity, idles and lays out the list so rows exist. rowOf then finds a row by title, and
 * values are read back from the default shared preferences under each key.
 */
package com.valsalor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class CustomPreferencesTest {
    private ScreenFragment fragment;
    private SharedPreferences prefs;

    /**
     * Public and static so the fragment manager can create it again from its class name.
     */
    public static class ScreenFragment extends PreferenceFragmentCompat {
        CustomPreferenceCategory category;
        CustomSwitchPreference switchPreference;
        CustomListPreference listPreference;
        SubscriptionPreference subscriptionPreference;
        /**
         * Filled in by onCreatePreferences and read by the tests directly.
         */
        EmptyPreference emptyPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preference manager's context is used so each preference belongs to the manager
            // that saves its value.
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            category = new CustomPreferenceCategory(context);
            category.setTitle("General");
            screen.addPreference(category);
            switchPreference = new CustomSwitchPreference(context);
            switchPreference.setKey("pref_switch");
            switchPreference.setTitle("Switch");
            category.addPreference(switchPreference);
            listPreference = new CustomListPreference(context);
            listPreference.setKey("pref_list");
            listPreference.setTitle("List");
            listPreference.setEntries(new CharSequence[]{"One", "Two"});
            listPreference.setEntryValues(new CharSequence[]{"1", "2"});
            category.addPreference(listPreference);
            subscriptionPreference = new SubscriptionPreference(context);
            subscriptionPreference.setKey("pref_subscription_status");
            subscriptionPreference.setTitle("Subscription");
            subscriptionPreference.setLayoutResource(R.layout.preference_subscription);
            category.addPreference(subscriptionPreference);
            emptyPreference = new EmptyPreference(context);
            emptyPreference.setKey("pref_empty");
            // Added to the screen after the category, so it is the last adapter item; the test
            // finds its row by that position.
            screen.addPreference(emptyPreference);
            setPreferenceScreen(screen);
        }
    }

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new ScreenFragment();
        // commitNow attaches the fragment at once, and the idle then runs any pending main-looper
        // work before the list is read.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getListView();
        // Measured and laid out at 480 by 1600 so the rows become children of the list for rowOf
        // to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The default shared preferences, where the keyed preferences store their values.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Searches only the rows now attached as children, comparing their android.R.id.title text
     * with the preference title; returns null for an untitled preference or one not laid out.
     */
    private View rowOf(Preference preference) {
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(android.R.id.title);
            if (title != null && preference.getTitle() != null && preference.getTitle().toString().contentEquals(title.getText()))
                return row;
        }
        return null;
    }

    @Test
    public void preferencesBindInTheScreenAndSaveTheirValues() {
        // Switch: a click toggles and saves it, and the change is marked internal while it happens.
        List<Boolean> internal = new ArrayList<>();
        // The listener reads isInternalChange while the change is under way, so it records the
        // flag at that moment.
        fragment.switchPreference.setOnPreferenceChangeListener((p, v) -> internal.add(fragment.switchPreference.isInternalChange()));
        fragment.switchPreference.performClick();
        assertTrue(prefs.getBoolean("pref_switch", false));
        assertEquals(List.of(true), internal);
        assertFalse(fragment.switchPreference.isInternalChange());
        // The title may span any number of lines, which shows as getMaxLines equal to
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ((TextView) rowOf(fragment.switchPreference).findViewById(android.R.id.title)).getMaxLines());

        // List: the first value is taken as it is; a new one is saved and reported once as a change.
        fragment.listPreference.setValue("1");
        // No change is pending after the first value: 1 is taken as the starting value.
        assertFalse(fragment.listPreference.consumePendingValueChange());
        fragment.listPreference.setValue("2");
        assertEquals("2", prefs.getString("pref_list", null));
        // consumePendingValueChange reports the change once and clears it, so the second call
        // returns false.
        assertTrue(fragment.listPreference.consumePendingValueChange());
        assertFalse(fragment.listPreference.consumePendingValueChange());

        // Subscription: bound to its row, whose item view became active.
        assertNotNull(rowOf(fragment.subscriptionPreference));
        // getItemView is the same view object as the row found in the list, tying the preference
        // to the view it was bound to.
        assertSame(rowOf(fragment.subscriptionPreference), fragment.subscriptionPreference.getItemView());
        assertTrue(fragment.subscriptionPreference.getItemView().isActive());
        assertEquals("Subscription", fragment.subscriptionPreference.getTitleView().getText().toString());
        assertNotNull(fragment.subscriptionPreference.getSecondarySummaryView());

        // Category shows its title; the empty preference's row takes no space.
        assertNotNull(rowOf(fragment.category));
        boolean emptyRowFound = false;
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the child at the last adapter position, the EmptyPreference, sets the flag, and
            // the flag stays false if that row was never laid out.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) list.getChildAt(i).getLayoutParams();
            if (list.getChildAdapterPosition(list.getChildAt(i)) == list.getAdapter().getItemCount() - 1)
                emptyRowFound = lp.width == 0 && lp.height == 0;
        }
        assertTrue(emptyRowFound);
    }

    @Test
    public void clickListenerThatConsumesTheClickKeepsTheValues() {
        // A click listener that returns true consumes the click, so the switch is neither toggled
        // nor saved.
        fragment.switchPreference.setOnPreferenceClickListener(p -> true);
        fragment.switchPreference.performClick();
        assertFalse(prefs.getBoolean("pref_switch", false));

        fragment.listPreference.setValue("1");
        fragment.listPreference.consumePendingValueChange();
        fragment.listPreference.setOnPreferenceClickListener(p -> true);
        // With a consuming click listener, setValue leaves the stored 1 in place and no change
        // pending.
        fragment.listPreference.setValue("2");
        assertEquals("1", prefs.getString("pref_list", null));
        assertFalse(fragment.listPreference.consumePendingValueChange());
    }
}
