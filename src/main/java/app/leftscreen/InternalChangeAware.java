package app.leftscreen;

/**
 * A single query on whether the implementer can be dismissed.
 */
public interface InternalChangeAware {
    boolean isDismissible();
}
