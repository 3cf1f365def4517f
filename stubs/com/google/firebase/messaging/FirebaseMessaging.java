// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served on Maven Central). The code
// calls the shrunk name x() = setAutoInitEnabled. No token is fetched and nothing is received.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled = true;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only stored; Firebase also persists it and may fetch a token.
     */
    public void x(boolean enabled) {
        this.autoInitEnabled = enabled;
    }
}
