// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central), under the shrunk name the code reaches by reflection: the base of a fullscreen ad, holding the SDK core.
package com.applovin.impl.mediation.ads;

import com.applovin.impl.sdk.m_2;

public class a_2 {
    protected final m_2 sdk = m_2.get();
}
