// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): push settings kept, analytics sends nothing; Push.deliver hands a push message to the app as the SDK would.
package com.batch.android;

public final class Config {
  public final String apiKey;

  public Config(String apiKey) {
    this.apiKey = apiKey;
  }
}
