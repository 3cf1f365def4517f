/*
 * log collects values in insertion order, and send passes each one to the analytics library as a
 * user property. A name logged twice keeps its latest value but its first position. send does not
 * clear the map, so a second send repeats every property.
 */
package tools;

import android.content.Context;

import com.syvano.analytics.BGNAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects state values ("stats") and sends them as analytics user properties.
 */
public final class StatsLogger {
    private final Context context;
    private final Map<String, Object> stats = new LinkedHashMap<>();

    private StatsLogger(Context context) {
        this.context = context;
    }

    public static StatsLogger forContext(Context context) {
        return new StatsLogger(context);
    }

    public StatsLogger log(String name, Object value) {
        stats.put(name, value);
        return this;
    }

    public void send() {
        for (Map.Entry<String, Object> stat : stats.entrySet()) {
            BGNAnalytics.setUserProperty(context, stat.getKey(), stat.getValue());
        }
    }
}
