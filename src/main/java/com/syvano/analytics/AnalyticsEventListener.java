package com.syvano.analytics;

/**
 * An interface that provides a callback for tracked events.
 */
public interface AnalyticsEventListener {
  /**
   * A callback for an event.
   *
   * @param event - an instance of {@link AnalyticsEvent} containing the details about the event.
   */
  void onEvent(AnalyticsEvent event);
}
