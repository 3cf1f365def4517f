/*
 * Makes read-only snapshots of collections.
 */
package app.common;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SetUtils {

    /** An unmodifiable copy of the items. */
    public static <T> Set<T> copyOf(Collection<T> items) {
        // Duplicates collapse, and later changes to items don't show in the result.
        return Collections.unmodifiableSet(new HashSet<>(items));
    }
}
