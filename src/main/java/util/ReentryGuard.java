/*
 * Each thread has its own set of names, so a hold on one thread is invisible on the others. A name
 * that is never released stays held on its thread.
 */
package util;

/**
 * Named per-thread flags that stop a code path from re-entering itself on the same thread.
 */
public final class ReentryGuard {
    private static final ThreadLocal<java.util.Set<String>> held = ThreadLocal.withInitial(java.util.HashSet::new);

    private ReentryGuard() {
    }

    public static boolean isHeld(String name) {
        return held.get().contains(name);
    }

    public static void hold(String name) {
        held.get().add(name);
    }

    public static void release(String name) {
        held.get().remove(name);
    }
}
