/*
 * Builds TextParser steps that rewrite the text earlier steps produced instead of reading the
 * block; forAppName's step replaces the app-name placeholder and ignores the block, context and
 * footer flag.
 */
package app.parser;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Parsers made for the app that shows the consent screen.
 */
public class ParserRegistry {
    /**
     * The placeholder the configuration's texts use for the app's name.
     */
    public static final String APP_NAME = "{app_name}";

    private ParserRegistry() {
    }

    /**
     * A parser that puts the app's name in place of every {@link #APP_NAME}, keeping the text's
     * links.
     */
    @NonNull
    public static TextParser forAppName(@NonNull String appName) {
        return (context, block, previous, footer) -> {
            // Null text, or text without the placeholder, is returned as the same object with no
            // copy made.
            if (previous == null || TextUtils.indexOf(previous, APP_NAME) < 0) {
                return previous;
            }
            // The builder copies the spans of previous, such as links from HtmlParser, and replace
            // keeps the spans outside the replaced range.
            SpannableStringBuilder text = new SpannableStringBuilder(previous);
            int start;
            // Each pass searches from the start again, so "Hi {app_name}, {app_name}" takes two
            // replacements and the loop ends when indexOf returns -1.
            while ((start = TextUtils.indexOf(text, APP_NAME)) >= 0) {
                text.replace(start, start + APP_NAME.length(), appName);
            }
            return text;
        };
    }
}
