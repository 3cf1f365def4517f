/*
 * Launches the boost animation activity with a fixed set of resources, colors and event prefixes
 * for either the boost or the clean scan. Both public entry points feed startAnimationActivity,
 * which packs the values into extras whose keys and array layouts match what the animation
 * activity reads and validates. Which of two activity classes is started depends on r1_2.y.
 */
package app.boost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.android.launcher3.r1_2;
import com.valsalor.leftscreenscan.BoostAnimationActivity;
import com.valsalor.leftscreenscan.BoostAnimationActivityLocked;

import mobi.bgn.launcher.R;

public class BoostAnimationStarter {

    //Constant values

    static final String TEXT_COLOR_EXTRA = "mobi.bgn.launcher.TEXT_COLOR_EXTRA";
    /**
     * Package-private so the animation activity in this package reads extras with the same keys.
     */
    static final String BACKGROUND_COLOR_EXTRA = "mobi.bgn.launcher.BACKGROUND_COLOR_EXTRA";
    static final String THEME_EXTRA = "mobi.bgn.launcher.THEME_EXTRA";
    static final String ANIMS_EXTRA = "mobi.bgn.launcher.ANIMS_EXTRA";
    static final String TEXTS_EXTRA = "mobi.bgn.launcher.TEXTS_EXTRA";
    static final String AFTER_VIEW_EVENT_PREFIX_EXTRA = "mobi.bgn.launcher.AFTER_VIEW_EVENT_PREFIX_EXTRA";
    static final String EVENT_PREFIX_EXTRA = "mobi.bgn.launcher.EVENT_PREFIX_EXTRA";
    static final String SCAN_ARRAY_INDEX_EXTRA = "mobi.bgn.launcher.SCAN_ARRAY_INDEX_EXTRA";

    /**
     * Boost scan: index 0, prefixes Boost and ABS, the boost theme, animations and texts, and
     * white text on the turbo cleaner background color.
     */
    public static void startBoost(Activity activity) {
        startAnimationActivity(activity,
                "Boost",
                "ABS",
                0,
                R.style.BoostTheme,
                R.raw.booster_background_animation,
                R.raw.booster_background_animation_horizontal,
                R.raw.left_screen_boost_animation,
                R.raw.check_animation_booster,
                R.string.boost_animation_boost_first,
                R.string.boost_animation_boost_second,
                R.string.boost_animation_boost_third,
                Color.parseColor("#ffffff"),
                ContextCompat.getColor(activity, R.color.turbo_cleaner_background_screen));
    }

    /**
     * Takes every value by position; swapping two adjacent int parameters compiles but puts
     * resources in the wrong slots.
     */
    private static void startAnimationActivity(Activity activity, String eventPrefix, String afterViewEventPrefix, int currentIndex, @StyleRes int themeRes,
                                               @RawRes int backgroundAnimation, @RawRes int backgroundAnimationLand,
                                               @RawRes int loopAnimation, @RawRes int endAnimation,
                                               @StringRes int resultFirstTxt, @StringRes int resultSecondTxt, @StringRes int resultThirdTxt,
                                               @ColorInt int textColor, @ColorInt int backgroundColor) {
        Class<? extends Activity> activityClass;
        // The activity class depends only on r1_2.y for the calling activity.
        if (r1_2.y(activity)) {
            activityClass = BoostAnimationActivity.class;
        } else {
            activityClass = BoostAnimationActivityLocked.class;
        }

        // Array order is fixed: four animations as background, landscape background, loop and end,
        // then three texts; the activity rejects other lengths and reads each entry by position.
        activity.startActivity(new Intent(activity, activityClass)
                .putExtra(SCAN_ARRAY_INDEX_EXTRA, currentIndex)
                .putExtra(ANIMS_EXTRA, new int[]{backgroundAnimation, backgroundAnimationLand, loopAnimation, endAnimation})
                .putExtra(TEXTS_EXTRA, new int[]{resultFirstTxt, resultSecondTxt, resultThirdTxt})
                .putExtra(TEXT_COLOR_EXTRA, textColor)
                .putExtra(THEME_EXTRA, themeRes)
                .putExtra(BACKGROUND_COLOR_EXTRA, backgroundColor)
                .putExtra(AFTER_VIEW_EVENT_PREFIX_EXTRA, afterViewEventPrefix)
                .putExtra(EVENT_PREFIX_EXTRA, eventPrefix));
    }

    /**
     * Clean scan: index 1, which makes the activity use the clean ad units and AltAdConfig, with
     * prefixes Clean and ACS and the battery saver background color.
     */
    public static void startClean(Activity activity) {
        startAnimationActivity(activity,
                "Clean",
                "ACS",
                1,
                R.style.CleanerTheme,
                R.raw.cleaner_background_animation,
                R.raw.cleaner_background_animation_horizontal,
                R.raw.left_screen_cleaner_animation,
                R.raw.check_animation_cleaner,
                R.string.cleaner_animation_battery_first,
                R.string.cleaner_animation_battery_second,
                R.string.cleaner_animation_battery_third,
                Color.parseColor("#ffffff"),
                ContextCompat.getColor(activity, R.color.battery_saver_pro_background_screen));
    }

}
