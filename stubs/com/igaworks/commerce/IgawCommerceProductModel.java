/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks.commerce;

public class IgawCommerceProductModel {
    private final String productId, productName, currency;
    private final double price, discount;
    private final int quantity;
    private final IgawCommerceProductCategoryModel category;
    private final IgawCommerceProductAttrModel attributes;

    private IgawCommerceProductModel(String productId, String productName, double price, double discount,
            int quantity, String currency, IgawCommerceProductCategoryModel category,
            IgawCommerceProductAttrModel attributes) {
        this.productId = productId;
        this.productName = productName;
        this.price = price;
        this.discount = discount;
        this.quantity = quantity;
        this.currency = currency;
        this.category = category;
        this.attributes = attributes;
    }

    public static IgawCommerceProductModel create(String productId, String productName, double price,
            double discount, int quantity, String currency, IgawCommerceProductCategoryModel category,
            IgawCommerceProductAttrModel attributes) {
        return new IgawCommerceProductModel(productId, productName, price, discount, quantity, currency, category,
                attributes);
    }

    @Override
    public String toString() {
        return "product{id=" + productId + " name=" + productName + " price=" + price + " discount=" + discount
                + " quantity=" + quantity + " currency=" + currency + " " + category + " " + attributes + "}";
    }
}
