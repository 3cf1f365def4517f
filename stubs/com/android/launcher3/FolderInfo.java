// Stand-in for Launcher3 (the launcher host, not served): a folder and the icons it holds.
package com.android.launcher3;

import java.util.ArrayList;

public class FolderInfo extends ItemInfo {
    public final ArrayList<WorkspaceItemInfo> contents = new ArrayList<>();
}
