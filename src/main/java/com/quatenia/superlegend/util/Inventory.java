package com.quatenia.superlegend.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases a user owns, by SKU, as {@link IabHelper#queryInventoryAsync} found them.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	Inventory() {
	}

	/** Returns the purchase of the given SKU, or null when it is not owned. */
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	/** Returns the SKUs of every owned purchase. */
	public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
