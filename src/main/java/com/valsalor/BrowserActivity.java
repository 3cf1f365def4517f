/*
 * A screenless activity that hands a URL to CollectionUtils.openLink and finishes at once.
 */
package com.valsalor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import app.util2.CollectionUtils;

/**
 * Opens the link it is started with, the intent's data or else its "urlPrefix" extra, in the
 * browser, then closes. The intent's action names the promoted app the link is for.
 */
public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getDataString();
        // The data URI wins; the urlPrefix extra is read only when the data is missing or empty.
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra("urlPrefix");
        }
        if (!TextUtils.isEmpty(url)) {
            CollectionUtils.openLink(this, url, false);
        }
        // Finishes whether or not a URL was found, so the activity never stays on screen.
        finish();
    }
}
