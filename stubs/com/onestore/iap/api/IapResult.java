/*
 * Stand-in for the ONE store in-app purchase SDK and the store app behind it, which the game
 * adds at build time. It answers unpaid: nothing is owned until a purchase screen result that a
 * test makes is handed to PurchaseClient.handlePurchaseData.
 */
package com.onestore.iap.api;

public class IapResult {
    public static final IapResult RESULT_ITEM_ALREADY_OWNED = new IapResult(7, "Item already owned");

    private final int code;
    private final String description;

    public IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "IapResult{code=" + code + ", description=" + description + "}";
    }
}
