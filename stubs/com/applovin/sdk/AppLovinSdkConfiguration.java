// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): what initialisation hands back.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
}
