package app.leftscreen;

/**
 * A single query on whether the implementer's current change was made by the code itself
 * rather than by the user.
 */
public interface InternalChangeAware {
    boolean isInternalChange();
}
