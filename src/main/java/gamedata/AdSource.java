/*
 * Each constant holds the source name it records. getSourceName appends "_highlighted" for a
 * highlighted slide and otherwise returns the name unchanged.
 */
package gamedata;

/**
 * The part of the game list a promoted package was opened from, as recorded for its install.
 */
public enum AdSource {
    SLIDER("slider");

    private final String sourceName;

    AdSource(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * A highlighted slide is told apart from a plain one, e.g. "slider_highlighted".
     */
    public String getSourceName(boolean highlighted) {
        return highlighted ? sourceName + "_highlighted" : sourceName;
    }
}
