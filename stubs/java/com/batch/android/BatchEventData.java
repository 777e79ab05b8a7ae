// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): the data of a tracked event.
package com.batch.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class BatchEventData {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public BatchEventData put(String key, String value) {
    values.put(key, value);
    return this;
  }

  public BatchEventData put(String key, long value) {
    values.put(key, value);
    return this;
  }

  public BatchEventData put(String key, double value) {
    values.put(key, value);
    return this;
  }

  public BatchEventData put(String key, boolean value) {
    values.put(key, value);
    return this;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
