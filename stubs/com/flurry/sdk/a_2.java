// Stand-in for the Flurry Analytics SDK (com.flurry.android:analytics, not served on Maven Central), under the shrunk
// name the code calls: h() ends the running session.
package com.flurry.sdk;

import com.flurry.android.FlurryAgent;

public final class a_2 {
    private a_2() {
    }

    public static void h() {
        FlurryAgent.endSession();
    }
}
