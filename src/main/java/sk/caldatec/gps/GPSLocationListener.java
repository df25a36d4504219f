package sk.caldatec.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import sk.caldatec.tracker.EMISTrackerActivity;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.Params;
import sk.caldatec.utils.Position;

/**
 * Listener na zistovanie podkladov o polohe pomocou GPS
 * 
 */
public class GPSLocationListener implements LocationListener {

	/**
	 * Minimalny casovy interval v milisekundach, v ktorom dochadza k potencialnej 
	 * aktualizacii polohy pomocou GPS
	 */
	public static final int GPS_TIME_INTERVAL = 1000;

	/**
	 * Minimalna vzdialenost v metroch, v ktorej dochadza k potencialnej 
	 * aktualizacii polohy pomocou GPS
	 */
	public static final int GPS_DIST_INTERVAL = 2;
	
	
	/**
	 * Minimalnyy casovy interval v milisekundach, v ktorom dochadza k potencialnej 
	 * aktualizacii polohy pomocouNetwork Provider
	 */
	public static final int NET_TIME_INTERVAL = 5000;

	/**
	 * Minimalna vzdialenost v metroch, v ktorej dochadza k potencialnej 
	 * aktualizacii polohy pomocou Network Provider
	 */
	public static final int NET_DIST_INTERVAL = 5;

	/**
	 * Task - zaciatok nahravania trasy
	 */
	public static final int TASK_START_TRACK = 0;

	/**
	 * Task - koniec nahravania trasy
	 */
	public static final int TASK_FINISH_TRACK = 1;

	/**
	 * Aktivita aplikacie
	 */
	protected EMISTrackerActivity activity = null;
	/**
	 * Vzdialenost prejdena pocas nahravania trasy
	 */
	protected float dist;
	/**
	 * Aktualna zaznamenana poloha
	 */
	protected Location loc;
	/**
	 * Predchadzajuca zaznamenana poloha
	 */
	protected Location prevLoc;
	/**
	 * Listener na zistovanie rychlosti
	 */
	protected GPSLocSpeedListener speedLocLsnr;
	/**
	 * Cas posledneho nahravania suradnic
	 */
	protected long recordTime;
	/**
	 * Interval, v ktorom sa zaznamenavaju pozicie
	 */
	protected int recordInterval;
	/**
	 * Display, v ktorom sa zobrazuju hodnoty o polohe
	 */
	protected GPSLocationDisplay display;
	/**
	 * DB helper
	 */
	protected DatabaseHelper db;
	/**
	 * ID aktualne zaznamenavanej trasy
	 */
	protected long currentTrackId;
	/**
	 * ID trasy ukoncenej bez polohy, ktorej koncova poloha caka na dalsiu polohu
	 */
	protected long finishedTrackId = -1;
	/**
	 * Cas zaciatku aktualne zaznamenavanej trasy
	 */
	protected Long trackStartTime;
	/**
	 * Command na vykonanie
	 */
	protected int task;
	/**
	 * Priznak, ci je k dispozicii GPS
	 */
	protected boolean gpsAvailable;
	/**
	 * Priznak, ci sa neprerusilo nahravanie trasy
	 */
	protected boolean breakRecording;

	/**
	 * Konstruktor objektu
	 * @param ctx UI kontext
	 * @param display display
	 * @param db db helper
	 */
	public GPSLocationListener(Context ctx, GPSLocationDisplay display,
			DatabaseHelper db) {
		// The track id and start time are restored from stored parameters, so an unfinished track
		// carries over to a new listener; -1 means no track.
		this.display = display;
		loc = null;
		prevLoc = null;
		dist = 0;
		breakRecording = false;
		if (display != null) {
			display.setTrackDistance(dist);
			display.setTrackTime(null, null);
		}
		gpsAvailable = false;
		this.db = db;
		try {
			currentTrackId = Long.parseLong(db.getParamVal(Params.PARAM_CURRENT_TRACK_ID));
		} catch (Exception ex) {
			currentTrackId = -1;
		}
		try {
			trackStartTime = Long.parseLong(db
					.getParamVal(Params.PARAM_TRACK_START_TIME));
		} catch (Exception ex) {
			trackStartTime = null;
		}
		task = -1;
		recordInterval = Params.getRecInterval(db) * 1000;
		// Backdating by one interval lets the first qualifying fix be recorded at once. With a 30
		// s interval, recordTime is now minus 30000.
		recordTime = System.currentTimeMillis() - recordInterval;

	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		/*
		 * S aktualizaciou polohy vzdy, ked je GPS k dispozicii, nezaujima nas
		 * Network provider.
		 */
		if (!gpsAvailable || LocationManager.GPS_PROVIDER.equalsIgnoreCase(location.getProvider())) {
			prevLoc = loc;
			loc = location;
			// The speed from the speed listener's last fix is written into this location, and both
			// the stored position and the speed > 0 check below use it.
			if (speedLocLsnr != null && speedLocLsnr.getLoc() != null
					&& speedLocLsnr.getLoc().hasSpeed()) {
				loc.setSpeed(speedLocLsnr.getLoc().getSpeed());
			}
			if (display != null) {
				display.setLoc(loc);
			}
			// A distance increment needs a previous fix, so the first fix after creation adds
			// nothing.
			if (currentTrackId > -1 && prevLoc != null && !breakRecording) {
				float distInc = prevLoc.distanceTo(location);
				float tmpDist = db.updateTrackDistance(currentTrackId, distInc);
				// The database returns the new total; a value of -1 keeps the in-memory distance.
				if (tmpDist > -1) {
					dist = tmpDist;
				}
				if (display != null) {
					display.setTrackDistance(dist);
					// trackStartTime is expected to be set whenever a track id is; it is unboxed
					// here.
					display.setTrackTime(System.currentTimeMillis()
							- trackStartTime, trackStartTime);
				}
			}
			// The pending task is read again on every fix; a missing or non-numeric value falls to
			// the default branch.
			try {
				task = Integer.valueOf(db
						.getParamVal(Params.PARAM_TRACK_TASK));
			} catch (Exception e) {
				task = -1;
			}
			String trackPicPath = db.getParamVal(Params.PARAM_TRACK_PHOTO);
			switch (task) {
			// This is the deferred end: the track was finished without a fix, so the end position
			// uses this one. Clearing both parameters makes it run once.
			case TASK_FINISH_TRACK:
				db.setTrackEndPos(finishedTrackId, loc, trackPicPath, dist);
				task = -1;
				recordTime = location.getTime();
				db.setParamVal(Params.PARAM_TRACK_TASK, null);
				db.setParamVal(Params.PARAM_TRACK_PHOTO, null);
				break;
			// This is the deferred start, for a track begun without a fix, and it is cleared the
			// same way.
			case TASK_START_TRACK:
				db.setTrackStartPos(currentTrackId, loc, trackPicPath);
				recordTime = location.getTime();
				task = -1;
				db.setParamVal(Params.PARAM_TRACK_TASK, null);
				db.setParamVal(Params.PARAM_TRACK_PHOTO, null);
				break;
			default:
				// A position is recorded only while a track runs and is not paused, the interval
				// has passed by fix timestamps, and the device is moving. Stationary fixes and
				// fixes without speed are skipped.
				if (currentTrackId > -1
						&& location.getTime() >= recordTime + recordInterval
						&& !breakRecording && location.getSpeed() > 0f) {
					Position pos = new Position(currentTrackId, location,
							DatabaseHelper.ACTIVITY_RECORDED_POS, null, null, dist);
					db.insertPosition(pos);
					recordTime = location.getTime();
				}
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {

	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only the GPS provider changes the flag; other providers just refresh the display with
		// the current flag.
		if (LocationManager.GPS_PROVIDER.compareToIgnoreCase(provider) == 0) {
			gpsAvailable = (status == LocationProvider.AVAILABLE);
		}
		if (display != null) {
			if (!gpsAvailable) {
				display.showUnavailableLoc();
			}
			display.showCtrlsByGpsStatus(gpsAvailable);
		}
	}

	/**
	 * Zacatie nahrávania trasy
	 * @return id novej trasy
	 */
	public long startTrack(String photo, int measureType, long customerId) {
		/** Cas startu trasy uz ma aplikacia aj ked je zapis na DB neuspesny */
		trackStartTime = System.currentTimeMillis();
		db.setParamVal(Params.PARAM_TRACK_START_TIME, String
				.valueOf(trackStartTime));
		// loc may still be null here; that case is handled below.
		currentTrackId = db.startTrack(loc, photo, trackStartTime, measureType, customerId);
		dist = 0;
		if (display != null) {
			display.setTrackDistance(dist);
			display.setTrackTime(0L, trackStartTime);
		}
		if (activity != null) {
			activity.setCurrentTrackId(currentTrackId);
		}

		// With no fix yet, the start position is left to the next fix through the stored task and
		// photo.
		if (loc == null) {
			task = TASK_START_TRACK;
			db.setParamVal(Params.PARAM_TRACK_TASK, String
					.valueOf(task));
			db.setParamVal(Params.PARAM_TRACK_PHOTO, photo);
		}
		return currentTrackId;
	}

	/**
	 * Ukoncenie nahravania trasy
	 * @param photo foto, kocniace nahravanie
	 * @return true, ak sa podarilo ukoncit
	 */
	public boolean finishTrack(String photo) {
		return finishTrack(photo, null);
	}

	/**
	 * Ukoncenie nahravania trasy
	 * @param photo foto, kocniace nahravanie
	 * @param text text zakoncenia
	 * @return true, ak sa podarilo ukoncit
	 */
	public boolean finishTrack(String photo, String text) {
		boolean result = db.finishTrack(currentTrackId, loc, photo, text,
				dist);
		// The track is cleared whatever the database result was; a deferred end goes to the
		// finished one.
		finishedTrackId = currentTrackId;
		currentTrackId = -1;
		trackStartTime = null;
		db.setParamVal(Params.PARAM_TRACK_START_TIME, null);
		if (activity != null) {
			activity.setCurrentTrackId(currentTrackId);
		}
		// With no fix, the end position is left to the next fix.
		if (loc == null) {
			task = TASK_FINISH_TRACK;
			db.setParamVal(Params.PARAM_TRACK_TASK, String
					.valueOf(task));
			db.setParamVal(Params.PARAM_TRACK_PHOTO, photo);
		}
		dist = 0;
		if (display != null) {
			display.setTrackTime(null, null);
			display.setTrackDistance(dist);
		}
		return result;
	}

	/**
	 * Pridanie tankovania
	 * @param qty množstvo natankovaného paliva
	 * @param photo fotka tankovania
	 * @return true, ak sa podarilo pridať
	 */
	public boolean provideFuelling(double qty, String photo) {
		return db.addTrackFuelling(currentTrackId, loc, qty, dist, photo);
	}

	/**
	 * prilezitost vlozit nalozenie
	 * @param load true, ak sa jedna o ukoncenie nakladania, klasicka poloha v pripade, ze false
	 * @param qty mnozstvo nalozeneho materialu
	 * @param photo foto (nepovinne)
	 * @return true, ak sa poloha podarila nahrat
	 */
	public boolean provideLoad(boolean load, double qty, String photo) {
		// Without a running track, nothing is stored.
		if (currentTrackId < 0) {
			return false;
		}
		if (!load) {
			Position pos = new Position(currentTrackId, loc,
					DatabaseHelper.ACTIVITY_LOAD_START, null, photo,
					dist);
			db.insertPosition(pos);
		} else {
			db.finishLoad(currentTrackId, loc, qty, dist, photo);
		}
		return true;
	}

	/**
	 * prilezitost vlozit vylozenie
	 * @param unLoad true, ak sa jedna o ukoncenie vykladania, klasicka poloha v pripade, ze false
	 * @param qty mnozstvo vylozeného materialu
	 * @param photo foto (nepovinne)
	 * @return true, ak sa poloha podarila nahrat
	 */
	public boolean provideUnload(boolean unLoad, double qty, String photo) {
		if (currentTrackId < 0) {
			return false;
		}
		if (!unLoad) {
			Position pos = new Position(currentTrackId, loc,
				DatabaseHelper.ACTIVITY_UNLOAD_START, null, photo, dist);
			db.insertPosition(pos);
		} else {
			db.finishUnload(currentTrackId, loc, qty, dist, photo);
		}
		return true;
	}

	/**
	 * prilezitost vlozit prestavku
	 * @param breakSwitch -1 pre ukoncenie prestavky, inak zaciatok prestavky
	 * @param breakType typ prerusenia (-1, ak nie je zadany)
	 * @param photo foto (nepovinne)
	 * @return true, ak sa poloha podarila nahrat
	 */
	public boolean provideBreak(byte breakSwitch, byte breakType, String photo) {
		if (currentTrackId < 0) {
			return false;
		}
		// A breakSwitch of BREAK_NONE ends a break and any other value starts one. A breakType of
		// BREAK_NONE means no type; any other value indexes BREAK_TYPES and must be in range.
		Position pos = new Position(currentTrackId, loc, breakSwitch != EMISTrackerActivity.BREAK_NONE ? DatabaseHelper.ACTIVITY_BREAK_START
				: DatabaseHelper.ACTIVITY_BREAK_STOP, breakType != EMISTrackerActivity.BREAK_NONE ? DatabaseHelper.BREAK_TYPES[breakType] : null, photo, dist);
		db.insertPosition(pos);
		return true;
	}

	/**
	 * @return the currentTrackId
	 */
	public long getCurrentTrackId() {
		return currentTrackId;
	}

	/**
	 * @param currentTrackId
	 *            the currentTrackId to set
	 */
	public void setCurrentTrackId(long currentTrackId) {
		this.currentTrackId = currentTrackId;
	}

	/**
	 * @param display
	 *            spravca zobrazenia lokacie
	 */
	public void setDisplay(GPSLocationDisplay display) {
		this.display = display;
		if (this.display != null) {
			this.display.setTrackDistance(dist);
			// The current distance and elapsed time are pushed to the newly set display.
			this.display.setTrackTime(trackStartTime != null ? System
					.currentTimeMillis()
					- trackStartTime : null, trackStartTime);
		}
	}

	/**
	 * zobrazenie casu
	 */
	public void showTrackTime() {
		// Called on GPS status events, so the elapsed time advances even without new fixes.
		if (this.display != null) {
			this.display.setTrackTime(trackStartTime != null ? System
					.currentTimeMillis()
					- trackStartTime : null, trackStartTime);
		}
	}

	/**
	 * @param activity
	 *            the activity to set
	 */
	public void setActivity(EMISTrackerActivity activity) {
		this.activity = activity;
	}

	/**
	 * @return the loc
	 */
	public Location getLoc() {
		return loc;
	}

	/**
	 * @param speedLocLsnr
	 *            the speedLocLsnr to set
	 */
	public void setSpeedLocLsnr(GPSLocSpeedListener speedLocLsnr) {
		this.speedLocLsnr = speedLocLsnr;
	}

	/**
	 * @return the dist
	 */
	public float getDist() {
		return dist;
	}

	/**
	 * @param breakRecording
	 *            the breakRecording to set
	 */
	public void setBreakRecording(boolean breakRecording) {
		this.breakRecording = breakRecording;
	}

	/**
	 * @return the gpsAvailable
	 */
	public boolean getGpsAvailable() {
		return gpsAvailable;
	}

}
