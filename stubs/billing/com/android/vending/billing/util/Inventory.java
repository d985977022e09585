/*
 * STAND-IN for the in-app billing helper's inventory (see IabHelper): the purchases owned.
 */
package com.android.vending.billing.util;

import java.util.HashMap;

public class Inventory {
	private HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void erasePurchase(String sku) {
		purchases.remove(sku);
	}
}
