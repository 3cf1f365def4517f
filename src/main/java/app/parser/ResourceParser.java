/*
 * Looks up a string resource by the name stored in a resource-typed block and returns that
 * resource's text, with its styling.
 */
package app.parser;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ScanTask;

/**
 * Reads a block of type "resource": its text names a string resource of the app.
 */
public class ResourceParser implements TextParser {
    @Nullable
    @Override
    public CharSequence parseText(@NonNull Context context, @Nullable ScanTask block,
                                  @Nullable CharSequence previous, boolean footer) {
        if (block == null || !ScanTask.TYPE_RESOURCE.equals(block.getType())) {
            return previous;
        }
        String name = block.getText(footer);
        // A null or empty name gives null, which replaces previous.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // getIdentifier resolves the name at run time in the app's own package and returns 0 when
        // no such string exists.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // An unknown name throws instead of falling back to previous, so a wrong name in the
        // configuration fails loudly.
        if (id == 0) {
            throw new IllegalArgumentException("String resource not found: " + name);
        }
        return context.getResources().getText(id);
    }
}
