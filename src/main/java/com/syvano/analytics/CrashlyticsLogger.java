/*
 * Forwards log messages and exceptions to FirebaseCrashlytics on a background task when
 * BGNAnalytics.canLog allows it, and echoes each entry as a debug line to the registered string
 * consumers. Recorded exceptions also arm a one-minute timer that calls sendUnsentReports, and
 * each new exception restarts that timer.
 */
package com.syvano.analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util2.CollectionUtils;

/**
 * A class that handles sending logs to firebase crashlytics.
 */
public class CrashlyticsLogger {
  private static final Set<CollectionUtils.Consumer<String>> listeners = Collections.synchronizedSet(new HashSet<>());
  private static final ScheduledExecutorService scheduler = CollectionUtils.createScheduler();
  /**
   * Pending sendUnsentReports run, kept so the next exception can cancel it and push the run back.
   */
  private static Future<?> resetTask = null;

  /**
   * Logs a message to crashlytics.
   *
   * @param message - the message to log.
   */
  public static void log(String message) {
    if (!BGNAnalytics.canLog()) {
      return;
    }

    CollectionUtils.runAsync(() -> recordLog(message));
  }

  private static void recordLog(String message) {
    FirebaseCrashlytics.a().c(message);
    String logDebug = "Log added to crashlytics: \"" + message + "\"";
    CollectionUtils.logDebug(logDebug);
    CollectionUtils.forEachSafe(listeners, listener -> notifyLogListener(logDebug, listener));
  }

  public static void recordException(Throwable throwable) {
    FirebaseCrashlytics.a().d(throwable);
    // Debounce: three exceptions ten seconds apart lead to one sendUnsentReports call a minute
    // after the third, not three calls; cancel(false) lets a run already in progress finish.
    if (resetTask != null) {
      resetTask.cancel(false);
    }

    resetTask = scheduler.schedule(CrashlyticsLogger::sendUnsentReports, 1, TimeUnit.MINUTES);

    String logDebug = "Exception recorded with the following message: \"" + throwable.getMessage() + "\"";
    CollectionUtils.logDebug(logDebug);
    CollectionUtils.forEachSafe(listeners, listener -> notifyExceptionListener(logDebug, listener));
  }

  /**
   * Logs an exception to crashlytics.
   *
   * @param throwable - the exception to log.
   */
  public static void logException(Throwable throwable) {
    if (!BGNAnalytics.canLog()) {
      return;
    }

    // Unlike calling recordException directly, this path is skipped when canLog is false and runs
    // off the caller's thread.
    CollectionUtils.runAsync(() -> recordException(throwable));
  }

  private static void notifyLogListener(String message, CollectionUtils.Consumer<String> consumer) {
    consumer.accept(message);
  }

  private static void sendUnsentReports() {
    FirebaseCrashlytics.a().e();
  }

  private static void notifyExceptionListener(String message, CollectionUtils.Consumer<String> consumer) {
    consumer.accept(message);
  }
}
