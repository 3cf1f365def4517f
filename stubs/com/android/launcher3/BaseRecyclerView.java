// Stand-in for Launcher3 (the launcher host, not served): a RecyclerView that knows how far it is
// scrolled.
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerView extends RecyclerView {

    public BaseRecyclerView(Context context) {
        this(context, null);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How far the list is scrolled from its top, in pixels. */
    public int getCurrentScrollY() {
        // Launcher3 leaves getCurrentScrollY abstract, while this stub uses RecyclerView's own
        // scroll offset.
        return computeVerticalScrollOffset();
    }
}
