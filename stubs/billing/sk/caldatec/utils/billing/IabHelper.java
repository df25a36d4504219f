/*
 * Stand-in for the store's in-app billing helper (sk.caldatec.utils.billing). Billing is not
 * rebuilt here: the helper answers unpaid (see IabHelper).
 */
package sk.caldatec.utils.billing;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The billing helper, answering unpaid: setup succeeds, the inventory owns nothing, a purchase
 * flow ends in a failed result. Only a test may give it an owned purchase
 * (setOwnedPurchaseForTest). Every listener is called later on the main thread, as the store's
 * answers come; none is called after dispose.
 */
public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static Purchase ownedPurchase;
	private static SkuDetails ownedSkuDetails;

	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Both arguments are ignored; the store's helper keeps the context to bind its service and the
	 * key to check signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * FOR TESTS ONLY: the app never calls this. Makes the store own the purchase (with its
	 * catalogue entry, which queries with sku details return) until it is consumed;
	 * null, null clears it.
	 */
	public static synchronized void setOwnedPurchaseForTest(Purchase purchase, SkuDetails skuDetails) {
		ownedPurchase = purchase;
		ownedSkuDetails = skuDetails;
	}

	/**
	 * Always succeeds and may run again, where the store's helper throws IllegalStateException
	 * when it is already set up.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			if (ownedPurchase != null) {
				inv.addPurchase(ownedPurchase);
				if (querySkuDetails && ownedSkuDetails != null)
					inv.addSkuDetails(ownedSkuDetails);
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** Ends in a failed result: nothing can be bought here. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: no store in this build."), null);
			}
		});
	}

	/** No purchase flow waits for an activity result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The store's helper returns true for its pending purchase flow's request code and ends
		// that flow through its listener; here it is always false.
		return false;
	}

	/** Consuming the owned purchase removes it; anything else is not owned. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result;
		synchronized (IabHelper.class) {
			if (ownedPurchase != null && purchase != null && ownedPurchase.getSku().equals(purchase.getSku())) {
				ownedPurchase = null;
				ownedSkuDetails = null;
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			} else
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed)
					r.run();
			}
		});
	}
}
