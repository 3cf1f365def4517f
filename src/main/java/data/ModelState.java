/*
 * bindApps wraps each app the model sends and swaps in a new read-only list. Readers of getItems
 * always get a whole snapshot and never a half-built one.
 */
package data;

import com.android.launcher3.e_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.ItemWrapper;
import model.ModelCallbacks;

/**
 * The home screen's copy of the launcher model: the apps the model bound last, each wrapped.
 */
public class ModelState implements ModelCallbacks {
    private volatile List<ItemWrapper<e_2>> items = Collections.emptyList();

    @Override
    public void bindApps(List<e_2> apps) {
        List<ItemWrapper<e_2>> wrapped = new ArrayList<>(apps.size());
        for (e_2 app : apps) {
            wrapped.add(new ItemWrapper<>(app));
        }
        // A single volatile write publishes the finished list to other threads.
        items = Collections.unmodifiableList(wrapped);
    }

    public List<ItemWrapper<e_2>> getItems() {
        return items;
    }
}
