package com.valsalor.leftscreenscan;

import app.boost.BoostAnimationBaseActivity;

/**
 * The boost/clean animation screen that follows the device's rotation (the launcher allows
 * rotation).
 */
public class BoostAnimationActivity extends BoostAnimationBaseActivity {
}
