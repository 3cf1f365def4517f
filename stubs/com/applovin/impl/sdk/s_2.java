// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central), under the shrunk name the code reaches by reflection: the SDK's fullscreen-ad state, whose flag blocks showing
// a fullscreen ad while another one is on screen.
package com.applovin.impl.sdk;

import java.util.concurrent.atomic.AtomicBoolean;

public class s_2 {
    final AtomicBoolean fullscreenAdShowing = new AtomicBoolean(false);

    /** Claims the screen for a fullscreen ad; false while another one is showing. */
    public boolean claim() {
        return fullscreenAdShowing.compareAndSet(false, true);
    }

    public void release() {
        fullscreenAdShowing.set(false);
    }
}
