// Stand-in for Launcher3 (the launcher host, not served): an icon on the home screen or in a folder.
package com.android.launcher3;

/**
 * Empty in this stub; Launcher3's class holds the shortcut's intent and status.
 */
public class WorkspaceItemInfo extends ItemInfo {
}
