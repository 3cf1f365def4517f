/*
 * Checks that the slide-ads row of GameListAdapter pages through its ads. The test builds a plain
 * AppCompatActivity and creates the row's ViewPager from the adapter. It then attaches a
 * SlideAdsPagerAdapter with two SlideAdInfo entries and reads the description of whichever
 * SlideableAdsFragment is current.
 */
package com.valsalor.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valsalor.gamelibrary.ads.SlideAdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class SlideableAdsTest {

    /**
     * Picks the SlideableAdsFragment that is menu-visible, relying on the pager to mark only its
     * current page that way; returns null when no fragment is.
     */
    private static String shownDescription(AppCompatActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SlideableAdsFragment && fragment.isMenuVisible()) {
                return ((TextView) fragment.requireView().findViewById(R.id.slideableAdTextView)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void theSlideAdsPageThrough() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // An empty fragment added under the tag list gives GameListAdapter the fragment it takes
        // as its second argument.
        Fragment list = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(list, "list").commitNow();
        GameListAdapter adapter = new GameListAdapter(activity, list, new ArrayList<>(), true, false);
        // The slide ads row of the game list (view type 4).
        ViewPager pager = (ViewPager) adapter.onCreateViewHolder(new FrameLayout(activity), 4).itemView;
        // Set as the content view so the pager is attached to the activity before its adapter is
        // set.
        activity.setContentView(pager);
        List<SlideAdInfo> ads = Arrays.asList(
                new SlideAdInfo("com.example.racer", 0, 0, "Race on", "4.5", false),
                new SlideAdInfo("com.example.chess", 0, 0, "Play chess", "4.8", true));
        pager.setAdapter(new SlideAdsPagerAdapter(activity.getSupportFragmentManager(), adapter, ads));
        // Measured and laid out at 1080 by 480 so the pager creates its pages; the idle that
        // follows runs the pending main-looper work before the first text is read.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Race on", shownDescription(activity));

        // Passing false jumps to page 1 without a smooth scroll, so one idle is enough before the
        // second ad's text is read.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Play chess", shownDescription(activity));
    }
}
