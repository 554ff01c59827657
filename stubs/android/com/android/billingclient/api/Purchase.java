// Stand-in for Play Billing (the Play Store, which can't run here): a paid purchase.
package com.android.billingclient.api;

public class Purchase {

  private final String purchaseToken;

  Purchase(String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }
}
