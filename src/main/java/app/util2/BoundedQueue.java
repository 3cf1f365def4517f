/*
 * Bounds a ConcurrentLinkedQueue: offer polls from the head until the size is below capacity, then
 * appends at the tail.
 */
package app.util2;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe queue that holds at most its capacity: an offer to a full queue drops the oldest entry first.
 */
public class BoundedQueue<E> extends ConcurrentLinkedQueue<E> {

    private final int capacity;

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized boolean offer(E e) {
        // offer is synchronized so two offers cannot both see room; size() walks the whole queue
        // on every check.
        while (size() >= capacity) {
            poll();
        }
        return super.offer(e);
    }
}
