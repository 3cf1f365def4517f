// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served on Maven Central): why a full-screen ad could not be shown.
package com.google.android.gms.ads;

/**
 * Google Mobile Ads' AdError also carries a domain and offers getMessage().
 */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
