/*
 * Fetches twenty in-app coffee products from the billing store and later picks the one that
 * matches a cup count and a country price tier. init asks Store for the ids of both tiers, and the
 * OnProductDetails callback stores the returned list and sets inited. Lookups return null until
 * that response arrives. purchaseCoffee looks up the product and hands it to Store to start the
 * billing flow.
 */
package com.torrotia.util;

import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.torrotia.C;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CoffeeStore class handles logic for purchasing coffee
 */
public class CoffeeStore {
    // coffee cost varies based on user's country
    private static final String COFFEE_PREFIX_A = "coffee.a.";
    private static final String COFFEE_PREFIX_B = "coffee.b.";
    /**
     * Country codes in this list get prefix A products; any other code, including null, gets
     * prefix B.
     */
    private static final List<String> TIER_A_COUNTRIES = Arrays.asList(
            "US", "CA", "BE", "BG", "CZ", "DK", "DE", "EE", "IE", "GL", "ES",
            "FR", "HR", "IT", "CY", "LV", "LT", "LU", "HU", "MT", "NL", "AT",
            "PL", "PT", "RO", "SI", "SK", "FI", "SE", "IS", "LI", "NO", "CH",
            "TR", "RU", "UK", "GB", "IL", "SA", "OM", "AE", "SG", "AU", "HK",
            "TW", "NZ", "KR", "JP"
    );

    private static List<SkuDetails> products = new ArrayList<>();
    private static boolean inited = false;

    public static void init() {
        // inited is set only by a successful product response, so an init call made before that
        // response, or after a failed one, fetches again.
        if (inited) {
            return;
        }
        // fetch all coffee products on first init
        final List<String> productIds = new ArrayList<>();
        // Ids run from 1 to 10 in each tier, for example coffee.a.1 to coffee.a.10 and coffee.b.1
        // to coffee.b.10.
        for (int i = 1; i <= 10; i++) {
            productIds.add(COFFEE_PREFIX_A + i);
            productIds.add(COFFEE_PREFIX_B + i);
        }
        Store.fetchProducts(productIds, new OnProductDetails());
    }

    /**
     * Builds the id from the tier and the cup count: 3 cups with "DE" gives coffee.a.3, and 3 cups
     * with "BR" gives coffee.b.3. It then scans the fetched list and returns null before products
     * arrive or when no sku matches, such as for cups outside 1..10.
     */
    public static SkuDetails getCoffeeDetails(int cups, String countryCode) {
        if (inited && products != null && products.size() != 0) {
            boolean inTierA = TIER_A_COUNTRIES.contains(countryCode);
            String prodId = (inTierA ? COFFEE_PREFIX_A : COFFEE_PREFIX_B) + cups;
            // get the product def
            for (SkuDetails prod: products) {
                if (prod.getSku().equals(prodId)) {
                    return prod;
                }
            }
        }
        return null;
    }

    public static void purchaseCoffee(int cups, String countryCode, Store.Callback callback) {
        SkuDetails prod = getCoffeeDetails(cups, countryCode);
        Store.purchaseProduct(prod, callback);
    }

    static class OnProductDetails implements Store.Callback {
        // product details callback
        @Override
        public void onSuccess(Object result) {
            Log.v(C.TAG, "Prod details: " + result);
            if (result == null) {
                onError(new Exception("No product details received"));
                return;
            }
            inited = true;
            // The unchecked cast relies on Store passing the SkuDetails list from its query
            // response as the result.
            products = (List<SkuDetails>)result;
            Log.v(C.TAG, "Received product details for " + products.size() + " products");
        }

        @Override
        public void onError(Exception err) {
            Log.w(C.TAG, "Error getting products: ", err);
        }
    }
}
