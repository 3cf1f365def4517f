// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served on Maven Central): one value.
// The code calls the shrunk name a() = asString.
package com.google.firebase.remoteconfig;

/**
 * Firebase also offers typed getters and a source.
 */
public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String a() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
