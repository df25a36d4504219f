/*
 * Stand-in for the store's in-app billing helper (sk.caldatec.utils.billing). Billing is not
 * rebuilt here: the helper answers unpaid (see IabHelper).
 */
package sk.caldatec.utils.billing;

/** An item's catalogue entry: its price as shown, as a number, and its currency. */
public class SkuDetails {
	private String sku;
	private String price;
	private Double priceNumber;
	private String currency;

	public SkuDetails(String sku, String price, Double priceNumber, String currency) {
		this.sku = sku;
		this.price = price;
		this.priceNumber = priceNumber;
		this.currency = currency;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public Double getPriceNumber() {
		return priceNumber;
	}

	public String getCurrency() {
		return currency;
	}
}
