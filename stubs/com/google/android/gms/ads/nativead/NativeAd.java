// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served on Maven Central): a loaded native ad. The code only passes it on.
package com.google.android.gms.ads.nativead;

public class NativeAd {
}
