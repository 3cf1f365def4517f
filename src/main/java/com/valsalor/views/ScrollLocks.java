/*
 * A weakly keyed set of views: acquire adds a view and stops its fling only on the first add, and
 * release removes it. An entry drops out once its view is otherwise unreachable.
 */
package com.valsalor.views;

import android.view.View;
import android.widget.ScrollView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds scroll views still while something else moves them (the left screen's drawer sliding):
 * the first acquire stops a running fling; release lets the view scroll freely again.
 */
public final class ScrollLocks {
    private static final Set<View> held = Collections.newSetFromMap(new WeakHashMap<>());

    private ScrollLocks() {
    }

    public static void acquire(View view) {
        // add returns false for a view already held, so a repeated acquire does nothing.
        if (held.add(view) && view instanceof ScrollView) {
            // A zero scroll replaces any fling still running.
            ((ScrollView) view).smoothScrollBy(0, 0);
        }
    }

    public static void release(View view) {
        held.remove(view);
    }
}
