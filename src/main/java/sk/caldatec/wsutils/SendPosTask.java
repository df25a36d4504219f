/*
 * Sends one location to the session import service on a background thread, tagged with the current
 * login, driver and car from the database. Exceptions are printed and swallowed, so callers get no
 * result or error.
 */
package sk.caldatec.wsutils;

import android.location.Location;
import android.os.AsyncTask;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;

public class SendPosTask extends AsyncTask<Location, Void, Void> {
	protected DatabaseHelper db;
	protected boolean updateOnly;

	public SendPosTask(DatabaseHelper db) {
		this.db = db;
		this.updateOnly = false;
	}

	@Override
	protected Void doInBackground (Location... params) {
		try {
			String email = db.getCurrLoginEmail();
			String hash = db.getCurrLoginPwdHash();
			String wsKey = GlobalUtils.getWSKey(email, hash);
			String driverEmail = db.getCurrDriverEmail();
			String carSign = db.getCurrCarSign();

			HttpSessionTransportSE conn = new HttpSessionTransportSE("https://ws.example/tracker_test/import/importsession.asmx", Params.WS_TIMEOUT);
			// Only params[0] is sent; updateOnly, set before execute, goes to the service as the
			// last flag.
			WSHttpClient.sendPosition(conn, email, wsKey, driverEmail, carSign,  params[0], updateOnly);
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return null;
	}
	
	public void setUpdateOnly(boolean updateOnly) {
		this.updateOnly = updateOnly;
	}
}
