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
import android.os.Parcel;

import com.valsalor.leftscreen.adapter.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import app.data.AppContextHelper;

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
        List<Data> bound = new ArrayList<>();
        DataUpdateTask task = new DataUpdateTask() {
            @Override
            public void bind(Data data, int index) {
                bound.add(data);
            }
        };

        Data card = AppContextHelper.forPackage(app, "com.martianmode.applock").setProgressUpside(25);
        task.updateData(card, 2);
        task.run();

        assertSame(card, bound.get(0));
        assertEquals(2, task.index);
        assertEquals("Lock your apps", card.getHeadlineText());
        assertEquals("25%", card.getProgressText());
        assertTrue(card.isInstalled());
        assertTrue(card.isEnabled());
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

    @Test
    public void aPackageWithoutACardIsAnAdWithAnEmptyDisabledCard() {
        Data card = AppContextHelper.forPackage(app, "com.example.somegame");

        assertTrue(AppContextHelper.isAdPackage("com.example.somegame"));
        assertFalse(card.isEnabled());
        assertFalse(card.isInstalled());
        assertFalse(card.hasApps());
    }
}
