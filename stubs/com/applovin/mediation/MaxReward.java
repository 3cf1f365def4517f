// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): the reward a rewarded ad grants.
package com.applovin.mediation;

public interface MaxReward {
}
