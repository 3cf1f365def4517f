// Stand-in for Launcher3 (the launcher host, not served): the launcher's holder of the layouts the
// app adds to the home screen (b0.u4). The plain host keeps them, refreshes their views and saves
// and restores their view state, and starts the app's boost animation; it handles no results of its
// own.
package com.android.launcher3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.boost.BoostAnimationStarter;

public class HomeLayouts {
    private static final String STATE_PREFIX = "home_layout_state_";
    private final List<View> layouts = new ArrayList<>();
    private final Activity launcher;

    HomeLayouts(Activity launcher) {
        this.launcher = launcher;
    }

    void add(View layout) {
        if (!layouts.contains(layout)) {
            layouts.add(layout);
        }
    }

    public List<View> getLayouts() {
        return layouts;
    }

    /** Lays out and redraws the added layouts. */
    public void refreshBoostLayouts() {
        for (View layout : layouts) {
            layout.requestLayout();
            layout.invalidate();
        }
    }

    /** Starts the app's boost animation screen. */
    public void tryStartBoost() {
        BoostAnimationStarter.startBoost(launcher);
    }

    /** Whether the host took the result; the plain host starts no activity for a result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The plain host asks for no permission. */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** After a package change: refreshes the layouts. */
    public void scanAndRefresh() {
        refreshBoostLayouts();
    }

    /** Saves the view state of the added layouts that have an id. */
    public void saveState(Bundle outState) {
        for (View layout : layouts) {
            if (layout.getId() != View.NO_ID) {
                SparseArray<Parcelable> state = new SparseArray<>();
                layout.saveHierarchyState(state);
                outState.putSparseParcelableArray(STATE_PREFIX + layout.getId(), state);
            }
        }
    }

    /** Gives the added layouts back the view state saveState kept. */
    public void restoreLayouts(Bundle savedState) {
        if (savedState == null) {
            return;
        }
        for (View layout : layouts) {
            SparseArray<Parcelable> state = savedState.getSparseParcelableArray(STATE_PREFIX + layout.getId());
            if (state != null) {
                layout.restoreHierarchyState(state);
            }
        }
    }
}
