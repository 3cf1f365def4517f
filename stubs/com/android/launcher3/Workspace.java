// Stand-in for Launcher3 (the launcher host, not served): the home screen's pages of cells; one
// page is shown at a time.
package com.android.launcher3;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class Workspace extends FrameLayout {
    private int currentPage;

    public Workspace(Context context) {
        super(context);
    }

    /** Adds a page of cells after the others. */
    public void addPage(CellLayout page) {
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setCurrentPage(currentPage);
    }

    /** Shows the page at the index, clamped to the pages there are. */
    public void setCurrentPage(int page) {
        currentPage = r1_2.b(page, 0, Math.max(0, getChildCount() - 1));
        for (int i = 0; i < getChildCount(); i++) {
            // This stub hides every page but the current one; Launcher3's Workspace is a paged
            // view that scrolls between its pages.
            getChildAt(i).setVisibility(i == currentPage ? View.VISIBLE : View.GONE);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
