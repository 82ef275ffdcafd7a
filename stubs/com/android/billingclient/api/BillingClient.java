// Stand-in for Google Play Billing's BillingClient: an unpaid store. It connects OK, supports
// subscriptions, answers purchase queries from HELD_PURCHASES, and every billing flow ends
// USER_CANCELED. All callbacks run at once on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    private static final String TAG = "BillingClient";

    // Purchases the store holds, keyed by sku type. Only test code in this package fills it.
    static final Map<String, List<Purchase>> HELD_PURCHASES =
            Collections.synchronizedMap(new HashMap<String, List<Purchase>>());

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers OK at once on the calling thread without binding to any service, whereas the library
     * reports setup later on the main thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        Log.d(TAG, "startConnection");
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature: " + feature);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> held = HELD_PURCHASES.get(skuType);
        List<Purchase> copy = held == null ? new ArrayList<Purchase>() : new ArrayList<>(held);
        Log.d(TAG, "queryPurchases " + skuType + ": " + copy.size());
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), copy);
    }

    /**
     * Makes a SkuDetails for every requested sku, whether or not the store knows it, and calls
     * back synchronously; the library returns only skus the store has.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    // The stand-in user always backs out of the purchase.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        Log.d(TAG, "launchBillingFlow " + sku + ": user canceled");
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        Log.d(TAG, "acknowledgePurchase " + params.purchaseToken);
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    // Drops the held purchase with this token (of any sku type), then answers OK.
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Answers OK even when no held purchase carries the token, where the library reports
        // ITEM_NOT_OWNED.
        String token = params.purchaseToken;
        synchronized (HELD_PURCHASES) {
            for (Map.Entry<String, List<Purchase>> entry : HELD_PURCHASES.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                List<Purchase> kept = new ArrayList<>();
                for (Purchase purchase : entry.getValue()) {
                    if (!purchase.getPurchaseToken().equals(token)) {
                        kept.add(purchase);
                    }
                }
                entry.setValue(kept);
            }
        }
        Log.d(TAG, "consumeAsync " + token);
        listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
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
         * Accepts a null listener, which the library's build() rejects with
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
