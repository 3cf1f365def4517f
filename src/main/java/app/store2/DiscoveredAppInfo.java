/*
 * Extends e_2 with update fields: timestamp, progress, an optional label and pending and
 * discovered flags. p() returns the parent's result only when discovered is true and otherwise
 * throws a RuntimeException.
 */
package app.store2;

import androidx.annotation.Nullable;

import com.android.launcher3.e_2;
import com.android.launcher3.m1_2;

public class DiscoveredAppInfo extends e_2 {
    public long lastUpdated;

    public float progress;

    @Nullable
    public String label;

    public boolean pending;

    public boolean discovered;


    public boolean isDiscovered() {
        return discovered;
    }

    /**
     * Callers must check isDiscovered first or be ready for the exception thrown below.
     */
    @Override
    public m1_2 p() {
        if (isDiscovered()) {
            return super.p();
        }
        throw new RuntimeException("DnD is currently not supported for " +
                "discovered store apps");
    }
}
