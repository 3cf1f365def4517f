/*
 * Builds the screen in code as a bare RecyclerView, then lets ContentLoader fill it
 * asynchronously. Subclasses change only the theme, through getPrivacyTheme.
 */
package com.valsalor;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.analytics.BGNAnalytics;

import app.consent.ConsentListener;
import app.consent.ContentLoader;

/**
 * The privacy screen in the light theme: the consent text (what is collected and why, with its
 * links) loaded by ContentLoader into a list.
 */
public class PrivacyActivityLight extends AppCompatActivity {

    protected int getPrivacyTheme() {
        return androidx.appcompat.R.style.Theme_AppCompat_Light;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the window is built
        // with the theme from the manifest.
        setTheme(getPrivacyTheme());
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        setContentView(list);
        ContentLoader.builder(list, new ConsentListener() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onError(@Nullable String message, @Nullable Throwable throwable) {
                // Errors are only logged; the other consent callbacks do nothing.
                Log.e("PrivacyActivity", message, throwable);
            }
        }).setListener((event, data) -> BGNAnalytics.event(this, event).send()).build().loadAsync();
    }
}
