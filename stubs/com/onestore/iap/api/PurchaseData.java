/*
 * Stand-in for the ONE store in-app purchase SDK and the store app behind it, which the game
 * adds at build time. It answers unpaid: nothing is owned until a purchase screen result that a
 * test makes is handed to PurchaseClient.handlePurchaseData.
 */
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON (orderId, productId, purchaseId,
 * developerPayload) and the store's signature over it.
 */
public class PurchaseData {
    private final String json, signature;
    private final String orderId, productId, purchaseId, developerPayload;

    public PurchaseData(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        this.signature = signature;
        orderId = o.optString("orderId");
        productId = o.optString("productId");
        purchaseId = o.optString("purchaseId");
        developerPayload = o.optString("developerPayload");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return json;
    }
}
