/*
 * Extends ArrayList so that add first drops entries from the front, keeping the newest entries in
 * insertion order.
 */
package app.util2;

import java.util.ArrayList;

/**
 * A list that holds at most its capacity: adding to a full list drops the oldest entry first.
 */
public class BoundedList<E> extends ArrayList<E> {

    private final int capacity;

    public BoundedList(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public boolean add(E e) {
        // With capacity 3 and [a, b, c], adding d removes a to give [b, c, d]; each remove(0)
        // shifts the remaining entries.
        while (size() >= capacity) {
            remove(0);
        }
        return super.add(e);
    }
}
