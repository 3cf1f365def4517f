/*
 * Wraps a possibly null host in a WeakReference at construction. get returns null both for a null
 * host and for one collected since, so callers must check on every call.
 */
package subscription;

import androidx.annotation.Nullable;

import com.syvano.core.LifecycleHost;

import java.lang.ref.WeakReference;

/**
 * A weak reference to the lifecycle host a subscription widget lives in, so the widget does not
 * keep its screen alive.
 */
public final class HostRef {
    private final WeakReference<LifecycleHost<?>> host;

    public HostRef(@Nullable LifecycleHost<?> host) {
        this.host = new WeakReference<>(host);
    }

    /** The host, or null once it is gone. */
    @Nullable
    public LifecycleHost<?> get() {
        return host.get();
    }
}
