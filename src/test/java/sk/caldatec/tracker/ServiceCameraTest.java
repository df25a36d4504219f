/*
 * Exercises the recording service and the camera screen through the main screen, with one driver
 * and one car stored and position sending off. Tests start a track through the type dialog and
 * feed in fixes. They then read rows of the track and position tables with raw SQL, so the checks
 * see exactly what was stored. The activity controller is kept so the main screen can be paused
 * and resumed around the camera screen, or around the service being ended. Camera results and
 * service restarts are delivered by hand, and the main looper runs after each step.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import sk.caldatec.photo.CameraActivity;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.Params;

/** The recording service (start, recording, a cut-off track) and the camera screen (the start's photo, a manual photo), through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCameraTest {
	private DatabaseHelper db;
	private ActivityController<EMISTrackerActivity> mc;
	private EMISTrackerActivity main;

	@Before
	public void setUp() throws Exception {
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.insertDriver("Jan", "Novak", "jan@novak.example", null);
		db.insertCar("Octavia", "BA123AB");
		db.setParamVal(Params.PARAM_DONT_SHOW_PORTAL_INFO, "true");
		db.setParamVal(Params.PARAM_SEND_POS, "false");
		// a position every 10 s; the service reads it when it is created
		db.setParamVal(Params.PARAM_POS_REC_INTERVAL, "10");
		AndroidHost.install();
	}

	@Test
	public void privateTrackRecordsTheFixesAtTheIntervalAndTheScreenShowsThem() throws Exception {
		open(false);
		// No foreground notification exists until a track starts.
		assertNull(shadowOf(AndroidHost.service()).getLastForegroundNotification());
		chooseType(1);
		long id = trackId();
		assertEquals("1", query("select track_type from track where _id=?", id));
		Notification n = shadowOf(AndroidHost.service()).getLastForegroundNotification();
		assertEquals(main.getString(R.string.notification_subtitle), shadowOf(n).getContentText());
		// The notification's content intent leads back to the main screen.
		assertEquals(EMISTrackerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// fixes 5 s apart: the first one is the start, then a moving fix 10 s after the last stored one is
		// stored, with its own speed; the standing one is not
		AndroidHost.fix(48.1, 17.1, 150, 9.5f);
		AndroidHost.fix(48.101, 17.1, 152, 11f);
		AndroidHost.fix(48.102, 17.1, 153, 13.5f);
		AndroidHost.fix(48.103, 17.1, 154, 12f);
		AndroidHost.fix(48.10303, 17.1, 154, 0f);
		AndroidHost.fix(48.104, 17.1, 154.5, 12.5f);
		satellites(7, 5);

		// Worked through: fix 1 at 0 s is the start, fix 3 at 10 s is stored, fix 5 at 20 s has
		// speed 0 and is skipped, and fix 6 at 25 s is stored. The expected speeds are the fix
		// speeds times 3.6, so 9.5 gives 34.2, 13.5 gives 48.6 and 12.5 gives 45.0.
		assertEquals("track_start 34.2,recorded_pos 48.6,recorded_pos 45.0",
			query("select group_concat(activity || ' ' || round(speed, 1)) from (select * from position where track_id=? order by _id)", id));
		// 444.8 m is the 0.004 degrees of latitude between the first and the last fix, at about
		// 111.2 km per degree, allowed to be off by half a metre.
		assertEquals(444.8, Double.parseDouble(query("select distance from track where _id=?", id)), 0.5);
		assertEquals("48.104", text(R.id.ctrlLat));
		assertEquals("17.1", text(R.id.ctrlLong));
		assertEquals("154.5 m a.s.l.", text(R.id.ctrlAlt));
		// The speed shown is the last fix's, 12.5 times 3.6; the distance of 444.8 m shows rounded
		// to 0.4 km.
		assertEquals("45 km/h", text(R.id.ctrlSpeed));
		assertEquals("7/5 (5 m)", text(R.id.ctrlSat));
		assertEquals("0.4 km", text(R.id.ctrlDist));
		// the duration runs on the app's (wall) clock
		assertTrue(text(R.id.ctrlTime), text(R.id.ctrlTime).matches("00:00:0\\d"));
		// The start time shown is the stored start_time, formatted as hours, minutes and seconds.
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(Long.parseLong(query("select start_time from track where _id=?", id))),
			text(R.id.ctrlStartTime));
	}

	@Test
	public void aTrackFinishedBeforeAnyFixEndsAtTheNextFix() {
		open(false);
		chooseType(1);
		long id = trackId();
		// A second press finishes the track: the end time is set at once, while the end position
		// waits for the next fix, which is stored as the finish.
		main.findViewById(R.id.btnTrack).performClick();
		AndroidHost.idle();
		assertNotNull(query("select end_time from track where _id=?", id));
		AndroidHost.fix(48.1, 17.1, 150, 10f);
		assertEquals("track_finish 48.1", query("select activity || ' ' || lat_y from position where _id=(select end_pos from track where _id=?)", id));
	}

	@Test
	public void companyTrackWithTheChosenCustomer() {
		long customer = db.insertCustomer("ACME", null, null, null, null, null, null, null, null, null, null);
		open(false);
		chooseType(0);
		// After the company type, a second dialog lists the customers; its position 1 is the
		// customer inserted above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AndroidHost.idle();
		assertEquals("0/" + customer, query("select track_type || '/' || customer_id from track where _id=?", trackId()));
	}

	@Test
	public void companyTrackStartsByItselfAfterThreeSeconds() throws Exception {
		open(false);
		main.findViewById(R.id.btnTrack).performClick();
		AndroidHost.idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The type dialog is left untouched and the track appears by itself, so the test waits for
		// the current track id instead of clicking.
		AndroidHost.await(() -> db.getParamVal(Params.PARAM_CURRENT_TRACK_ID) != null);
		assertFalse(dlg.isShowing());
		// The closed dialog and the empty customer show that the default was taken: company type,
		// no customer.
		assertEquals("0/", query("select track_type || '/' || ifnull(customer_id, '') from track where _id=?", trackId()));
	}

	@Test
	public void aTrackCutOffByTheServiceEndGoesOn() {
		open(false);
		chooseType(1);
		long id = trackId();
		AndroidHost.fix(48.1, 17.1, 150, 10f);
		AlertDialog dlg = restartHost();
		assertEquals(main.getString(R.string.track_crash_err_msg), shadowOf(dlg).getMessage().toString());
		// The positive button continues the cut-off track.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the service is started again (the resume's bindService was handed over already)
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		AndroidHost.idle();

		AndroidHost.fix(48.101, 17.1, 152, 10f);
		AndroidHost.fix(48.102, 17.1, 154, 10f);
		assertEquals(id, trackId());
		// 111.2 m is a single 0.001-degree leg, not the two legs from 48.1 to 48.102, and the
		// track id stays the same.
		assertEquals(111.2, Double.parseDouble(query("select distance from track where _id=?", id)), 0.5);
	}

	@Test
	public void aTrackCutOffByAShutdownIsFinishedWithTheReason() {
		open(false);
		chooseType(1);
		long id = trackId();
		AndroidHost.fix(48.1, 17.1, 150, 10f);
		// The shutdown broadcast is sent while the track runs, before the service is ended.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		AlertDialog dlg = restartHost();
		assertEquals(main.getString(R.string.track_shutdown_err_msg), shadowOf(dlg).getMessage().toString());
		// The negative button finishes the track instead of continuing it, with the shutdown note
		// on its end position.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle();

		assertNull(db.getParamVal(Params.PARAM_CURRENT_TRACK_ID));
		assertEquals("track_finish/shutdown", query("select activity || '/' || note from position where _id=(select end_pos from track where _id=?)", id));
		assertNotNull(query("select end_time from track where _id=?", id));
		// with no track running, the service's end leaves nothing to ask
		assertSame(dlg, restartHost());
	}

	@Test
	public void trackStartedWithAPhotoKeepsItsPath() {
		open(true);
		chooseType(1);
		String path = shoot(true);
		// shoot returns the path from the camera's result; the file exists, and the track row
		// keeps the same path.
		assertTrue(new File(path).isFile());
		assertEquals(path, query("select start_pic_path from track where _id=?", trackId()));
	}

	@Test
	public void cancelledCameraStartsNoTrack() {
		open(true);
		chooseType(1);
		// Back on the camera screen gives no result data, so shoot returns null, no track row
		// exists and the button still offers to start.
		assertNull(shoot(false));
		assertNull(db.getParamVal(Params.PARAM_CURRENT_TRACK_ID));
		assertEquals("0", query("select count(*) from track"));
		assertEquals(main.getString(R.string.btnStartTrack), main.findViewById(R.id.btnTrack).getContentDescription());
	}

	@Test
	public void photoButtonStoresAManualPhotoPosition() {
		open(false);
		chooseType(1);
		long id = trackId();
		AndroidHost.fix(48.1, 17.1, 150, 10f);
		main.findViewById(R.id.btnPhoto).performClick();
		String path = shoot(true);
		// The manual photo position takes the latitude of the last fix and the path of the
		// picture.
		assertEquals("48.1/" + path, query("select lat_y || '/' || pic_path from position where track_id=? and activity='manual_photo'", id));
	}

	private void open(boolean takePhoto) {
		// The parameter is written before the activity is built.
		db.setParamVal(Params.PARAM_TAKE_PHOTO, String.valueOf(takePhoto));
		mc = Robolectric.buildActivity(EMISTrackerActivity.class).setup();
		main = mc.get();
		AndroidHost.idle();
	}

	/** Presses the track button and picks 0 (company) or 1 (private) in the type dialog. */
	private void chooseType(int which) {
		main.findViewById(R.id.btnTrack).performClick();
		AndroidHost.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		AndroidHost.idle();
	}

	/** The activity leaves, the system ends the service, the activity comes back; returns the latest dialog. */
	private AlertDialog restartHost() {
		// The service is ended while the screen is paused, so the resume finds it gone.
		mc.pause();
		AndroidHost.destroyService();
		mc.resume();
		AndroidHost.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The camera screen opened for a result: a touch on the preview takes the picture, or Back; returns the path. */
	private String shoot(boolean take) {
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), request.getComponent().getClassName());
		// The main screen is paused while the camera screen is in front.
		mc.pause();
		ActivityController<CameraActivity> cc = Robolectric.buildActivity(CameraActivity.class, request).setup();
		// A single touch-down event on the preview takes the picture; Back cancels instead.
		if (take)
			cc.get().findViewById(R.id.camera_preview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		else
			cc.get().onBackPressed();
		assertTrue(cc.get().isFinishing());
		ShadowActivity camera = shadowOf(cc.get());
		cc.pause().stop().destroy();
		// The camera's result is read from its shadow, which was kept before the camera screen was
		// destroyed, and passed to the main screen; only then is the main screen resumed.
		shadowOf(main).receiveResult(request, camera.getResultCode(), camera.getResultIntent());
		mc.resume();
		AndroidHost.idle();
		// No result intent, as after Back, gives null.
		return camera.getResultIntent() == null ? null : camera.getResultIntent().getStringExtra(Params.PARAM_PHOTO_PATH);
	}

	/** The phone's GPS status: satellites in view, the first ones used in the fix. */
	private void satellites(int all, int used) throws Exception {
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 1; i <= all; i++)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i <= used, false, 0f, false, 0f);
		// The built status goes into the static field sGnssStatus of the GpsStatus transport
		// class. Every registered GpsStatus listener then gets a satellite-status event.
		ReflectionHelpers.setStaticField(Class.forName("android.location.LocationManager$GpsStatusTransport"), "sGnssStatus", b.build());
		LocationManager lm = (LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
		for (GpsStatus.Listener l : shadowOf(lm).getGpsStatusListeners())
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		AndroidHost.idle();
	}

	private long trackId() {
		return Long.parseLong(db.getParamVal(Params.PARAM_CURRENT_TRACK_ID));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String query(String sql, Object... args) {
		// rawQuery takes only string arguments, so each argument is turned into text first.
		String[] sargs = new String[args.length];
		for (int i = 0; i < args.length; i++)
			sargs[i] = String.valueOf(args[i]);
		Cursor c = db.getReadableDatabase().rawQuery(sql, sargs);
		try {
			// Only the first column of the first row is returned, or null when there are no rows;
			// the cursor is closed either way.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
