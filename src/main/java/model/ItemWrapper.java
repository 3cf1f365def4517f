/*
 * Wraps a single item, fixed at construction, which get returns unchanged; null is allowed.
 */
package model;

/**
 * One item of the home screen's model, as the model hands it out.
 */
public class ItemWrapper<T> {
    private final T item;

    public ItemWrapper(T item) {
        this.item = item;
    }

    public T get() {
        return item;
    }
}
