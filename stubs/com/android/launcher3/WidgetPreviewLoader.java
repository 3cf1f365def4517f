// Stand-in for Launcher3 (the launcher host, not served): keeps the widget entries whose previews
// are cached; this plain host draws no previews.
package com.android.launcher3;

import java.util.ArrayList;
import java.util.List;

public class WidgetPreviewLoader {
    private final ArrayList<Object> cached = new ArrayList<>();

    /**
     * Drops the previews of widgets that are gone. With a package filter only that package was
     * reloaded, so the given entries are added to the rest.
     */
    public synchronized void j(List<?> widgets, Object packageFilter) {
        // This stub only keeps a list of entries; Launcher3 deletes the stored previews of widgets
        // missing from the list.
        if (packageFilter == null) {
            cached.clear();
        }
        for (Object widget : widgets) {
            if (!cached.contains(widget)) {
                cached.add(widget);
            }
        }
    }
}
