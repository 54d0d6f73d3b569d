/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks.commerce;

public final class IgawCommerce {
    private IgawCommerce() {
    }

    public enum IgawPaymentMethod {
        CreditCard("1"), BankTransfer("2"), MobilePayment("3"), ETC("4");

        private final String code;

        IgawPaymentMethod(String code) {
            this.code = code;
        }

        /** Null when no method has that code. */
        public static IgawPaymentMethod getMethodByMethodCode(String code) {
            for (IgawPaymentMethod method : values()) {
                if (method.code.equals(code))
                    return method;
            }
            return null;
        }
    }
}
