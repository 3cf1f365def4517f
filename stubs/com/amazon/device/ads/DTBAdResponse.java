// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk / DTB, not served on Maven Central): the placeholder bid a request gets for its slots.
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse {
    private final List<DTBAdSize> sizes;

    DTBAdResponse(List<DTBAdSize> sizes) {
        this.sizes = sizes;
    }

    @Override
    public String toString() {
        return "DTBAdResponse{slots=" + sizes + "}";
    }
}
