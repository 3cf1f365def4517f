/*
 * Both constructors replace ViewPager's private scroller by reflection, so page changes run
 * through FixedDurationScroller with a decelerating curve instead of ViewPager's own timing.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose page changes always take the fixed duration of {@link FixedDurationScroller}.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(@NonNull Context context) {
        super(context);
        installScroller();
    }

    public CustomViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * ViewPager keeps its scroller in a private field; when it cannot be replaced the default
     * scroller stays.
     */
    private void installScroller() {
        try {
            // Throws NoSuchFieldException when ViewPager has no such field, and the catch then
            // leaves the default scroller in place.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedDurationScroller(getContext(), new DecelerateInterpolator()));
        } catch (Exception ignored) {
        }
    }
}
