// Stand-in for Play Billing (the Play Store, which can't run here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
  void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
