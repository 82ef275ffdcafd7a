// Stand-in for Google Play Billing's Purchase: reads its fields from the purchase JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {

    // JSON "purchaseState" value that marks a pending purchase.
    private static final int JSON_STATE_PENDING = 4;

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json.optString("productId");
    }

    /**
     * Reads only the purchaseToken key, while the library reads token first and falls back to
     * purchaseToken.
     */
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState") == JSON_STATE_PENDING
                ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }


    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static final class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
