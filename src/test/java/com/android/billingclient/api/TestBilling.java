/*
 * Lets tests seed, read and clear BillingClient.HELD_PURCHASES, a map from SKU type to the
 * purchases held for it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code alone gives the billing stand-in purchases.
 */
public class TestBilling {
    public static Purchase own(String skuType, String sku, String token) throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "c2lnbg==");
        synchronized (BillingClient.HELD_PURCHASES) {
            // Copies the current list, adds to the copy and puts it back, so a list handed out
            // earlier by held is not changed by later calls.
            List<Purchase> list = new ArrayList<>(held(skuType));
            list.add(purchase);
            BillingClient.HELD_PURCHASES.put(skuType, list);
        }
        return purchase;
    }

    public static List<Purchase> held(String skuType) {
        List<Purchase> list = BillingClient.HELD_PURCHASES.get(skuType);
        return list == null ? new ArrayList<Purchase>() : list;
    }

    public static void clear() {
        BillingClient.HELD_PURCHASES.clear();
    }
}
