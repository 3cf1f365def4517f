/*
 * parseText is final and calls format only when both the block and the previous text are present,
 * so a subclass implements format and receives non-null arguments. The footer flag plays no part.
 */
package format;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ScanTask;
import app.parser.TextParser;

/**
 * A parser step that formats the text the steps before it produced (links, styles); without a
 * block or a text it passes the previous result on.
 */
public abstract class TextFormatter implements TextParser {

    @NonNull
    public abstract CharSequence format(@NonNull Context context, @NonNull ScanTask block,
                                        @NonNull CharSequence text);

    @Nullable
    @Override
    public final CharSequence parseText(@NonNull Context context, @Nullable ScanTask block,
                                        @Nullable CharSequence previous, boolean footer) {
        if (block == null || previous == null) {
            return previous;
        }
        return format(context, block, previous);
    }
}
