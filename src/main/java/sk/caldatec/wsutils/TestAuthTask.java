/*
 * Checks a login against the session import service in the background and, on success, chains
 * follow-up work: an optional track export and an optional sync. doInBackground returns the
 * service's integer code, falling back to a local client check when clientAuth is set and the
 * service errors or throws. onPostExecute treats values above RESULT_OK as success and maps the
 * negative constants to error messages. The setters configure the run and must be called before
 * execute, since onPreExecute and doInBackground read them.
 */
package sk.caldatec.wsutils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import sk.caldatec.tracker.R;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;

public class TestAuthTask extends AsyncTask<Void, Void, Integer> {
	public static final int RESULT_OK = 0;
	public static final int RESULT_AUTH_DENIED = -1;
	public static final int RESULT_AUTH_ERROR = -2;
	public static final int RESULT_AUTH_NOT_ACTIVATED = -3;
	public static final int RESULT_AUTH_VERSION_NOT_SUPPORTED = -4;
	/**
	 * Although it reports a client-side login, this code is negative, so it goes through the error
	 * branch and gets its own message there.
	 */
	public static final int RESULT_AUTH_CLIENT_OK = -5;

	private Context ctx;
	private BaseAdapter adapter;
	private ProgressDialog progressDlg;
    private String email;
    private String pwdHash;
    /**
     * -1 means no export; any value above -1 starts an ExportTask after a successful login.
     */
    private long exportTrackId;
	private boolean performSync;
	private View adView;
	private boolean clientAuth;
	private boolean silent;
	private boolean finishPreferences;
	
	public TestAuthTask(Context ctx, String email, String pwdHash) {
		this.ctx = ctx;
		this.email = email;
		this.pwdHash = pwdHash;
		adapter = null;
		adView = null;
		progressDlg = null;
		exportTrackId = -1;
		performSync = false;
		clientAuth = false;
		silent = false;
		finishPreferences = false;
	}
	
	public TestAuthTask(Context ctx, String email, String pwdHash, BaseAdapter adapter) {
		this.ctx = ctx;
		this.email = email;
		this.pwdHash = pwdHash;
		this.adapter = adapter;
		adView = null;
		progressDlg = null;
		exportTrackId = -1;
		performSync = false;
		clientAuth = false;
		silent = false;
		finishPreferences = false;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (!silent) {
			progressDlg = new ProgressDialog(ctx);
			progressDlg.setTitle(R.string.titleLogin);
			progressDlg.setMessage(ctx.getString(R.string.testauth_processing));
			progressDlg.setIndeterminate(true);
			progressDlg.show();
		}
	}
	
    @Override
    protected Integer doInBackground(Void... params) {
    	int result = 0;
    	HttpSessionTransportSE conn = new HttpSessionTransportSE("https://ws.example/tracker_test/import/importsession.asmx", Params.WS_TIMEOUT);
    	DatabaseHelper db = new DatabaseHelper(ctx);
    	
    	// An exception anywhere in this block goes to the catch, which uses the local client check
    	// when clientAuth is set and RESULT_AUTH_ERROR otherwise.
    	try {
    		// without stored credentials, a first login also triggers a sync (unless exporting a track)
    		if (!performSync && exportTrackId < 0)
    			performSync = ((db.getCurrLoginEmail() == null || db.getCurrLoginPwdHash() == null));
    		
    		PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    		int version = pInfo.versionCode;
			// The installed versionCode is sent with the credentials; the returned code is
			// compared with the constants above in onPostExecute.
			result = WSHttpClient.testCredentialsWithParams(conn, email, pwdHash, db, version);
			// Only RESULT_AUTH_ERROR falls back to the local check; a denial or not-activated
			// answer from the service stands.
			if (result == RESULT_AUTH_ERROR && clientAuth)
				result = db.performClientAuth(email, pwdHash);
		}
    	catch (Exception e) { result = clientAuth ? db.performClientAuth(email, pwdHash) : RESULT_AUTH_ERROR; }
    	
    	db.close();
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
    	super.onPostExecute(result);
    	
		try {
			if (progressDlg != null && progressDlg.isShowing())
				progressDlg.dismiss();
		}
		catch (Exception e) {}
		
		// Success path; for example a result of 1 stores nothing here but shows the ad view,
		// refreshes the adapter and starts any export or sync.
		if (result > RESULT_OK) {
        	DatabaseHelper db = new DatabaseHelper(ctx);
    		if (silent)
    			Log.i("Billing", "Max cars: " + db.getParamVal("sk.caldatec.tracker.MaxCars"));
    		
    		if (adView != null)
    			GlobalUtils.showAdView(db, adView, View.VISIBLE);
    		
    		db.close();
    		
    		// Success is announced only for plain logins; when syncing, SyncTask shows its own
    		// dialog instead.
    		if (exportTrackId < 0 && !performSync && !silent)
    			GlobalUtils.messageBox(ctx, R.string.titleLogin, R.string.testauth_done, android.R.drawable.ic_dialog_info);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			
			// Export and sync are independent checks, so both tasks can start from one login.
			if (exportTrackId > -1) {
				ExportTask task = new ExportTask(ctx);
				task.execute(new Long[] {exportTrackId});
			}
			
			// performSync may have been set in doInBackground when no credentials were stored; the
			// device id becomes SyncTask's first parameter, and finishPreferences is passed on.
			if (performSync) {
				TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String phoneId = tm.getDeviceId();
				SyncTask task = new SyncTask(ctx, adapter);
				task.setFinishPreferences(finishPreferences);
				task.execute(new String[] {phoneId});
			}
		}
		else {
			String errMsg = null;
			switch (result) {
				case RESULT_AUTH_DENIED:
					errMsg = ctx.getString(R.string.testauth_wrong_credentials); break;
				case RESULT_AUTH_ERROR:
					errMsg = ctx.getString(R.string.testauth_error); break;
				case RESULT_AUTH_NOT_ACTIVATED:
					errMsg = ctx.getString(R.string.testauth_not_activated); break;
				case RESULT_AUTH_VERSION_NOT_SUPPORTED:
					errMsg = ctx.getString(R.string.testauth_wrong_version); break;
				case RESULT_AUTH_CLIENT_OK:
					errMsg = ctx.getString(R.string.testauth_done_client); break;
				default:
					break;
			}

			// Silent runs suppress error dialogs, except for an unsupported version, which is
			// always shown.
			if (!silent || result == RESULT_AUTH_VERSION_NOT_SUPPORTED)
				GlobalUtils.messageBox(ctx, ctx.getString(R.string.titleLogin), errMsg, android.R.drawable.ic_dialog_alert);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
    }

    public void setExportTrackId(long exportTrackId) {
    	this.exportTrackId = exportTrackId;
    }
    
    public void setPerformSync(boolean performSync) {
    	this.performSync = performSync;
    }
    
    public void setClientAuth(boolean clientAuth) {
    	this.clientAuth = clientAuth;
    }
    
    public void setSilent(boolean silent) {
    	this.silent = silent;
    }
    
	public void setFinishPreferences(boolean finishPreferences) {
		this.finishPreferences = finishPreferences;
	}
	
    public void setAdView(View adView) {
    	this.adView = adView;
    }
}
