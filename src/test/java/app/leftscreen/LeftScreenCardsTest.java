package app.leftscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher3.b0;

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

import app.data.AppContextHelper;
import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class LeftScreenCardsTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
    public void theAppLockerCardIsBoundWithItsTextsInstalledStateAndTheAppsItCanLock() {
        installLaunchable("com.example.chat");
        installLaunchable("com.martianmode.applock");
        b0 launcher = Robolectric.buildActivity(b0.class).setup().get();
        LeftScreenViewHolder holder = new LeftScreenViewHolder();
        holder.bindMain(LayoutInflater.from(launcher).inflate(R.layout.left_screen, null));
        LayoutInflater.from(launcher).inflate(R.layout.left_screen_card, holder.getChildContainer());
        DataLayout cardView = (DataLayout) holder.getChildContainer().getChildAt(0);
        DataUpdateTask task = new DataUpdateTask() {
            @Override
            public void bind(Data data, int index) {
                cardView.setData(data);
            }
        };

        Data card = AppContextHelper.forPackage(app, "com.martianmode.applock").setProgressUpside(25);
        task.updateData(card, 2);
        task.run();

        assertSame(card, cardView.getData());
        assertEquals(2, task.index);
        assertEquals(25, cardView.getProgressUpside());
        assertEquals("Lock your apps", text(cardView, R.id.leftScreenItemTitleTextView));
        assertEquals("25%", text(cardView, R.id.leftScreenPercentageTextView));
        // Installed: the card shows its installed state.
        assertEquals(View.VISIBLE, cardView.findViewById(R.id.leftScreenItemInstalledContainer).getVisibility());
        assertEquals(View.GONE, cardView.findViewById(R.id.leftScreenItemContainer).getVisibility());
        assertEquals("Lock your apps", text(cardView, R.id.leftScreenInstalledItemTitleTextView));
        assertTrue(card.isEnabled());
        // The icons of the apps it can lock load on the card's thread and show on the main one.
        LinearLayout icons = cardView.findViewById(R.id.leftScreenAppIconsContainer);
        for (int i = 0; i < 100 && icons.getChildCount() == 0; i++) {
            shadowOf(DataLayout.getBackgroundHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, icons.getChildCount());
        List<String> apps = new ArrayList<>();
        for (ApplicationInfo info : card.getApps()) apps.add(info.packageName);
        assertEquals(List.of("com.example.chat"), apps);
        assertFalse(AppContextHelper.isAdPackage(card.getPackageName()));

        // A popup keeps its card across recreation as a parcel.
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Data restored = Data.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(card.describe(), restored.describe());
        assertEquals(card.getFooterText(), restored.getFooterText());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aPackageWithoutACardIsAnAdWithAnEmptyDisabledCard() {
        Data card = AppContextHelper.forPackage(app, "com.example.somegame");

        assertTrue(AppContextHelper.isAdPackage("com.example.somegame"));
        assertFalse(card.isEnabled());
        assertFalse(card.isInstalled());
        assertFalse(card.hasApps());
    }
}
