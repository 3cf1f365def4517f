/*
 * Carries the display-ready text of one consent block, set once through the constructor and read
 * through getters.
 */
package app.model;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The parsed, display-ready text of one consent block: its text, the footer shown after its
 * lines, the lines themselves, and the color and size that override the theme (0 when unset).
 */
public class ConsentItemModel {
    @Nullable
    private final CharSequence primaryText;
    @Nullable
    private final CharSequence secondaryText;
    @Nullable
    private final List<CharSequence> items;
    private final int textColor;
    private final int textSize;

    public ConsentItemModel(@Nullable CharSequence primaryText,
                            @Nullable CharSequence secondaryText,
                            @Nullable List<CharSequence> items,
                            int textColor,
                            int textSize) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        // The list is stored as given, so changes the caller makes later show through.
        this.items = items;
        this.textColor = textColor;
        this.textSize = textSize;
    }

    @Nullable
    public CharSequence getPrimaryText() {
        return primaryText;
    }

    /**
     * Same value as getPrimaryText.
     */
    @Nullable
    public CharSequence getContent() {
        return primaryText;
    }

    @Nullable
    public CharSequence getSecondaryText() {
        return secondaryText;
    }

    /**
     * Same value as getSecondaryText, the text shown after the lines.
     */
    @Nullable
    public CharSequence getFooterText() {
        return secondaryText;
    }

    @Nullable
    public List<CharSequence> getItems() {
        return items;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    public String toString() {
        // Leaves out the secondary text, color and size.
        return "ConsentItemModel{" +
                "primaryText=" + primaryText +
                ", items=" + items +
                '}';
    }
}
