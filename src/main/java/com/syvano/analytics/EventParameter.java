package com.syvano.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A key/value parameter of an {@link AnalyticsEvent}.
 */
public class EventParameter {
  @Expose
  @SerializedName("key")
  private String key;
  @Expose
  @SerializedName("value")
  private Object value;

  EventParameter(String key, Object value) {
    this.key = key;
    this.value = value;
  }

  /**
   * @return the key (or name) of the parameter.
   */
  public String getKey() {
    return key;
  }

  /**
   * @return the value of the parameter that is associated with the key.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Sets the value of the parameter to the value specified in the argument of the method.
   *
   * @param value - the new value of the parameter.
   */
  public void setValue(Object value) {
    this.value = value;
  }
}
