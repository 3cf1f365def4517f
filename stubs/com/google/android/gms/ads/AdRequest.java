// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served on Maven Central): an ad request (no targeting).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
