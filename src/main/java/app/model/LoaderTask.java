/*
 * Base class for model updates: init wires the app, model, app list and callbacks, run passes them
 * to execute on whatever thread runs the task, and the helpers post results to the main thread.
 * Model reads and writes lock on the GameLibrary, and each result is copied before posting, so the
 * callbacks never see later changes.
 */
package app.model;

import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.android.launcher3.b_2;
import com.android.launcher3.d0_2;
import com.android.launcher3.m1_2;
import com.android.launcher3.y_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.common.ComponentUserKey;
import app.shortcuts.ShortcutKey;

/**
 * A change to the launcher model, run on the model's thread. Its results are passed to the
 * launcher's callbacks on the main thread.
 */
public abstract class LoaderTask implements Runnable {
    /**
     * Bound to the main looper, so the task can be created on any thread and still deliver on the
     * main one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private d0_2 app;
    private GameLibrary dataModel;
    private b_2 apps;
    private Callbacks callbacks;

    /**
     * Must be called before run; otherwise execute receives nulls.
     */
    public void init(d0_2 app, GameLibrary dataModel, b_2 apps, Callbacks callbacks) {
        this.app = app;
        this.dataModel = dataModel;
        this.apps = apps;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        execute(app, dataModel, apps);
    }

    public abstract void execute(d0_2 context, GameLibrary dataModel, b_2 apps);

    /** Tells the launcher that these shortcut items of the user changed. */
    protected void bindWidgets(List<m1_2> updated, UserHandle user) {
        if (updated.isEmpty()) {
            return;
        }
        // Copied so the caller may reuse or change its list after this returns.
        final ArrayList<m1_2> items = new ArrayList<>(updated);
        post(() -> callbacks.bindShortcutsChanged(items, user));
    }

    /** Removes the items of these shortcuts from the model and tells the launcher. */
    protected void removeKeys(Set<ShortcutKey> keys) {
        final ArrayList<y_2> removed = new ArrayList<>();
        // Locks the same monitor as GameLibrary.replaceShortcuts, so a removal does not interleave
        // with a recount.
        synchronized (dataModel) {
            for (Iterator<y_2> it = dataModel.items.iterator(); it.hasNext(); ) {
                y_2 item = it.next();
                // The first test runs before the cast, so only items whose c is 6 are cast to
                // m1_2.
                if (item.c == 6 && keys.contains(ShortcutKey.fromItem((m1_2) item))) {
                    it.remove();
                    removed.add(item);
                }
            }
        }
        if (!removed.isEmpty()) {
            // Posted outside the lock, and only when something was removed.
            post(() -> callbacks.bindItemsRemoved(removed));
        }
    }

    /** Passes a copy of the model's shortcut counts to the launcher. */
    protected void bindModel(GameLibrary dataModel) {
        final HashMap<ComponentUserKey, Integer> counts;
        synchronized (dataModel) {
            // Copied under the lock so the main thread reads a stable map while the model keeps
            // changing.
            counts = new HashMap<>(dataModel.widgetsByKey);
        }
        post(() -> callbacks.bindShortcutCounts(counts));
    }

    private void post(Runnable r) {
        // With no callbacks set, results are dropped.
        if (callbacks != null) {
            mainHandler.post(r);
        }
    }

    /** What the launcher is told of model changes. */
    public interface Callbacks {
        void bindShortcutsChanged(ArrayList<m1_2> updated, UserHandle user);

        void bindItemsRemoved(ArrayList<y_2> removed);

        void bindShortcutCounts(HashMap<ComponentUserKey, Integer> counts);
    }
}
