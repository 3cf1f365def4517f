/*
 * Maps one consent text block from JSON; blocks nest through items, each with its own type, text,
 * links and style.
 */
package app.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One text block of the consent configuration, as read from JSON. {@code type} says how its
 * {@code text} and {@code footer} are read: plain (missing or "text"), "html", or "resource" (the
 * name of a string resource). Links mark parts of a plain text; items are lines shown below it.
 */
public class ScanTask {
    public static final String TYPE_HTML = "html";
    public static final String TYPE_RESOURCE = "resource";

    @Expose
    @Nullable
    private String type;

    @Expose
    @Nullable
    private String text;

    @Expose
    @Nullable
    private String footer;

    @Expose
    @Nullable
    private List<LinkSpan> links;

    /**
     * Each line below the text is itself a ScanTask, so it carries its own type, links and style.
     */
    @Expose
    @Nullable
    private List<ScanTask> items;

    /**
     * The text color as an ARGB int; 0 keeps the theme's color.
     */
    @Expose
    @SerializedName("textColor")
    private int flags;

    /**
     * The text size in sp; 0 keeps the theme's size.
     */
    @Expose
    @SerializedName("textSize")
    private int level;

    @Nullable
    public String getType() {
        return type;
    }

    /**
     * The raw text, or the raw footer when {@code footer} is set.
     */
    @Nullable
    public String getText(boolean footer) {
        // Picks the footer field when asked, so both texts go through the same reading by type.
        return footer ? this.footer : text;
    }

    @Nullable
    public List<LinkSpan> getLinks() {
        return links;
    }

    @Nullable
    public List<ScanTask> getItems() {
        return items;
    }

    /**
     * Returns the value read from "textColor"; 0 when the JSON has none.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Returns the value read from "textSize"; 0 when the JSON has none.
     */
    public int getLevel() {
        return level;
    }
}
