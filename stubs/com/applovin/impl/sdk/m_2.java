// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central), under the shrunk name the code reaches by reflection: the SDK core; ae() returns its fullscreen-ad state.
package com.applovin.impl.sdk;

public class m_2 {
    private static final m_2 INSTANCE = new m_2();

    private final s_2 fullscreenState = new s_2();

    public static m_2 get() {
        return INSTANCE;
    }

    public s_2 ae() {
        return fullscreenState;
    }
}
