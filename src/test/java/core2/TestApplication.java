package core2;

import com.syvano.core.BaseApplication;

import prefs.ConsentProvider;

/** A small application on BaseApplication for the tests, with consent granted and no purchase. */
public class TestApplication extends BaseApplication implements ConsentProvider {
    @Override
    public String getAppId() {
        return "core2-test";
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
