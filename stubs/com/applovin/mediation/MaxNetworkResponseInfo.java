// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): one network's answer in a waterfall.
package com.applovin.mediation;

public interface MaxNetworkResponseInfo {
}
