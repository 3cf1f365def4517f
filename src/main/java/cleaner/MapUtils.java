/*
 * Sorts size maps for display, returning a fresh insertion-ordered map and leaving the input
 * untouched.
 */
package cleaner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers of the storage cleaner.
 */
public class MapUtils {

    /**
     * The same entries, largest value first, without entries of size 0 or less.
     */
    public static Map<String, Long> normalizeMap(Map<String, Long> map) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(map.entrySet());
        // Sorts in descending order by comparing b to a. Collections.sort is stable, so equal
        // sizes keep their input order; for example, {a=5, b=0, c=9} becomes {c=9, a=5}.
        Collections.sort(entries, (a, b) -> Long.compare(b.getValue(), a.getValue()));

        Map<String, Long> result = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : entries) {
            if (entry.getValue() != null && entry.getValue() > 0) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
