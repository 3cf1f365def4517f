package com.syvano.core;

import androidx.annotation.NonNull;

/**
 * An exception class that does not fill in its stack trace.
 */
public class BGNNoStackTraceException extends Exception {
  private static final long serialVersionUID = 2232850263583380957L;

  @NonNull
  @Override
  public synchronized Throwable fillInStackTrace() {
    // Returning without recording skips capturing the stack, so instances are cheap to create but
    // carry an empty trace.
    return this;
  }
}
