// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): push settings kept, analytics sends nothing; Push.deliver hands a push message to the app as the SDK would.
package com.batch.android.json;

public class JSONException extends Exception {
  public JSONException(String message) {
    super(message);
  }

  public JSONException(Throwable cause) {
    super(cause);
  }
}
