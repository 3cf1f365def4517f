/*
 * Maps identifier strings to component kinds; parse scans values() in declaration order and
 * returns NONE for a null or unknown id.
 */
package com.valsalor.analyticsmodule;

import androidx.annotation.Keep;

@Keep
enum ComponentType {
    FIREBASE_ANALYTICS("c9237"),
    FIREBASE_MESSAGING("c9237"),
    FACEBOOK_ANALYTICS("c9224"),
    YANDEX_ANALYTICS("c9258"),
    FLURRY_ANALYTICS("c9259"),
    CRASHLYTICS("c9281"),
    NONE("");

    private final String cmId;

    ComponentType(String cmId) {
        this.cmId = cmId;
    }

    public static ComponentType parse(String cmId) {
        for (ComponentType type : values()) {
            // Two constants share one id, so parse returns the one declared first.
            if (type.cmId.equals(cmId))
                return type;
        }

        return NONE;
    }

    public String getCmId() {
        return cmId;
    }
}
