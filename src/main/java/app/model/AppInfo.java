/*
 * Represents a game library app by package name, with an optional label that equality ignores.
 */
package app.model;

import androidx.annotation.Nullable;

/**
 * An app of the game library, known by its package name and, where stored, its name. Two entries
 * are equal when their package names are equal, whatever their names.
 */
public class AppInfo {
    private final String packageName;
    @Nullable
    private final String label;

    public AppInfo(String packageName) {
        // The label is null when only the package is known.
        this(packageName, null);
    }

    public AppInfo(String packageName, @Nullable String label) {
        this.packageName = packageName;
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing only package names means a set keeps one entry per package even if labels
        // differ; hashCode uses the same name to stay consistent.
        return o instanceof AppInfo && packageName.equals(((AppInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
