package com.syvano.core;

/**
 * The type parameter is not used; the only method is static.
 */
public final class SafeRunner<T extends LifecycleHost<?>> {

    /**
     * Runs the action only if the host is alive.
     * @param host the activity or fragment that called the action.
     * @param runnable the action to be run if the activity or fragment is in the correct state.
     */
    public static void runIfAlive(LifecycleHost host, Runnable runnable) {
        // Skips the action silently when the host is not alive; nothing is queued for later.
        if (host.isAlive()) {
            runnable.run();
        }
    }
}
