// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): the waterfall of networks tried for an ad.
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    List<MaxNetworkResponseInfo> getNetworkResponses();
}
