package sk.caldatec.gps;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import sk.caldatec.tracker.R;

/**
 * Zobrazenie udajov o lokalizacii
 * 
 */
public class GPSLocationDisplay {
	/**
	 * Text view, do ktoreho sa nastavuje hodnota zemepisnej sirky
	 */
	protected TextView ctrlLat;
	/**
	 * Text view, do ktoreho sa nastavuje hodnota zemepisnej dlzky
	 */
	protected TextView ctrlLong;
	/**
	 * Text view, do ktoreho sa nastavuje hodnota altitude
	 */
	protected TextView ctrlAlt;
	/**
	 * Text view, do ktoreho sa nastavuje hodnota poctu satelitov
	 */
	protected TextView ctrlSat;
	/**
	 * Text view, do ktoreho sa nastavuje hodnota rychlosti
	 */
	protected TextView ctrlSpeed;
	/**
	 * Text view, do ktoreho sa nastavuje hodnota prejdenej vzdialenosti
	 */
	protected TextView ctrlDist;
	/**
	 * Text view, do ktoreho sa nastavuje cas trvania
	 */
	protected TextView ctrlTime;
	/**
	 * TextView - cas zaciatku
	 */
	protected TextView ctrlStartTime;

	/**
	 * GPS stav
	 */
	protected GpsStatus gpsStatus;
	/**
	 * Lokacia
	 */
	protected Location loc;
	/**
	 * Lokacia pre zistovanie rychlosti
	 */
	protected Location speedLoc;
	/**
	 * Prejdena vzdialenost
	 */
	protected float trackDistance;
	/**
	 * UI kontext
	 */
	protected Context ctx;
	/**
	 * Stav zistenia polohy
	 */
	protected boolean locAvailable;
	/**
	 * Predchadzajuca poloha pre zistenie rychlosti
	 */
	protected Location prevSpeedLoc;
	/**
	 * Farba pre kontrolne prvky pri dobrej presnosti
	 */
	protected ColorStateList blackColors;
	/**
	 * Farba pre kontrolne prvky pri dobrej presnosti
	 */
	protected ColorStateList greenColors;
	/**
	 * Farba pre kontrolne prvky pri zlej presnosti
	 */
	protected ColorStateList redColors;

	/**
	 * Konstruktor
	 * 
	 * @param context
	 *            kontext
	 */
	public GPSLocationDisplay(Activity context) {
		// Controls are looked up in the activity's current layout, so that layout must be set
		// before this constructor runs.
		ctx = context;
		loc = null;
		speedLoc = null;
		locAvailable = false;
		prevSpeedLoc = null;
		trackDistance = 0f;
		ctrlLat = (TextView) context.findViewById(R.id.ctrlLat);
		ctrlLong = (TextView) context.findViewById(R.id.ctrlLong);
		ctrlAlt = (TextView) context.findViewById(R.id.ctrlAlt);
		ctrlSat = (TextView) context.findViewById(R.id.ctrlSat);
		ctrlSpeed = (TextView) context.findViewById(R.id.ctrlSpeed);
		ctrlDist = (TextView) context.findViewById(R.id.ctrlDist);
		ctrlTime = (TextView) context.findViewById(R.id.ctrlTime);
		ctrlStartTime = (TextView) context.findViewById(R.id.ctrlStartTime);
		
		TextView lblDist = (TextView)context.findViewById(R.id.lblDistance);
		// The normal colours are taken from the existing label and time controls; only red is
		// built here.
		blackColors = lblDist.getTextColors();
		greenColors = ctrlTime.getTextColors();
		// A single empty state set matches every view state, so opaque red applies whatever the
		// control's state.
		redColors = new ColorStateList(new int[][]{ new int[0] }, new int[] {0xFFFF0000});
		// Controls start red until a fix or status reports GPS as available.
		showCtrlsByGpsStatus(false);
	}

	/**
	 * Nastavenie stavu GPS
	 * 
	 * @param status
	 *            stav GPS
	 */
	public void setGpsStatus(GpsStatus status) {
		gpsStatus = status;
		displayGpsStatus();
		if (loc != null) {
			// aby sa nastavila presnost polohy
			setLoc(loc);
		}
	}

	/**
	 * Zobrazenie stavu GPS
	 */
	protected void displayGpsStatus() {
		// The text reads "all/used (accuracy)". For example, 9 satellites with 6 used and an
		// accuracy of 4.567 give "9/6 (4.57" plus the metre abbreviation and ")".
		if (gpsStatus != null && ctrlSat != null) {
			// pocet vsetkych satelitov a pouzitych satelitov

			int satCount = 0;
			int satFixed = 0;
			if (gpsStatus != null) {
				Iterator<GpsSatellite> it = gpsStatus.getSatellites()
						.iterator();
				while (it.hasNext()) {
					GpsSatellite sat = it.next();
					satCount++;
					if (sat.usedInFix()) {
						satFixed++;
					}
				}
			}
			// nastavie textu satelitov s velkostou chyby
			String satText = String.valueOf(satCount) + "/"
					+ String.valueOf(satFixed);
			// Accuracy comes from the speed fix, not from the position fix.
			if (speedLoc != null && speedLoc.hasAccuracy()) {
				DecimalFormat df = new DecimalFormat("0.##");
				satText += " (" + df.format(speedLoc.getAccuracy())
						+ ctx.getString(R.string.abbrvMeter) + ")";
			} else {
				satText += " (" + ctx.getString(R.string.empty_accurancy) + ")";
			}
			ctrlSat.setText(satText);
		}
	}

	/**
	 * Nastavenie polohy
	 * @param loc loakcia
	 */
	public void setLoc(Location loc) {
		// The availability flag is updated even when controls are missing.
		locAvailable = (loc != null);
		this.loc = loc;
		if (this.loc != null && ctrlLat != null && ctrlLong != null
				&& ctrlAlt != null && ctrlSat != null) {
			// formatovanie zobrazenia zemepisnej sirky a dlzky
			DecimalFormat df = new DecimalFormat("0.######");
			ctrlLat.setText(df.format(loc.getLatitude()));
			ctrlLong.setText(df.format(loc.getLongitude()));
			df = new DecimalFormat("0.##");
			if (loc.hasAltitude()) {
				ctrlAlt.setText(df.format(loc.getAltitude())
						+ ctx.getString(R.string.abbrvAltMeter));
			} else {
				ctrlAlt.setText(ctx.getText(R.string.empty_altitude));
			}
			displayGpsStatus();
		}
	}

	/**
	 * Nastavenie polohy pre zistovanie rychlosti
	 * 
	 * @param loc
	 *            poloha
	 */
	public void setSpeedLoc(Location loc) {
		prevSpeedLoc = speedLoc;
		speedLoc = loc;
		if (ctrlSpeed != null && speedLoc != null) {
			DecimalFormat df = new DecimalFormat("0");
			if (speedLoc.hasSpeed()) {
				// The speed is converted from m/s to km/h and rounded to a whole number, so 12.5
				// m/s shows "45".
				ctrlSpeed.setText(df.format(speedLoc.getSpeed() * 3.6f)
						+ ctx.getString(R.string.abbrvKmh));
			} else {
				ctrlSpeed.setText(R.string.empty_speed);
			}
			displayGpsStatus();
		}
	}

	/**
	 * Displayovanie nie dostupnosti polohy
	 */
	public void showUnavailableLoc() {
		// Neither setter writes text for null, so the placeholders are set here. The satellite
		// text is left unchanged.
		setLoc(null);
		setSpeedLoc(null);
		if (ctrlLat != null && ctrlLong != null && ctrlAlt != null
				&& ctrlSat != null && ctrlSpeed != null) {
			ctrlLat.setText("N/A");
			ctrlLong.setText("N/A");
			ctrlAlt.setText("N/A");
			ctrlSpeed.setText(R.string.empty_speed);
		}
	}

	/**
	 * Nastavenie farieb kontrolnych prvkov podla dostupnosti GPS
	 * 
	 * @param gpsAvailable
	 *            ci je k dispozicii GPS
	 */
	public void showCtrlsByGpsStatus(boolean gpsAvailable) {
		// All five controls must exist, because none of them is null-checked here.
		if (gpsAvailable) {
			ctrlSpeed.setTextColor(greenColors);
			ctrlSat.setTextColor(blackColors);
			ctrlDist.setTextColor(greenColors);
			ctrlTime.setTextColor(greenColors);
			ctrlStartTime.setTextColor(greenColors);
		} else {
			ctrlSpeed.setTextColor(redColors);
			ctrlSat.setTextColor(redColors);
			ctrlDist.setTextColor(redColors);
			ctrlTime.setTextColor(redColors);
			ctrlStartTime.setTextColor(redColors);
		}

	}

	/**
	 * Nastavenie hodnoty prejdenej vzdialenosti
	 * 
	 * @param distance
	 *            prejdena vzdialenost
	 */
	public void setTrackDistance(float distance) {
		trackDistance = distance;
		DecimalFormat df = new DecimalFormat("0.#");
		if (ctrlDist != null) {
			// Metres are shown as kilometres with one decimal, so 12345 shows "12.3".
			ctrlDist.setText(df.format(trackDistance / 1000)
					+ ctx.getString(R.string.abbrvKm));
		}
	}

	/**
	 * Nastavenie casu trvania zachytavania polohy
	 * 
	 * @param time
	 *            cas trvania
	 * @param startTime
	 *            cas zaciatku
	 */
	public void setTrackTime(Long time, Long startTime) {
		if (ctrlTime != null && ctrlStartTime != null) {
			if (time != null && startTime != null) {
				// formatovanie casu trvania
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				// The start time is a wall-clock time shown in the device's default zone.
				ctrlStartTime.setText(sdf.format(startTime));
				// The zone is switched only after the start time has been formatted. In GMT the
				// duration in milliseconds reads as elapsed time, so 3725000 shows "01:02:05".
				// Hours wrap after 24.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				ctrlTime.setText(sdf.format(time));
			} else {
				ctrlTime.setText("");
				ctrlStartTime.setText("");
			}
		}
	}

	/**
	 * Ziskanie rychlosti
	 * 
	 * @return rychlost
	 */
	public Float getSpeed() {
		// Returns km/h, or null when there is no fix or the fix has no speed.
		if (speedLoc == null || !speedLoc.hasSpeed()) {
			return null;
		}
		return speedLoc.getSpeed() * 3.6f;
	}
}
