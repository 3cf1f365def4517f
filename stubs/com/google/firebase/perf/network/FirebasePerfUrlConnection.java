// Stand-in for Firebase Performance Monitoring's URL connection wrapper (com.google.firebase:firebase-perf, not served
// on Maven Central). Nothing is measured: the connection is handed back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
