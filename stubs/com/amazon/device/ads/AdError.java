// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk / DTB, not served on Maven Central): why a bid request failed.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{" + message + "}";
    }
}
