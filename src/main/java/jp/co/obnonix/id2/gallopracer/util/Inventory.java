package jp.co.obnonix.id2.gallopracer.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by product id.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase purchase) {
		// A later purchase with the same product id replaces the earlier one.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
