// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): push settings kept, analytics sends nothing; Push.deliver hands a push message to the app as the SDK would.
// The SDK's own JSON object, over the platform's org.json.
package com.batch.android.json;

public class JSONObject {
  private final org.json.JSONObject json;

  public JSONObject(String source) throws JSONException {
    try {
      json = new org.json.JSONObject(source);
    } catch (org.json.JSONException exception) {
      throw new JSONException(exception);
    }
  }

  public String getString(String name) throws JSONException {
    try {
      return json.getString(name);
    } catch (org.json.JSONException exception) {
      throw new JSONException(exception);
    }
  }

  /** The value as an Integer if it is an integral number (or a string of one), otherwise the fallback. */
  public Integer reallyOptInteger(String name, Integer fallback) {
    final Object value = json.opt(name);
    if (value instanceof Integer || value instanceof Long) {
      return ((Number) value).intValue();
    }
    if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())) {
      return ((Number) value).intValue();
    }
    if (value instanceof String) {
      try {
        return Integer.valueOf(((String) value).trim());
      } catch (NumberFormatException ignored) {
      }
    }
    return fallback;
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
