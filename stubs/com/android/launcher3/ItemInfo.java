// Stand-in for Launcher3 (the launcher host, not served): a launcher model item with a title and a
// place on the grid.
package com.android.launcher3;

public class ItemInfo extends y_2 {
    public CharSequence title;
    public int rank;
    public int spanX = 1;
    public int spanY = 1;
}
