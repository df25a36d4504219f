/*
 * Keeps three GPS listeners wired to one DatabaseHelper for the life of the service. onCreate
 * builds them, links the location listener to the speed listener and the status listener to the
 * location listener, and subscribes them to the GPS and network providers. onStartCommand makes
 * the service a foreground one, with an ongoing notification that reopens EMISTrackerActivity.
 * Bound clients reach the instance through LocalBinder and attach a display, which setDisplay
 * hands to all three listeners. On system shutdown or destruction, the stop reason is written to
 * the database when a track is current.
 */
package sk.caldatec.sysutils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import sk.caldatec.gps.GPSLocSpeedListener;
import sk.caldatec.gps.GPSLocationDisplay;
import sk.caldatec.gps.GPSLocationListener;
import sk.caldatec.gps.GPSStatusListener;
import sk.caldatec.tracker.EMISTrackerActivity;
import sk.caldatec.tracker.R;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.Params;

/**
 * Records the track in the background: owns the GPS listeners, runs in the foreground while
 * started, and notes in DirtyTrackFinish why it stopped while a track was running.
 */
public class GPSRecordingService extends Service {

	/**
	 * The id startForeground uses for the ongoing notification.
	 */
	public static final int NOTIFICATION_ID = 1;

	protected DatabaseHelper db;
	protected LocationManager locMgr;
	protected GPSLocationDisplay display;
	protected GPSLocationListener locLsnr;
	protected GPSLocSpeedListener speedLocLsnr;
	protected GPSStatusListener statusLsnr;
	/**
	 * Set by the shutdown broadcast, so that onDestroy does not overwrite SVC_STOP_SHUTDOWN with
	 * SVC_STOP_SERVICE_DESTROYED.
	 */
	protected boolean shutdown;

	private final IBinder binder = new LocalBinder();

	/**
	 * Gives a bound client in the same process the running instance itself.
	 */
	public class LocalBinder extends Binder {
		public GPSRecordingService getService() {
			return GPSRecordingService.this;
		}
	}

	protected BroadcastReceiver shutdownRcvr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			shutdown = true;
			setDirtyTrackFinish(DatabaseHelper.SVC_STOP_SHUTDOWN);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		shutdown = false;
		// The listeners are built with a null display and get a real one only when a client calls
		// setDisplay.
		display = null;
		db = new DatabaseHelper(this);
		locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		locLsnr = new GPSLocationListener(this, display, db);
		speedLocLsnr = new GPSLocSpeedListener(display, db);
		statusLsnr = new GPSStatusListener(locMgr, display);
		locLsnr.setSpeedLocLsnr(speedLocLsnr);
		statusLsnr.setLocLsnr(locLsnr);

		// the speed listener takes every GPS fix, so a standing car shows its speed too; it is
		// registered first, so the location listener copies the speed of the same fix
		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSLocationListener.GPS_TIME_INTERVAL, 0, speedLocLsnr);
		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSLocationListener.GPS_TIME_INTERVAL,
				GPSLocationListener.GPS_DIST_INTERVAL, locLsnr);
		// The location listener is registered a second time, for the network provider with its own
		// intervals, so it receives fixes from both sources.
		locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPSLocationListener.NET_TIME_INTERVAL,
				GPSLocationListener.NET_DIST_INTERVAL, locLsnr);
		locMgr.addGpsStatusListener(statusLsnr);

		// onDestroy unregisters this receiver, which onCreate registers once per service instance.
		registerReceiver(shutdownRcvr, new IntentFilter(Intent.ACTION_SHUTDOWN));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CLEAR_TOP together with SINGLE_TOP makes a tap on the notification bring back an
		// existing EMISTrackerActivity rather than stack a new one.
		Intent mainIntent = new Intent(this, EMISTrackerActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

		Notification notification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.notification_subtitle))
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.build();
		startForeground(NOTIFICATION_ID, notification);
		// START_STICKY asks the system to recreate the service after it is killed; this method
		// never reads the intent, so a null intent on restart does no harm.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// All updates are removed before db.close, so no listener keeps receiving fixes after the
		// database has closed.
		locMgr.removeUpdates(locLsnr);
		locMgr.removeUpdates(speedLocLsnr);
		locMgr.removeGpsStatusListener(statusLsnr);
		unregisterReceiver(shutdownRcvr);
		// a shutdown already left its own reason
		if (!shutdown) {
			setDirtyTrackFinish(DatabaseHelper.SVC_STOP_SERVICE_DESTROYED);
		}
		db.close();
		super.onDestroy();
	}

	/**
	 * Stores why the service stopped, only while a track runs.
	 */
	protected void setDirtyTrackFinish(String reason) {
		long currentTrackId;
		try {
			// The id is stored as text; a missing value (Long.parseLong(null) throws) or a
			// non-numeric one becomes -1. For example, "42" and "0" cause the reason to be stored,
			// while null leaves nothing written.
			currentTrackId = Long.parseLong(db.getParamVal(Params.PARAM_CURRENT_TRACK_ID));
		} catch (Exception e) {
			currentTrackId = -1;
		}
		if (currentTrackId > -1) {
			db.setParamVal(Params.PARAM_ERR_DIRTY_TRACK_FINISH, reason);
		}
	}

	/**
	 * Valid only after onCreate, which creates the listeners; passing null detaches the display
	 * from all three listeners.
	 */
	public void setDisplay(GPSLocationDisplay display) {
		this.display = display;
		locLsnr.setDisplay(display);
		speedLocLsnr.setDisplay(display);
		statusLsnr.setDisplay(display);
	}

	public GPSLocationListener getLocLsnr() {
		return locLsnr;
	}
}
