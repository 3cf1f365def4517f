/*
 * Pairs each analytics component with an id string, used for lookups in both directions.
 */
package com.syvano.analytics;

import androidx.annotation.Keep;

/**
 * An enum that represents different types of analytics components.
 */
@Keep
enum AnalyticsComponentType {
  FIREBASE_ANALYTICS("c9237"),
  FIREBASE_MESSAGING("c9237"),
  FACEBOOK_ANALYTICS("c9224"),
  YANDEX_ANALYTICS("c9258"),
  FLURRY_ANALYTICS("c9259"),
  CRASHLYTICS("c9281"),
  NONE("");

  private final String cmId;

  AnalyticsComponentType(String cmId) {
    this.cmId = cmId;
  }

  /**
   * Returns the first constant in declaration order with an equal id, so the id shared by
   * FIREBASE_ANALYTICS and FIREBASE_MESSAGING always parses to FIREBASE_ANALYTICS; unknown ids
   * give NONE.
   */
  public static AnalyticsComponentType parse(String cmId) {
    for (AnalyticsComponentType value : values())
      if (value.cmId.equals(cmId)) return value;

    return NONE;
  }

  public String getCmId() {
    return cmId;
  }
}
