/*
 * Minimal contract for hosts: context access, liveness check, and lifecycle listener registration.
 */
package com.syvano.core;

import android.content.Context;

public interface LifecycleHost<T extends LifecycleHost<?>> {
    Context asContext();
    boolean isAlive();
    void addLifecycleCallbacks(LifecycleListener<T> interceptor);
    void removeLifecycleCallbacks(LifecycleListener<T> interceptor);
}
