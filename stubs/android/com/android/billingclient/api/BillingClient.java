// Stand-in for Play Billing (the Play Store, which can't run here): a store of its own that lists
// twenty coffee products and answers every purchase unpaid. Only a test's own call to
// approveNextPurchase makes the next purchase succeed. Results come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int DEVELOPER_ERROR = 5;
  }

  public static final class SkuType {
    public static final String INAPP = "inapp";
  }

  /** The stand-in store's products: coffee.a.N at 2.99 a cup, coffee.b.N at 0.99 a cup. */
  static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
  static {
    for (int cups = 1; cups <= 10; cups++) {
      PRODUCTS.put("coffee.a." + cups, String.format(Locale.US, "$%.2f", cups * 2.99));
      PRODUCTS.put("coffee.b." + cups, String.format(Locale.US, "$%.2f", cups * 0.99));
    }
  }

  private static boolean approveNextPurchase = false;
  private final PurchasesUpdatedListener listener;
  private final Handler main = new Handler(Looper.getMainLooper());

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  /** For tests only: the next purchase is paid for. */
  public static void approveNextPurchase() {
    approveNextPurchase = true;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  /**
   * Setup always reports OK here and onBillingServiceDisconnected is never called, unlike Play
   * Billing, which can fail to connect or drop the service.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
    List<SkuDetails> found = new ArrayList<>();
    for (String sku : params.skus) {
      if (PRODUCTS.containsKey(sku)) {
        found.add(new SkuDetails(sku, PRODUCTS.get(sku)));
      }
    }
    main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (params.skuDetails == null) {
      return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product to purchase");
    }
    boolean paid = approveNextPurchase;
    approveNextPurchase = false;
    main.post(() -> {
      if (paid) {
        Purchase purchase = new Purchase("token-" + params.skuDetails.getSku() + "-" + System.nanoTime());
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
      } else {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase not paid"), null);
      }
    });
    return new BillingResult(BillingResponseCode.OK, "");
  }

  /**
   * Every token is consumed with OK here, even one never issued, where Play Billing would return
   * an error.
   */
  public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
    main.post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken));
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

    /**
     * Play Billing's build() throws when no listener was set or pending purchases were not
     * enabled; this stub builds without either check.
     */
    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
