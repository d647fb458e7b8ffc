package com.qualeto.mimi.model.domain.mobile;

/**
 * One statistics event as sent to the server.
 */
public class MobileEvent {
  private String key;
  private String value;
  private long timestamp;

  MobileEvent() {}

  public MobileEvent(String key, String value, long timestamp) {
    this.key = key;
    this.value = value;
    this.timestamp = timestamp;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return "MobileEvent [key=" + key + ", value=" + value + ", timestamp=" + timestamp + "]";
  }
}
