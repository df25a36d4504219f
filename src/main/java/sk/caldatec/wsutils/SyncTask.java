/*
 * Synchronises cars, drivers and customers with the sync web service while a progress dialog is
 * shown. doInBackground takes the phone id as its first parameter and runs an update-UIDs step and
 * then a sync step for each entity, all over one session transport. If the car sync returns a
 * restriction, the remaining steps are skipped and onPostExecute applies the restriction. A null
 * result instead brings a completion or error dialog, and setFinishPreferences makes that dialog
 * close the PreferencesActivity.
 */
package sk.caldatec.wsutils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.SimpleCursorAdapter;

import java.util.Date;

import sk.caldatec.tracker.PreferencesActivity;
import sk.caldatec.tracker.R;
import sk.caldatec.utils.CarSyncRestriction;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;

public class SyncTask extends AsyncTask<String,Void,CarSyncRestriction> {
	/**
	 * Created in onPreExecute and dismissed in onPostExecute.
	 */
	protected ProgressDialog dlg;
	protected Context ctx;
	protected BaseAdapter adapter;
	private String phoneId;
	/**
	 * Set only when a step throws; onPostExecute then shows it in place of the completion message.
	 */
	private String errMsg;
	private boolean finishPreferences;
	
	public SyncTask(Context ctx, BaseAdapter adapter) {
		this.ctx = ctx;
		this.adapter = adapter;
		errMsg = null;
		this.finishPreferences = false;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		
		dlg = new ProgressDialog(ctx);
		dlg.setTitle(R.string.titleSync);
		dlg.setMessage(ctx.getString(R.string.task_wait_please));
		dlg.setIndeterminate(true);
		dlg.show();
	}
	
	@Override
	protected CarSyncRestriction doInBackground(String... params) {
		DatabaseHelper db = new DatabaseHelper(ctx);
		phoneId = params[0];
		// This parse runs outside the try, so a missing or non-numeric login id throws from
		// doInBackground itself and never reaches errMsg.
		long loginId = Long.parseLong(db.getParamVal(Params.PARAM_CURR_LOGIN_ID));
		String email = db.getCurrLoginEmail();
		String hash = db.getCurrLoginPwdHash();
		String wsKey = GlobalUtils.getWSKey(email, hash);
		Date lastSync = Params.getLastSync(db);
		
		// A single transport for all six calls lets the session cookie from the first call be
		// reused by the rest.
		HttpSessionTransportSE conn = new HttpSessionTransportSE("https://ws.example/tracker_test/import/synch.asmx", Params.WS_TIMEOUT);
		
		try {
			WSHttpClient.updateCarUids(conn, db, loginId, email, wsKey, phoneId);
			CarSyncRestriction rest = WSHttpClient.syncCars(conn, db, loginId, email, wsKey, lastSync, null);
			// A non-null restriction from the car sync stops the run before drivers and customers;
			// null means continue.
			if (rest == null) {
				WSHttpClient.updateDriverUids(conn, db, loginId, email, wsKey, phoneId);
				WSHttpClient.syncDrivers(conn, db, loginId, email, wsKey, lastSync, null);
				WSHttpClient.updateCustomerUids(conn, db, loginId, email, wsKey, phoneId);
				WSHttpClient.syncCustomers(conn, db, loginId, email, wsKey, lastSync, null);
			}
			else {
				db.close();
				return rest;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Steps after the failing one are skipped, and null is returned so the dialog shows
			// this text.
			errMsg = "" + e.getClass().toString() + ": " + e.getMessage();
		}
		
		db.close();
		return null;
	}
	
	@Override
	protected void onPostExecute(final CarSyncRestriction result) {
		super.onPostExecute(result);
		
		try {
			// Any exception from dismissing is ignored, so the adapter refresh and result dialog
			// still run.
			if (dlg != null && dlg.isShowing())
				dlg.dismiss();
		}
		catch (Exception e) {}
		
		if (result != null)
			result.processCorrection(phoneId, adapter, finishPreferences);
		
		// The check looks at the direct superclass, so an adapter whose class is exactly
		// SimpleCursorAdapter takes the notifyDataSetChanged branch; matching adapters are
		// refreshed by re-running the filter with null.
		if (adapter != null) 
			if (adapter.getClass().getSuperclass().equals(SimpleCursorAdapter.class))
				((SimpleCursorAdapter) adapter).getFilter().filter(null);
			else
				adapter.notifyDataSetChanged();
		
		// Restricted runs show no dialog here; processCorrection above handles that outcome.
		if (result == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
			alertDialogBuilder.setTitle(R.string.titleSync);
			alertDialogBuilder.setIcon(errMsg == null ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setMessage(errMsg == null ? ctx.getString(R.string.sync_completed) : errMsg);
			// Exact class equality is required, so a subclass of PreferencesActivity just gets a
			// plain OK button; for a match, both OK and cancel finish the activity.
			if (finishPreferences && PreferencesActivity.class.equals(ctx.getClass())) {
				alertDialogBuilder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						((PreferencesActivity) ctx).finish(); 
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((PreferencesActivity) ctx).finish();
					}
				});
			}
			else
				alertDialogBuilder.setPositiveButton(R.string.btnOk, null);
			alertDialogBuilder.create().show();
		}
	}

	public void setFinishPreferences(boolean finishPreferences) {
		this.finishPreferences = finishPreferences;
	}
}
