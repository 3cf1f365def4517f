// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk / DTB, not served on Maven Central): the answer to a bid request.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
