/*
 * Static helpers that change a view's visibility on the main thread, running at once when already
 * there and otherwise posting to a main-looper Handler. A further helper gives a view's on-screen
 * bounds.
 */
package com.valsalor.views;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;

public class VisibilityUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void applyVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void applyInvisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    private static void applyGone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * A null view gives an empty Rect at 0,0. Otherwise the rect starts at the view's screen
     * location and spans its current width and height.
     */
    public static Rect getScreenBounds(@Nullable View view) {
        if (view == null) {
            return new Rect();
        }

        final int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    public static void setGone(@Nullable View view) {
        // The current visibility is checked on the calling thread, and no change is scheduled when
        // the view is already in the target state.
        if (view != null && view.getVisibility() != View.GONE)
            postOnMainThread(() -> applyGone(view), true);
    }

    public static void setInvisible(@Nullable View view) {
        if (view != null && view.getVisibility() != View.INVISIBLE)
            postOnMainThread(() -> applyInvisible(view), true);
    }

    public static void setVisible(@Nullable View view) {
        if (view != null && view.getVisibility() != View.VISIBLE)
            postOnMainThread(() -> applyVisible(view), true);
    }

    private static void postOnMainThread(Runnable r, boolean tryImmediate) {
        if (tryImmediate && isOnMainThread())
            r.run();
        else
            mainHandler.post(r);
    }

    private static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
