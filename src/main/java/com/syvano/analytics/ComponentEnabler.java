package com.syvano.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import prefs.PurchaseTracker;

import app.util2.CollectionUtils;

/**
 * An internal class used for checking if a certain component/service is enabled.
 */

public class ComponentEnabler {

  private static final List<String> emptyStringList = new ArrayList<>(0);

  private static final Set<AnalyticsComponentType> defaultOptInTypes = CollectionUtils.setOf
    (AnalyticsComponentType.CRASHLYTICS, AnalyticsComponentType.FIREBASE_ANALYTICS);

  private static String cachedName = "";

  /**
   * Only the purchase tracker decides the result: enabled when none is found in the app or it is
   * not active. The id and default opt-in flag are not consulted.
   */
  private static boolean checkConsent(Context context, String componentId, boolean defaultOptedIn) {
    PurchaseTracker tracker = CollectionUtils.findContextOfTypeInApp(context, PurchaseTracker.class);
    return tracker == null || !tracker.isActive();
  }

  /**
   * Checks whether the given component is enabled.
   *
   * @param context       - the context where the library is used.
   * @param componentType - the type of the sub-component to check.
   * @return true if the component is enabled.
   */
  public static boolean isComponentEnabled(Context context, AnalyticsComponentType componentType) {
    // Passes the default opt-in flag as true only for FIREBASE_ANALYTICS.
    return checkConsent(context, componentType.getCmId(), componentType == AnalyticsComponentType.FIREBASE_ANALYTICS);
  }
}
