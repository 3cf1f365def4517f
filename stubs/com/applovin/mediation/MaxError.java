// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): why a load or show failed.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    MaxAdWaterfallInfo getWaterfall();
}
