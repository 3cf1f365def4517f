package tools;

import android.content.Context;

import com.syvano.analytics.BGNAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects state values ("..._Stat") and sends them as analytics user properties.
 */
public class StatsLogger {
    private final Context context;
    private final Map<String, Object> values = new LinkedHashMap<>();

    private StatsLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static StatsLogger forContext(Context context) {
        return new StatsLogger(context);
    }

    public static StatsLogger with(Context context) {
        return forContext(context);
    }

    public StatsLogger log(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public StatsLogger set(String key, Object value) {
        return log(key, value);
    }

    public void send() {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            BGNAnalytics.setUserProperty(context, entry.getKey(), entry.getValue());
        }
    }
}
