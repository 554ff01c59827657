/*
 * Manages one Play Billing client: it connects on demand, queries in-app product details, launches
 * purchases and consumes bought items. init builds the client around the activity and starts the
 * first connection. fetchProducts and purchaseProduct run at once when connected and otherwise
 * wait behind connect. Connection state lives in two flags and a list of waiting callbacks, which
 * are all answered together when setup finishes. Purchase results reach OnPurchaseEvent through
 * the client's listener; it consumes each purchase and reports to the callback kept from the
 * latest purchase request.
 */
package com.torrotia.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torrotia.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Store provides generic Google Play store functionality.
 * Products (see product id strings in Google Play) can be fetched, and products
 * which have been purchased but not consumed yet can be consumed for redemption of
 * goods or services.
 */
public class Store {
    /**
     * connecting is true from startConnection until setup finishes or the service disconnects;
     * connected holds the result of the last setup.
     */
    private static boolean connecting;
    private static boolean connected;
    /**
     * Callbacks waiting on the connection in progress, answered and cleared when setup finishes.
     */
    private static List<Callback> connectingCallbacks = Collections.synchronizedList(new ArrayList<>());
    private static Context _context;
    private static Activity _activity;
    private static BillingClient billingClient;
    /**
     * Only the callback of the most recent purchase request is kept; OnPurchaseEvent reports to
     * it.
     */
    private static Callback purchaseCallback;

    public static void init(Context context, Activity activity) {
        _context = context;
        _activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                //enablePendingPurchases needed for "offline" purchases where response isn't immediate
                .setListener(new OnPurchaseEvent())
                .enablePendingPurchases()
                .build();
        // Starts connecting early with no waiter, so later requests usually find connected already
        // true.
        connect(null);
    }

    private static void connect(Callback callback) {
        Log.v(C.TAG, "Connecting to store.. " + connected + ", " + connecting);
        if (connected) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        // While a connection is in flight, callers are queued instead of starting a second
        // startConnection.
        if (connecting) {
            if (callback != null) {
                connectingCallbacks.add(callback);
            }
            return;
        }
        connecting = true;
        if (callback != null) {
            connectingCallbacks.add(callback);
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                } else {
                    connected = false;
                }
                connecting = false;
                // Every waiter gets onSuccess whatever the setup outcome; only connected records
                // whether setup succeeded.
                for (Callback cb: connectingCallbacks) {
                    cb.onSuccess(null);
                }
                connectingCallbacks.clear();
                Log.v(C.TAG, "Billing setup: " + connected);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // called when google play store is restarted by play store,
                // phone is offline, or google play hasn't been authorized
                connected = false;
                // Clearing both flags lets the next fetch or purchase start a fresh connection
                // through connect.
                connecting = false;
                Log.v(C.TAG, "Store disconnected");
            }
        });
    }

    /**
     * Only resets the flags; the next request then goes through connect again.
     */
    public static void disconnect() {
        connecting = false;
        connected = false;
    }

    public static void fetchProducts(final List<String> productIds, final Callback callback) {
        if (connected) {
            doFetchProducts(productIds, callback);
            return;
        }
        connect(new Callback() {
            @Override
            public void onSuccess(Object result) {
                // connected now, fetch products
                doFetchProducts(productIds, callback);
            }

            @Override
            public void onError(Exception err) {

            }
        });
    }

    private static void doFetchProducts(List<String> skuIds, final Callback callback) {
        SkuDetailsParams.Builder prams = SkuDetailsParams.newBuilder();
        // Products are queried as INAPP, the type used for one-time and consumable items.
        prams.setSkusList(skuIds).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(prams.build(),
                new SkuDetailsResponseListener() {
                    // A non-OK response code becomes an error carrying the client's debug message.
                    // On success the raw SkuDetails list is passed on, and CoffeeStore casts it
                    // back.
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            callback.onError(new Exception(billingResult.getDebugMessage()));
                            return;
                        }
                        if (skuDetailsList == null) {
                            callback.onError(new Exception("No product details found"));
                            return;
                        }
                        callback.onSuccess(skuDetailsList);
                    }
                });
    }

    public static void purchaseProduct(final SkuDetails skuDetails, final Callback callback) {
        if (connected) {
            doPurchaseProduct(skuDetails, callback);
            return;
        }
        connect(new Callback() {
            @Override
            public void onSuccess(Object result) {
                // connected now, purchase product
                doPurchaseProduct(skuDetails, callback);
            }

            @Override
            public void onError(Exception err) {

            }
        });
    }

    private static void doPurchaseProduct(SkuDetails skuDetails, Callback callback) {
        // Stored before launching because the outcome arrives later through OnPurchaseEvent, which
        // reads this field.
        purchaseCallback = callback;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // An OK result only means the purchase screen opened; whether anything was bought is
        // reported to OnPurchaseEvent.
        BillingResult purchaseRes = billingClient.launchBillingFlow(_activity, params);
        if (purchaseRes == null || purchaseRes.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String err = purchaseRes == null
                    ? "Purchase request was null"
                    : purchaseRes.getDebugMessage();
            purchaseCallback.onError(new Exception(err));
        }
    }

    public interface Callback {
        void onSuccess(Object result);
        void onError(Exception err);
    }

    // Handle completed purchases
    static class OnPurchaseEvent implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Each purchase is consumed at once so that the same product can be bought again.
                for (Purchase purchase: purchases) {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                        }
                    };
                    billingClient.consumeAsync(consumeParams, listener);
                }
                // The callback gets the Purchase list while consumption may still be running,
                // because consumeAsync only starts it.
                if (purchaseCallback != null) {
                    purchaseCallback.onSuccess(purchases);
                }
                return;
            }
            // Cancelled or failed flows, such as the user backing out, end here with the billing
            // debug message.
            if (purchaseCallback != null) {
                String err = billingResult == null
                        ? "Purchase request was null in handler"
                        : billingResult.getDebugMessage();
                purchaseCallback.onError(new Exception(err));
            }
        }
    }
}
