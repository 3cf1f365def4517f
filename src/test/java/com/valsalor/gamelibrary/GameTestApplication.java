package com.valsalor.gamelibrary;

import com.syvano.core.BaseApplication;

import j3.RemoteConfigHolder;
import prefs.ConsentProvider;

/** An application on BaseApplication that holds the remote configuration, as the game list needs. */
public class GameTestApplication extends BaseApplication implements ConsentProvider, RemoteConfigHolder {
    @Override
    public String getAppId() {
        return "game-test";
    }

    @Override
    public boolean isStrictMode() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isConsentGranted() {
        return true;
    }

    @Override
    public boolean isDataRestricted() {
        return false;
    }
}
