package com.syvano.analytics;

/**
 * An interface that allows registering listeners to log events.
 */
public interface LogListener {
  /**
   * A callback of an event that was logged.
   *
   * @param message - the log message that was logged.
   */
  void onLog(String message);
}
