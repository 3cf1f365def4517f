/*
 * Builds the left screen's card data for a fixed set of promoted packages and classifies every
 * other package as an ad. forPackage checks installation through the package manager, then fills a
 * card from that package's color, drawable and string resources plus a list of apps it applies to:
 * installed games for the booster, launchable apps for the locker, none for the others. Each
 * helper wraps one Context and is created fresh by get, so it keeps no state of its own.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;

import androidx.core.content.ContextCompat;

import com.valsalor.leftscreen.adapter.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.bgn.launcher.R;

/**
 * Builds the left screen's cards (one a promoted app) from the app's resources and the installed
 * packages, and gives the dialog theme of a context.
 */
public class AppContextHelper {
    private static final String GAME_BOOSTER = "com.example.gamebooster3";
    /** The game booster's name in the game library, which asks for its popup under it. */
    private static final String GAME_BOOSTER_RELEASE = "com.valsalor.gamebooster3";
    private static final String GAMING_VPN = "com.syvano.hypervpn";
    private static final String APP_LOCKER = "com.martianmode.applock";
    private static final String NET_OPTIMIZER = "com.example.netoptimizer";
    /**
     * The booster's release name is not listed here, yet forPackage gives it the booster card and
     * isAdPackage excludes it; Arrays.asList is fixed-size, so adding or removing throws.
     */
    public static final List<String> CARD_PACKAGES = Arrays.asList(GAME_BOOSTER, GAMING_VPN, APP_LOCKER, NET_OPTIMIZER);

    private final Context context;

    private AppContextHelper(Context context) {
        this.context = context;
    }

    public static AppContextHelper get(Context context) {
        // A new helper on every call; nothing is cached between calls.
        return new AppContextHelper(context);
    }

    public int getDialogTheme() {
        // Masks the night bits out of uiMode: with night on, the masked value equals
        // UI_MODE_NIGHT_YES and the dark alert theme is chosen; night off or undefined gets the
        // light one.
        boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        return night ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    /**
     * Packages the left screen has no card of are ads (shown in the ad popup).
     */
    public static boolean isAdPackage(String packageName) {
        // Both booster names are excluded, so only packages outside the card set and not the
        // release name count as ads.
        return !CARD_PACKAGES.contains(packageName) && !GAME_BOOSTER_RELEASE.equals(packageName);
    }

    public static String hashOf(String packageName) {
        // Hex of the String hash: "a" hashes to 97, giving "61"; a negative hash gives eight hex
        // digits in two's complement.
        return Integer.toHexString(packageName.hashCode());
    }

    /**
     * The card of a package; a package without a card gives an empty, disabled one. A package
     * counts as installed when it has a launch intent.
     */
    public static Data forPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // An installed app without a launch intent therefore reads as not installed.
        boolean installed = pm.getLaunchIntentForPackage(packageName) != null;
        // Matches exact names; GAME_BOOSTER and GAME_BOOSTER_RELEASE fall through to the same
        // card.
        switch (packageName) {
            case GAME_BOOSTER:
            case GAME_BOOSTER_RELEASE:
                return card(context, packageName, installed, R.color.left_screen_game_booster, R.drawable.left_screen_game_booster,
                        R.string.left_screen_game_booster_name, R.string.left_screen_game_booster_subtitle,
                        R.string.left_screen_game_booster_headline, R.string.left_screen_game_booster_description,
                        R.string.left_screen_game_booster_button, R.string.left_screen_game_booster_link, installedGames(pm));
            case GAMING_VPN:
                return card(context, packageName, installed, R.color.left_screen_gaming_vpn, R.drawable.left_screen_gaming_vpn,
                        R.string.left_screen_gaming_vpn_name, R.string.left_screen_gaming_vpn_subtitle,
                        R.string.left_screen_gaming_vpn_headline, R.string.left_screen_gaming_vpn_description,
                        R.string.left_screen_gaming_vpn_button, R.string.left_screen_gaming_vpn_link, new ArrayList<>());
            case APP_LOCKER:
                return card(context, packageName, installed, R.color.left_screen_app_locker, R.drawable.left_screen_app_locker,
                        R.string.left_screen_app_locker_name, R.string.left_screen_app_locker_subtitle,
                        R.string.left_screen_app_locker_headline, R.string.left_screen_app_locker_description,
                        R.string.left_screen_app_locker_button, R.string.left_screen_app_locker_link, lockableApps(context, pm));
            case NET_OPTIMIZER:
                return card(context, packageName, installed, R.color.left_screen_net_optimizer, R.drawable.left_screen_net_optimizer,
                        R.string.left_screen_net_optimizer_name, R.string.left_screen_net_optimizer_subtitle,
                        R.string.left_screen_net_optimizer_headline, R.string.left_screen_net_optimizer_description,
                        R.string.left_screen_net_optimizer_button, R.string.left_screen_net_optimizer_link, new ArrayList<>());
            default:
                // Any other package gets a bare card carrying only its name and installed flag.
                Data data = new Data(packageName);
                data.setInstalled(installed);
                return data;
        }
    }

    private static Data card(Context context, String packageName, boolean installed, int color, int icon, int name,
                             int subtitle, int headline, int description, int button, int link, List<ApplicationInfo> apps) {
        // Color and strings are resolved now against the context, while icon and name stay
        // resource ids; the third argument is true for every card built here.
        return new Data(packageName, installed, true, ContextCompat.getColor(context, color), icon, name,
                context.getString(subtitle), context.getString(headline), context.getString(description),
                context.getString(button), context.getString(link), apps);
    }

    private static List<ApplicationInfo> installedGames(PackageManager pm) {
        List<ApplicationInfo> games = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            //noinspection deprecation
            if (info.category == ApplicationInfo.CATEGORY_GAME || (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                games.add(info);
            }
        }
        return games;
    }

    /**
     * The launchable apps other than this one and the locker itself, one entry a package.
     */
    private static List<ApplicationInfo> lockableApps(Context context, PackageManager pm) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Keyed by package so an app with several launcher activities appears once, in the order
        // first seen.
        Map<String, ApplicationInfo> apps = new LinkedHashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            if (!app.packageName.equals(context.getPackageName()) && !app.packageName.equals(APP_LOCKER)) {
                apps.put(app.packageName, app);
            }
        }
        // Copies the values so the caller gets a plain list independent of the map.
        return new ArrayList<>(apps.values());
    }
}
