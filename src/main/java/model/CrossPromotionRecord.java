/*
 * Holds one immutable provider row. getSource and getTargetPackage return the same stored package,
 * so source and target never differ on one record.
 */
package model;

/**
 * One row of a cross-promotion provider: the partner package the record names and when it was
 * written.
 */
public class CrossPromotionRecord {
    private final long id;
    private final String targetPackage;
    private final long timestamp;

    /**
     * No argument is checked, so a null package passes through to both getters.
     */
    public CrossPromotionRecord(long id, String targetPackage, long timestamp) {
        this.id = id;
        this.targetPackage = targetPackage;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    /**
     * The partner app the user came from: the package the record was read for.
     */
    public String getSource() {
        return targetPackage;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
