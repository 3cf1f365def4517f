/*
 * Turns an html-typed block's text, or its footer, into styled text with spans through HtmlCompat,
 * and passes any other block through untouched so it can sit in a chain of TextParser steps.
 */
package app.parser;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import app.model.ScanTask;

/**
 * Reads a block of type "html"; its anchors become clickable links.
 */
public class HtmlParser implements TextParser {
    @Nullable
    @Override
    public CharSequence parseText(@NonNull Context context, @Nullable ScanTask block,
                                  @Nullable CharSequence previous, boolean footer) {
        // A null block or a block of another type returns previous as it is, so a later step that
        // does not match does not erase what an earlier one produced.
        if (block == null || !ScanTask.TYPE_HTML.equals(block.getType())) {
            return previous;
        }
        String html = block.getText(footer);
        // The block is of this kind, so missing text clears the result instead of keeping
        // previous.
        if (html == null) {
            return null;
        }
        // Compact mode separates block elements with single line breaks instead of blank lines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT);
    }
}
