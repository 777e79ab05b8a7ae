// Stand-in for Play Billing (com.android.billingclient:billing; the served client needs the Play Store, absent here): answers unpaid (no product on sale, no purchase) unless a test has called BillingClient.setStoreAnswers.
package com.android.billingclient.api;

public final class BillingResult {
  private final int responseCode;
  private final String debugMessage;

  public BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getDebugMessage() {
    return debugMessage;
  }
}
