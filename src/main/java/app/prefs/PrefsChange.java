/*
 * Immutable record of one preference change: the preferences name, the key, the new value and a
 * Throwable held as the stack trace. Only key and value have getters, and toString prints all four
 * fields.
 */
package app.prefs;

public class PrefsChange {
    private final Throwable stackTrace;
    private final String prefName;
    private final String key;
    private final Object value;

    public PrefsChange(String prefName, String key, Object value, Throwable stackTrace) {
        this.prefName = prefName;
        this.key = key;
        this.stackTrace = stackTrace;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "{sharedPrefName='" + prefName + "', key='" + key + "', stackTrace=" + stackTrace + ", value=" + value + "}";
    }
}
