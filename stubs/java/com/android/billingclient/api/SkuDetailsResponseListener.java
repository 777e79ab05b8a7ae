// Stand-in for Play Billing (com.android.billingclient:billing; the served client needs the Play Store, absent here): answers unpaid (no product on sale, no purchase) unless a test has called BillingClient.setStoreAnswers.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
  void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
