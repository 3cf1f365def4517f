/*
 * Tracks, for one view, the actions waiting on an event and the listeners registered to catch it.
 * Releasing the listeners runs a release callback on each, empties the list and sets done. isDone
 * then stays true, because nothing resets it.
 */
package app.util2;

import java.util.ArrayList;
import java.util.List;

/**
 * For one view: the actions that wait for an event and the listeners registered to catch it.
 * Releasing the listeners marks the wait as done.
 */
class PendingListeners<T> {

    private final List<Runnable> actions = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();
    private boolean done;

    void addAction(Runnable action) {
        actions.add(action);
    }

    List<Runnable> getActions() {
        // Returns a copy, so the actions can run while new ones are added or the list is cleared.
        return new ArrayList<>(actions);
    }

    void clearActions() {
        actions.clear();
    }

    void addListener(T listener) {
        listeners.add(listener);
    }

    boolean hasListener() {
        return !listeners.isEmpty();
    }

    void forEachListener(CollectionUtils.Consumer<T> consumer) {
        // Iterates a copy, so a consumer that adds listeners does not disturb the loop.
        CollectionUtils.forEachSafe(new ArrayList<>(listeners), consumer);
    }

    void releaseListeners(CollectionUtils.Consumer<T> release) {
        forEachListener(release);
        listeners.clear();
        // Actions stay queued after the release until clearActions is called.
        done = true;
    }

    boolean isDone() {
        return done;
    }
}
