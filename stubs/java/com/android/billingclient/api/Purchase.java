// Stand-in for Play Billing (com.android.billingclient:billing; the served client needs the Play Store, absent here): answers unpaid (no product on sale, no purchase) unless a test has called BillingClient.setStoreAnswers.
package com.android.billingclient.api;

public class Purchase {
  private final String sku;
  private final String purchaseToken;

  public Purchase(String sku, String purchaseToken) {
    this.sku = sku;
    this.purchaseToken = purchaseToken;
  }

  public String getSku() {
    return sku;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  @Override
  public String toString() {
    return "Purchase{sku=" + sku + "}";
  }
}
