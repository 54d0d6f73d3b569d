/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks.commerce;

import java.util.Map;

public class IgawCommerceProductAttrModel {
    private final Map<?, ?> attributes;

    public IgawCommerceProductAttrModel(Map<?, ?> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "attrs" + attributes;
    }
}
