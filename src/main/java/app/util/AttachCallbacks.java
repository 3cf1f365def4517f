package app.util;

import app.util2.CollectionUtils.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues actions for one view until an event fires once, and tracks whether its listener is
 * registered.
 */
class AttachCallbacks<T> {
    private boolean attached = false;
    private boolean finished = false;
    private T value;
    private final List<Runnable> pendingRunnables = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();

    public AttachCallbacks() {
    }

    /**
     * Removing first moves a re-added action to the end of the queue, so it runs once, in its
     * latest position.
     */
    public void addOrRun(Runnable action) {
        if (finished) {
            action.run();
        } else {
            pendingRunnables.remove(action);
            pendingRunnables.add(action);
        }
    }

    /**
     * Registers the stored value through the given action, so setValue must come first.
     */
    public void attach(Consumer<T> attachAction) {
        attachAction.accept(value);
        attached = true;
    }

    public void detach(Consumer<T> detachAction) {
        detachAction.accept(value);
        attached = false;
    }

    public List<Runnable> getPendingRunnables() {
        return pendingRunnables;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        finished = true;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
