/*
 * Returns a block's text or footer unchanged when the block has no type or the type "text"; any
 * other block leaves the previous result in place.
 */
package app.parser;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ScanTask;

/**
 * Reads a block without a type (or of type "text") as it is.
 */
public class PlainTextParser implements TextParser {
    @Nullable
    @Override
    public CharSequence parseText(@NonNull Context context, @Nullable ScanTask block,
                                  @Nullable CharSequence previous, boolean footer) {
        // A null type counts as plain text, so untyped blocks are read here, while every other
        // type falls through.
        if (block == null || (block.getType() != null && !"text".equals(block.getType()))) {
            return previous;
        }
        // The text may be null, and then it replaces previous.
        return block.getText(footer);
    }
}
