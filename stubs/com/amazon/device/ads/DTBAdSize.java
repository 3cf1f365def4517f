// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk / DTB, not served on Maven Central): an ad slot to bid for.
package com.amazon.device.ads;

public class DTBAdSize {
    private final String slotUUID;

    DTBAdSize(String slotUUID) {
        this.slotUUID = slotUUID;
    }

    @Override
    public String toString() {
        return slotUUID;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(slotUUID);
        }
    }
}
