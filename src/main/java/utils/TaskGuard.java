package utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Marks a named job as running, so a job that may call itself again (directly or through the
 * listeners it notifies) can tell and return. start records how many runs the name allows; finish
 * ends the mark.
 */
public final class TaskGuard {
    private static final ConcurrentMap<String, Integer> running = new ConcurrentHashMap<>();

    private TaskGuard() {
    }

    public static boolean isActive(String name) {
        return running.containsKey(name);
    }

    public static void start(String name, int permits) {
        running.put(name, permits);
    }

    public static void finish(String name) {
        running.remove(name);
    }
}
