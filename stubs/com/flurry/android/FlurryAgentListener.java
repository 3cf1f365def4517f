// Stand-in for the Flurry Analytics SDK (com.flurry.android:analytics, not served on Maven Central): told when a session starts.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
