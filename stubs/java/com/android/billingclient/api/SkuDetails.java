// Stand-in for Play Billing (com.android.billingclient:billing; the served client needs the Play Store, absent here): answers unpaid (no product on sale, no purchase) unless a test has called BillingClient.setStoreAnswers.
package com.android.billingclient.api;

public class SkuDetails {
  private final String sku;
  private final String type;
  private final String price;

  public SkuDetails(String sku, String type, String price) {
    this.sku = sku;
    this.type = type;
    this.price = price;
  }

  public String getSku() {
    return sku;
  }

  public String getType() {
    return type;
  }

  public String getPrice() {
    return price;
  }
}
