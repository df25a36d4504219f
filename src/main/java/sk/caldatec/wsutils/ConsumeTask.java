/*
 * Reports an in-app purchase to the billing web service on a background thread and, once the
 * service accepts it, stores the returned car limit and consumes the purchase with the billing
 * helper. doInBackground derives the web-service key from the stored login and returns the
 * service's integer result, or -6 when anything throws. onPostExecute runs on the UI thread, and
 * only a non-negative result leads to the toast, the MaxCars update and consumeAsync. A successful
 * consume is forwarded to the caller's listener, and setSilent must be called before execute to
 * take effect.
 */
package sk.caldatec.wsutils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import sk.caldatec.tracker.R;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.billing.IabHelper;
import sk.caldatec.utils.billing.IabResult;
import sk.caldatec.utils.billing.Purchase;
import sk.caldatec.utils.billing.SkuDetails;

public class ConsumeTask extends AsyncTask<Void, Void, Integer> {
	private Context ctx;
	private DatabaseHelper db;
	private SkuDetails skuDetails;
	private Purchase item;
	private IabHelper iabHelper;
	private IabHelper.OnConsumeFinishedListener listener;
	/**
	 * When true, onPostExecute skips only the toast; the limit is still stored and the item still
	 * consumed.
	 */
	private boolean silent;
	
	public ConsumeTask(Context ctx, DatabaseHelper db, SkuDetails skuDetails, Purchase item, IabHelper iabHelper, IabHelper.OnConsumeFinishedListener listener) {
		this.ctx = ctx;
		this.db = db;
		this.skuDetails = skuDetails;
		this.item = item;
		this.iabHelper = iabHelper;
		this.listener = listener;
		this.silent = false;
	}
	
	@Override
    protected Integer doInBackground(Void... params) {
		Integer res;
		
		try {
			HttpsSessionTransportSE conn = new HttpsSessionTransportSE("ws.example", 443, "/tracker_test/import/billing.asmx", 30000);
			String email = db.getCurrLoginEmail();
			String hash = db.getCurrLoginPwdHash();
			// Missing credentials are thrown so they land in the catch below and yield -6, like
			// any other failure.
			if (email == null || hash == null)
				throw new WSClientAuthException(ctx.getString(R.string.testauth_wrong_credentials));
			String wsKey = GlobalUtils.getWSKey(email, hash);

			// A negative result is only logged here; onPostExecute then neither stores a limit nor
			// consumes the item.
			res = WSHttpClient.buyCar(conn, email, wsKey, skuDetails, item);
			if (res < 0)
				Log.w("Billing", "Error while consuming item, code: " + res);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.w("Billing", "Error while consuming item: " + e.getClass().getName() + ": " + e.getMessage());
			// Any exception maps to -6, which is negative, so onPostExecute does nothing for it.
			res = -6;
		}
		
		return res;
    }

    @Override
    protected void onPostExecute(Integer result) {
    	super.onPostExecute(result);
    	
    	// The result is the new car limit, e.g. 3 is formatted into the toast text and saved as
    	// the string "3".
    	if (result >= 0) {
    		if (!silent)
	    		Toast.makeText(ctx, String.format(ctx.getText(R.string.max_cars_limit_increased).toString(), result), Toast.LENGTH_LONG).show();
			// The limit is stored before consumption starts, so it stays set even if consumeAsync
			// later reports failure.
			db.setParamVal("sk.caldatec.tracker.MaxCars", String.valueOf(result));
    		iabHelper.consumeAsync(item, new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
			        if (!result.isSuccess()) 
			            Log.w("Billing", "Error while consuming item: " + result);
			        else {
		                Log.i("Billing", "Item consumed: " + result);
		                // The caller's listener hears only of successful consumes; failures are
		                // just logged.
		                if (listener != null)
		                	listener.onConsumeFinished(purchase, result);
			        }
				}
			});
			
    	}
    }

    public void setSilent(boolean silent) {
    	this.silent = silent;
    }
}
