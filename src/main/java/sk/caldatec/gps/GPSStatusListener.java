package sk.caldatec.gps;

import android.location.GpsStatus;
import android.location.LocationManager;

/**
 * Listener na status GPS
 * 
 */
public class GPSStatusListener implements GpsStatus.Listener {

	/**
	 * LocationManager objekt
	 */
	protected LocationManager locMgr;
	/**
	 * Display, v ktorom sa zobrazuju hodnoty o polohe
	 */
	protected GPSLocationDisplay display;
	/**
	 * Objekt, ktory sleduje alebo zapisuje aktualnu polohu
	 */
	protected GPSLocationListener locLsnr;

	/**
	 * Konstruktor objektu
	 * @param locMgr LocationManager
	 * @param display display
	 */
	public GPSStatusListener(LocationManager locMgr, GPSLocationDisplay display) {
		this.locMgr = locMgr;
		this.display = display;
		locLsnr = null;
	}

	/* (non-Javadoc)
	 * @see android.location.GpsStatus.Listener#onGpsStatusChanged(int)
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		// Without a display, nothing is done, including the track time refresh.
		if (display != null) {
			// Passing null asks for a new GpsStatus object on each event.
			GpsStatus status = locMgr.getGpsStatus(null);
			display.setGpsStatus(status);
			// Status events also serve as a tick that refreshes the elapsed track time.
			if (locLsnr != null) {
				locLsnr.showTrackTime();
			}
		}
	}

	/**
	 * @param display the display to set
	 */
	public void setDisplay(GPSLocationDisplay display) {
		this.display = display;
	}

	/**
	 * @param locLsnr the locLsnr to set
	 */
	public void setLocLsnr(GPSLocationListener locLsnr) {
		this.locLsnr = locLsnr;
	}

}
