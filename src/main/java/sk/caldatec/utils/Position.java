/*
 * Models one recorded point of a track: its Android Location, the owning track id, a timestamp
 * taken at construction, an optional activity, note and photo path, and a distance. The
 * constructor converts the distance from meters to kilometres. The id stays -1 until setId assigns
 * one, and toString renders a one-line readable summary.
 */
package sk.caldatec.utils;

import android.location.Location;
import android.text.format.DateFormat;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Zaznam pozicie
 * Not Thread safe
 *
 */
public class Position {
	/**
	 * -1 marks a position that has not yet been given an id through setId.
	 */
	protected long id = -1;
	protected long trackId = -1;
	
	protected Calendar timestamp;
	
	protected Location loc;
	protected String activity;
	protected String note;
	protected String picPath;
	protected Float dist;
	
	/**
	 * distance must not be null, because it is unboxed for the division. For example, 2500 meters
	 * are stored in dist as 2.5.
	 */
	public Position(long trackId, Location loc, String activity, String note, String picPath, Float distance) {
		this.trackId = trackId;
		this.loc = loc;
		// This is the creation time of the object, not the Location's own fix time.
		this.timestamp = Calendar.getInstance();
		this.activity = activity;
		this.note = note;
		this.picPath = picPath;
		// vzdialenost v km
		dist = distance / 1000;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
	
		sb.append("ID trasy: ").append(trackId).
		append("; ").append(DateFormat.format("d.M.yyyy k:mm:ss", this.timestamp)). 
		append("; ");

		// Latitude and longitude get up to six decimals with trailing zeros dropped, and altitude
		// up to two. For example, 48.150000 prints as 48.15.
		DecimalFormat dc = new DecimalFormat("0.######");
		if (loc != null) {
			sb.append(dc.format(loc.getLatitude())).
			append(", ").append(dc.format(loc.getLongitude())).
			append(", ");
			DecimalFormat dc1 = new DecimalFormat("0.##");
			sb.append(dc1.format(loc.getAltitude())).
			append("; ");
		} else {
			sb.append("<No position>").
			append("; ");
		}
		
		if (activity != null) {
			// The activity code is printed through the DatabaseHelper.ACTIVITIES lookup rather
			// than raw.
			sb.append(DatabaseHelper.ACTIVITIES.get(activity));
		} else {
			sb.append("<No activity>");
		}
		sb.append("; ").append((picPath == null? "" : picPath));
		return sb.toString();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTrackId() {
		return trackId;
	}

	public Location getLoc() {
		return loc;
	}

	/**
	 * These three accessors need a non-null loc, unlike toString, which handles null. getAltZ
	 * reports 0 when the fix carries no altitude.
	 */
	public double getLatY() {
		return loc.getLatitude();
	}

	public double getLongX() {
		return loc.getLongitude();
	}

	public double getAltZ() {
		return loc.hasAltitude()? loc.getAltitude() : 0;
	}
	
	public long getTimestamp() {
		return this.timestamp.getTimeInMillis();
	}
	
	public String getActivity() {
		return activity;
	}

	public String getNote() {
		return note;
	}
	
	public String getPicPath() {
		return picPath;
	}
	
	public Float getDist() {
		return dist;
	}
}
