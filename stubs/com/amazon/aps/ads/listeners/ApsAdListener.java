// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, not served on Maven Central): listener for APS ad events. The code only passes it on.
package com.amazon.aps.ads.listeners;

public interface ApsAdListener {
}
