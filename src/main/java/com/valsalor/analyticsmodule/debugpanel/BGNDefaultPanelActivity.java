/*
 * An activity whose onCreate hands all screen setup to a panel handler created with the activity;
 * setupPanel runs after super.onCreate so the base activity is ready first.
 */
package com.valsalor.analyticsmodule.debugpanel;

import android.os.Bundle;

import com.syvano.core.BaseActivity;
import com.syvano.core.debugpanel.BGNDebugPanelActivityHandler;

public class BGNDefaultPanelActivity extends BaseActivity {
    private final BGNDebugPanelActivityHandler debugHandler = new BGNDebugPanelActivityHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugHandler.setupPanel();
    }
}
