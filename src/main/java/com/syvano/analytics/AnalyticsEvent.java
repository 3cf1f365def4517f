package com.syvano.analytics;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import api.GsonHolder;

/**
 * Details about a tracked event - name, timestamp and its parameters. This
 * class is serialized into a JSON whose structure is outlined below.
 * <pre>
 * {
 *   "event": "event_name",
 *   "timestamp": 91284710938209, // the time since boot in ms
 *   "parameters": [
 *      {
 *        "key": "param_key", "value": "param_value"
 *      }
 *   ]
 * }
 * </pre>
 */
public class AnalyticsEvent {
  @Expose
  @SerializedName("event")
  private String name;
  @Expose
  @SerializedName("timestamp")
  private Long timestamp;
  @Expose
  @SerializedName("parameters")
  private List<EventParameter> parameters;

  AnalyticsEvent(String name, Long timestamp, List<EventParameter> parameters) {
    this.name = name;
    this.timestamp = timestamp;
    this.parameters = parameters;
  }

  static AnalyticsEvent create(String eventName, List<EventParameter> parameters) {
    // Boot-relative time from elapsedRealtime, not wall-clock time; it resets on reboot and cannot
    // be compared across devices.
    return new AnalyticsEvent(eventName, SystemClock.elapsedRealtime(), parameters);
  }

  @NonNull
  @Override
  public String toString() {
    // Only fields marked @Expose are written, and only if the shared Gson is set to honor it.
    return GsonHolder.gson.toJson(this);
  }
}
