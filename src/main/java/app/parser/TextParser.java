package app.parser;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ScanTask;

/**
 * One step of turning a text block into display text. Each step gets the previous step's result
 * (null before the first) and returns it unchanged when the block is not of its kind.
 */
public interface TextParser {
    /**
     * @param block    the text block, may be null
     * @param previous the previous step's result
     * @param footer   read the block's footer instead of its text
     */
    @Nullable
    CharSequence parseText(@NonNull Context context, @Nullable ScanTask block,
                           @Nullable CharSequence previous, boolean footer);
}
