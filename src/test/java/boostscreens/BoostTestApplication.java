package boostscreens;

import com.syvano.core.BaseApplication;

/**
 * The application the boost, cleaner and onboarding screens run in under test: their BaseActivity
 * needs a BaseApplication (the program's own application class is not there yet).
 */
public class BoostTestApplication extends BaseApplication {
    @Override
    public boolean isStrictMode() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getAppId() {
        return "mobi.bgn.launcher";
    }
}
