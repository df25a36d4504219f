/*
 * Stand-in for the store's in-app billing helper (sk.caldatec.utils.billing). Billing is not
 * rebuilt here: the helper answers unpaid (see IabHelper).
 */
package sk.caldatec.utils.billing;

import java.util.HashMap;
import java.util.Map;

/** Owned purchases and catalogue entries, by sku. */
public class Inventory {
	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	void addSkuDetails(SkuDetails d) {
		skuDetails.put(d.getSku(), d);
	}
}
