/*
 * Reuses the light privacy screen and only swaps the theme, applied before super.onCreate, for
 * AppCompat's dark one.
 */
package com.valsalor;

/**
 * The privacy screen in the dark theme.
 */
public class PrivacyActivityDark extends PrivacyActivityLight {

    @Override
    protected int getPrivacyTheme() {
        return androidx.appcompat.R.style.Theme_AppCompat;
    }
}
