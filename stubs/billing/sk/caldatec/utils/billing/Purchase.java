/*
 * Stand-in for the store's in-app billing helper (sk.caldatec.utils.billing). Billing is not
 * rebuilt here: the helper answers unpaid (see IabHelper).
 */
package sk.caldatec.utils.billing;

/** An owned item. */
public class Purchase {
	private String sku;
	private String orderId;
	private long purchaseTime;
	private String developerPayload;
	private String token;

	public Purchase(String sku, String orderId, long purchaseTime, String developerPayload, String token) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	/** Milliseconds since the epoch. */
	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
