// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, not served on Maven Central): an APS ad. The code only passes it on.
package com.amazon.aps.ads;

public class ApsAd {
}
