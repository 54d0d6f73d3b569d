/*
 * Stand-in for the ONE store in-app purchase SDK and the store app behind it, which the game
 * adds at build time. It answers unpaid: nothing is owned until a purchase screen result that a
 * test makes is handed to PurchaseClient.handlePurchaseData.
 */
package com.onestore.iap.api;

public class IapEnum {
    public enum ProductType {
        IN_APP("inapp"), AUTO("auto");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
