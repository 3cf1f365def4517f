/*
 * Describes one named detector from the consent JSON; which fields matter depends on its type.
 */
package app.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A named condition a consent node can require. Its type is "value" (the fixed value), "permission"
 * (one of the permissions is requested in the manifest), "class" (all the classes are present) or
 * "custom" (the check the app registered under key, else the value).
 */
public class DetectorConfig {
    @Expose
    private String name;

    @Expose
    private String type;

    /**
     * False when the JSON leaves it out; it is the result of "value" detectors and the fallback of
     * "custom" ones.
     */
    @Expose
    private boolean value;

    /**
     * Read only for "permission" detectors; null when absent.
     */
    @Expose
    @Nullable
    private List<String> permissions;

    /**
     * Read only for "class" detectors; null when absent.
     */
    @Expose
    @Nullable
    private List<String> classes;

    @Expose
    @Nullable
    private String key;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean getValue() {
        return value;
    }

    @Nullable
    public List<String> getPermissions() {
        return permissions;
    }

    @Nullable
    public List<String> getClasses() {
        return classes;
    }

    @Nullable
    public String getKey() {
        return key;
    }
}
