// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): SDK settings.
package com.applovin.sdk;

public final class AppLovinSdkSettings {
    private boolean verboseLogging;

    /**
     * This stub only stores the flag and nothing reads it, so it adds no logging, unlike the real
     * SDK.
     */
    public void setVerboseLogging(boolean enabled) {
        this.verboseLogging = enabled;
    }
}
