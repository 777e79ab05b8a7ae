// Stand-in for Play Billing (com.android.billingclient:billing; the served client needs the Play Store, absent here): answers unpaid (no product on sale, no purchase) unless a test has called BillingClient.setStoreAnswers.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
  public static final class BillingResponseCode {
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
  }

  public static final class SkuType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
  }

  public static final class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int CLOSED = 3;
  }

  private static volatile List<SkuDetails> storeProducts = Collections.emptyList();

  /** For a test only: the products that the store offers (none by default). */
  public static void setStoreAnswers(List<SkuDetails> products) {
    storeProducts = products == null ? Collections.emptyList() : new ArrayList<>(products);
  }

  private final PurchasesUpdatedListener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int connectionState = ConnectionState.DISCONNECTED;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      if (listener == null) {
        throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      }
      return new BillingClient(listener);
    }
  }

  public synchronized boolean isReady() {
    return connectionState == ConnectionState.CONNECTED;
  }

  public synchronized int getConnectionState() {
    return connectionState;
  }

  public synchronized void startConnection(BillingClientStateListener stateListener) {
    connectionState = ConnectionState.CONNECTED;
    handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
  }

  public synchronized void endConnection() {
    connectionState = ConnectionState.CLOSED;
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
    if (!isReady()) {
      handler.post(() -> responseListener.onSkuDetailsResponse(
          new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null));
      return;
    }
    final List<SkuDetails> found = new ArrayList<>();
    for (SkuDetails product : storeProducts) {
      if (params.getSkusList().contains(product.getSku()) && params.getSkuType().equals(product.getType())) {
        found.add(product);
      }
    }
    handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
  }
}
