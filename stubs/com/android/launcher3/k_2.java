// Stand-in for Launcher3 (the launcher host, not served): the launcher window's system insets and
// the views that follow them.
package com.android.launcher3;

import android.graphics.Rect;

import java.util.ArrayList;

public class k_2 {
    private final Rect insets = new Rect();
    private final ArrayList<b_2> listeners = new ArrayList<>();

    /** Adds a view that follows the insets. */
    public void a(b_2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void y(b_2 listener) {
        listeners.remove(listener);
    }

    /** The current insets. */
    public Rect m() {
        return insets;
    }

    /** Takes new insets and tells the views. */
    public void set(Rect newInsets) {
        insets.set(newInsets);
        for (b_2 l : new ArrayList<>(listeners)) {
            l.h();
        }
    }

    public interface b_2 {
        /** The insets changed. */
        void h();
    }
}
