// Stand-in for Launcher3 (the launcher host, not served): the launcher activity that
// NexusLauncherActivity extends. It shows a plain home screen: an empty grid over the hotseat.
package com.android.launcher3;

import android.os.Bundle;
import android.widget.LinearLayout;

public class b0 extends LauncherActivity {
    private CellLayout workspace;
    private final k_2 insets = new k_2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        workspace = new CellLayout(this);
        content.addView(workspace, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(getHotseat(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.pxFromDp(96, getResources().getDisplayMetrics())));
        getDragLayer().addView(content);
        setContentView(getDragLayer());
    }

    /** The window insets and the views that follow them. */
    public k_2 m2() {
        return insets;
    }

    public CellLayout getWorkspace() {
        return workspace;
    }
}
