package sk.caldatec.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.Params;
import sk.caldatec.wsutils.SendPosTask;

/**
 * Listener na zistovanie podkladov o rychlosti pomocou GPS
 * 
 */
public class GPSLocSpeedListener implements LocationListener {

	/**
	 * Display, v ktorom sa zobrazuju hodnoty o polohe
	 */
	protected GPSLocationDisplay display;
	/**
	 * DB helper
	 */
	protected DatabaseHelper db;
	/**
	 * Posledna nastavena lokacia
	 */
	protected Location loc;
	/**
	 * Predchadzajuca nastavena lokacia
	 */
	protected Location prevLoc;
	/**
	 * Poloha, ktora bola odoslana
	 */
	protected Location lastSentLoc;
	/**
	 * Cas, kedy bola odoslana poloha
	 */
	private long posSentTime;
	
	/**
	 * Konstruktor objektu
	 * @param display display
	 * @param db db helper
	 */
	public GPSLocSpeedListener(GPSLocationDisplay display,
			DatabaseHelper db) {
		this.display = display;
		this.db = db;
		// Starting at -1 makes the first fix pass the 60-second check below, so a position is sent
		// right away.
		posSentTime = -1;
		loc = null;
		prevLoc = null;
		lastSentLoc = null;

	}
	
	/* (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location loc) {
		// The previous fix is shifted out before the new one replaces it.
		prevLoc = this.loc;
		this.loc = loc;
		if (display != null) {
			display.setSpeedLoc(this.loc);
			display.showCtrlsByGpsStatus(true);
		}
		// At most one send attempt every 60 seconds, counted by the device clock rather than by
		// fix time.
		if (System.currentTimeMillis() - posSentTime > Params.PARAM_POS_SEND_INTERVAL) {
			// odoslanie polohy na server
			long currentTrackId = -1;
			try {
				// A missing or non-numeric parameter leaves -1, which blocks sending.
				currentTrackId = Long.parseLong(db.getParamVal(Params.PARAM_CURRENT_TRACK_ID));
			} catch (Exception e) { }
			// The timer resets before the send conditions are checked, so an attempt that sends
			// nothing still waits a full minute.
			posSentTime = System.currentTimeMillis();
			if (Params.getSendPos(db) && currentTrackId >= 0) {
				SendPosTask task = new SendPosTask(db);
				// A move of under 10 m since the last sent fix marks the task as update-only; the
				// first send is always a full one.
				if (lastSentLoc != null && lastSentLoc.distanceTo(loc) < 10) {
					task.setUpdateOnly(true);
				}
				task.execute(this.loc);
				// Only a fix that was actually handed to a task counts as sent.
				lastSentLoc = loc;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) { }


	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) { }


	/* (non-Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }


	/**
	 * @return the loc
	 */
	public Location getLoc() {
		return loc;
	}


	/**
	 * @param display the display to set
	 */
	public void setDisplay(GPSLocationDisplay display) {
		this.display = display;
	}

}
