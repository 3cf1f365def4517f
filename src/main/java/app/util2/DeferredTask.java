/*
 * Gives queued tasks an identity made of id and concrete class, so a set, or a queue's contains
 * and remove, treats two tasks of the same class and id as one.
 */
package app.util2;

/**
 * A task queued until some part of the app is ready. Tasks with the same id are equal, so queueing
 * one again replaces the earlier copy instead of running it twice.
 */
public abstract class DeferredTask implements Runnable {
    private final int id;

    protected DeferredTask(int id) {
        this.id = id;
    }

    /**
     * The task's work; run() calls it.
     */
    public void execute() {
    }

    @Override
    public void run() {
        execute();
    }

    @Override
    public boolean equals(Object o) {
        // Comparing the class as well as the id keeps tasks of different subclasses that share an
        // id apart.
        return o instanceof DeferredTask && ((DeferredTask) o).id == id && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return id;
    }
}
