// Stand-in for Launcher3 (the launcher host, not served): the row of favourite apps at the bottom
// of the home screen.
package com.android.launcher3;

import android.content.Context;
import android.widget.FrameLayout;

public class Hotseat extends FrameLayout {
    private final CellLayout layout;

    public Hotseat(Context context) {
        super(context);
        layout = new CellLayout(context);
        layout.setGridSize(new w_2(context).e, 1);
        layout.setAcceptsWidgets(false);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CellLayout getLayout() {
        return layout;
    }
}
