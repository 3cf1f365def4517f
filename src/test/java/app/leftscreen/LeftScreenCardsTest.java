/*
 * Checks the home activity's left-screen drawer under Robolectric. Two packages with launcher
 * activities are installed, the activity is built, and the drawer's card container must hold one
 * DataLayout per entry of AppContextHelper.CARD_PACKAGES, in the same order. Clicking a card's
 * action button must add a DiscoveryPopupFragment and one view in the popup container. The applock
 * card is then checked for its percentage text, its installed layout, app icons loaded across the
 * background and main loopers, and a Parcel round trip. The second test covers a package that has
 * no card.
 */
package app.leftscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import com.valsalor.leftscreen.adapter.Data;
import com.valsalor.views.DataLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import adpopup.DiscoveryPopupFragment;
import app.data.AppContextHelper;
import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class LeftScreenCardsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with a main activity and a MAIN/LAUNCHER intent filter, so queries for
     * launchable activities return it. Without the filter the package would be installed but not
     * found as launchable.
     */
    private void installLaunchable(String packageName) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void theHomeScreensLeftScreenShowsACardEachPromotedAppWithItsTextsInstalledStateAndApps() {
        installLaunchable("com.example.chat");
        installLaunchable("com.martianmode.applock");
        // Committed synchronously before the activity is built, so the flag is already stored when
        // setup reads preferences.
        r1_2.p(app).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        // Runs the work that setup posted to the main looper, so the card views exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup cards = home.findViewById(R.id.leftScreenChildContainer);

        // The left screen is the home screen's drawer; it opens over the workspace.
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The card count must equal the list size, and the loop matches each card's package to the
        // list entry at the same index.
        assertEquals(AppContextHelper.CARD_PACKAGES.size(), cards.getChildCount());
        for (int i = 0; i < cards.getChildCount(); i++) {
            assertEquals(AppContextHelper.CARD_PACKAGES.get(i), ((DataLayout) cards.getChildAt(i)).getPackageName());
        }
        // A card's button opens its app's popup over the left screen.
        cards.getChildAt(0).findViewById(R.id.leftScreenActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(DiscoveryPopupFragment.class.getSimpleName()));
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.popupContainer)).getChildCount());

        // The index comes from indexOf, so the test does not depend on where applock sits in the
        // list. If it is absent, getChildAt(-1) yields null and getData throws.
        DataLayout cardView = (DataLayout) cards.getChildAt(AppContextHelper.CARD_PACKAGES.indexOf("com.martianmode.applock"));
        Data card = cardView.getData();
        // An installed app's card reports its upside in percent.
        cardView.setData(card.setProgressUpside(25));
        assertEquals(25, cardView.getProgressUpside());
        assertEquals("Lock your apps", text(cardView, R.id.leftScreenItemTitleTextView));
        assertEquals("25%", text(cardView, R.id.leftScreenPercentageTextView));
        // Installed: the card shows its installed state.
        assertEquals(View.VISIBLE, cardView.findViewById(R.id.leftScreenItemInstalledContainer).getVisibility());
        // The installed and not-installed containers are exclusive: the first is VISIBLE and the
        // second GONE, and the installed title repeats the same text.
        assertEquals(View.GONE, cardView.findViewById(R.id.leftScreenItemContainer).getVisibility());
        assertEquals("Lock your apps", text(cardView, R.id.leftScreenInstalledItemTitleTextView));
        assertTrue(card.isEnabled());
        // The icons of the apps it can lock load on the card's thread and show on the main one.
        LinearLayout icons = cardView.findViewById(R.id.leftScreenAppIconsContainer);
        // Alternates idling the card's background looper and then the main one, up to 100 rounds.
        // It stops as soon as an icon view appears, because loading happens on the first looper
        // and adding views on the second.
        for (int i = 0; i < 100 && icons.getChildCount() == 0; i++) {
            shadowOf(DataLayout.getBackgroundHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, icons.getChildCount());
        List<String> apps = new ArrayList<>();
        for (ApplicationInfo info : card.getApps()) apps.add(info.packageName);
        // Both packages are installed, yet only com.example.chat is listed, so the card leaves its
        // own package out of its apps.
        assertEquals(List.of("com.example.chat"), apps);
        assertFalse(AppContextHelper.isAdPackage(card.getPackageName()));

        // A popup keeps its card across recreation as a parcel.
        Parcel parcel = Parcel.obtain();
        // The data is written and the position rewound to 0 before reading; without the rewind,
        // createFromParcel would read from the end of the written data.
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Data restored = Data.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The check compares describe() and the footer text instead of object equality.
        assertEquals(card.describe(), restored.describe());
        assertEquals(card.getFooterText(), restored.getFooterText());
    }

    /**
     * Casts the found view to TextView, so an id that names another view type throws
     * ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aPackageWithoutACardIsAnAdWithAnEmptyDisabledCard() {
        // The package is neither installed nor in CARD_PACKAGES, so forPackage must still return a
        // Data object, with every flag false.
        Data card = AppContextHelper.forPackage(app, "com.example.somegame");

        assertTrue(AppContextHelper.isAdPackage("com.example.somegame"));
        assertFalse(card.isEnabled());
        assertFalse(card.isInstalled());
        assertFalse(card.hasApps());
    }
}
