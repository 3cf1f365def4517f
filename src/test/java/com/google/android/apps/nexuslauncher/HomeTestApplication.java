package com.google.android.apps.nexuslauncher;

import com.syvano.core.BaseApplication;

/** A small application on BaseApplication, which the launcher activities need, with no purchase. */
public class HomeTestApplication extends BaseApplication {
    @Override
    public String getAppId() {
        return "home-test";
    }

    @Override
    public boolean isStrictMode() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
