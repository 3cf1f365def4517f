// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk / DTB, not served on Maven Central): a bid request. loadAd() answers with a placeholder bid after a post to the main looper (a request without
// slots fails).
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    public void loadAd(DTBAdCallback callback) {
        List<DTBAdSize> requested = new ArrayList<>(sizes);
        // No bid server is asked: any request with slots set succeeds. The real SDK requests bids
        // over the network.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (requested.isEmpty()) {
                callback.onFailure(new AdError("No ad sizes set"));
            } else {
                callback.onSuccess(new DTBAdResponse(requested));
            }
        });
    }
}
