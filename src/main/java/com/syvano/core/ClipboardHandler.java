/*
 * Lazily created singleton that puts labeled plain text on the primary clipboard and logs the
 * text. It keeps the first context it is given, and later getInstance calls return that same
 * object and ignore their argument.
 */
package com.syvano.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.util2.Logger;

public class ClipboardHandler {
    private Context context;
    private static ClipboardHandler instance = null;

    private ClipboardHandler(Context context)
    {
        this.context = context;
    }

    public static ClipboardHandler getInstance(Context context)
    {
        if (instance == null)
            instance = new ClipboardHandler(context);
        return instance;
    }

    public void copyToClipboard(final String label, final String copyText) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Nothing is copied or logged when the clipboard service is unavailable.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, copyText));
            Logger.log( "BGNClipboardHandler", "Copied the data to clipboard: " + copyText);
        }
    }

}
