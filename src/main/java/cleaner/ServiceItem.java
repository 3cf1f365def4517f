/*
 * Immutable pair of a running service's component and its process memory; both fields are final.
 */
package cleaner;

import android.content.ComponentName;

/**
 * A running service and the memory (bytes) of its process.
 */
public class ServiceItem {
    public final ComponentName service;
    public final long size;

    public ServiceItem(ComponentName service, long size) {
        this.service = service;
        this.size = size;
    }
}
