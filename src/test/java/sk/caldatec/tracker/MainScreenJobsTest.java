/*
 * Drives the main screen's buttons, dialogs and menu under Robolectric. Each job is checked by the
 * newest position row, by which of the six action buttons are enabled and by the latest dialog's
 * text. ready stores a driver and a car and turns off the photo and portal prompts, so the dialog
 * after a click is the job's own. move feeds a fix 2 s after the last one with the latitude raised
 * by 0.01, so the recorded distance grows unless recording is paused. The lat and controller
 * fields carry state between helper calls within one test.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.Params;

/** The main screen's jobs (start-up checks, finish, fuelling, load, unload, breaks, the menu, the action buttons' descriptions), each from the screen as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
	private DatabaseHelper db;
	/**
	 * This is the latitude of the last fix, starting at 48.1; each move adds 0.01, so the first
	 * fix is at 48.11.
	 */
	private double lat = 48.1;
	/**
	 * The controller is kept so a test can recreate the same activity.
	 */
	private ActivityController<EMISTrackerActivity> controller;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private EMISTrackerActivity start() {
		controller = Robolectric.buildActivity(EMISTrackerActivity.class).setup();
		AndroidHost.idle();
		return controller.get();
	}

	/** A driver and a car chosen, no photos, the portal info already dismissed for good. */
	private EMISTrackerActivity ready() {
		db.insertDriver("Jan", "Novak", "jan@firma.sk", null);
		db.insertCar("Octavia", "BA123AB");
		db.setParamVal(Params.PARAM_TAKE_PHOTO, "false");
		db.setParamVal(Params.PARAM_DONT_SHOW_PORTAL_INFO, "true");
		return start();
	}

	/** The next fix 2 s later, about 1.1 km north of the last. */
	private void move() {
		// Sleeping moves the clock forward 2 s, so the new fix does not share the previous fix's
		// time.
		SystemClock.sleep(2000);
		lat += 0.01;
		AndroidHost.fix(lat, 17.1, 140, 15);
	}

	private void startPrivateTrack(EMISTrackerActivity a) {
		move();
		click(a.btnTrack);
		// Item 1 of the track-type choice starts a private track.
		shadowOf(latest()).clickOnItem(1);
		AndroidHost.idle();
	}

	private static void click(View v) {
		v.performClick();
		AndroidHost.idle();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dlg) {
		click(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static void assertMessage(int msg) {
		assertEquals(RuntimeEnvironment.getApplication().getString(msg), shadowOf(latest()).getMessage().toString());
	}

	private static void assertButtons(EMISTrackerActivity a, boolean... enabled) {
		// The order matches the boolean arguments: track, fuel, load, unload, break, photo; a
		// failure names the index.
		View[] btns = { a.btnTrack, a.btnFuel, a.btnLoad, a.btnUnload, a.btnBreak, a.btnPhoto };
		for (int i = 0; i < btns.length; i++)
			assertEquals("button " + i, enabled[i], btns[i].isEnabled());
	}

	/** The newest position as "activity/note". */
	private String lastPosition() {
		// ifnull turns a missing note into an empty string, so a position without a note reads,
		// for example, load_start/.
		return query("select activity||'/'||ifnull(note,'') from position order by _id desc limit 1");
	}

	private String query(String sql, String... args) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private String weightOf(String activity) {
		// Joins each value to its position; the result is null when no weight was stored for that
		// activity.
		return query("select v.value from pos_value v join position p on p._id=v.pos_id where p.activity=? and v.name='weight'", activity);
	}

	@Test
	public void startUpAsksForDriverAndCarThenGpsThenShowsPortalInfoUntilDismissedForGood() {
		EMISTrackerActivity a = start();
		// With no driver, OK on the start-up message opens Preferences.
		assertMessage(R.string.main_no_driver);
		ok(latest());
		assertEquals(PreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		db.insertDriver("Jan", "Novak", "jan@firma.sk", null);
		db.insertCar("Octavia", "BA123AB");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		a = start();
		// With a driver and a car but GPS off, the start asks for GPS, and OK opens the location
		// settings.
		assertMessage(R.string.main_no_gps);
		ok(latest());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<EMISTrackerActivity> c = Robolectric.buildActivity(EMISTrackerActivity.class).setup();
		AndroidHost.idle();
		AlertDialog info = latest();
		assertEquals(c.get().getString(R.string.main_portal_title), shadowOf(info).getTitle().toString());
		ok(info);
		// Pausing and resuming the same instance shows no new portal dialog, because it appears
		// once per start of the screen.
		c.pause().resume().postResume();
		AndroidHost.idle();
		assertSame("once per start", info, latest());

		start();
		info = latest();
		((CheckBox) info.findViewById(R.id.ctrlDontShowPortalInfo)).setChecked(true);
		ok(info);
		start();
		assertSame(info, latest());
	}

	@Test
	public void breaksOfEachTypeThenFinishingTheTrackOffersTheFastExport() {
		EMISTrackerActivity a = ready();
		startPrivateTrack(a);
		assertButtons(a, true, true, true, true, true, true);
		int[] types = { R.id.ctrlBreak, R.id.ctrlLunch, R.id.ctrlFailure };
		for (int i = 0; i < types.length; i++) {
			click(a.btnBreak);
			AlertDialog dlg = latest();
			((RadioGroup) dlg.findViewById(R.id.ctrlBreakGroup)).check(types[i]);
			// Only the third type, failure, ticks ctrlBreakRecording; then the fix during the
			// break must add no distance, while the other two types must add distance.
			boolean pauseRecording = i == 2;
			((CheckBox) dlg.findViewById(R.id.ctrlBreakRecording)).setChecked(pauseRecording);
			ok(dlg);
			// The break type is stored as the note of break_start, taken by index from
			// DatabaseHelper.BREAK_TYPES.
			assertEquals("break_start/" + DatabaseHelper.BREAK_TYPES[i], lastPosition());
			// During a break only fuel, break and photo are enabled, and the break button's
			// description changes to finish.
			assertButtons(a, false, true, false, false, true, true);
			assertEquals(a.getString(R.string.btnFinishBreak), a.btnBreak.getContentDescription().toString());

			float dist = a.locLsnr.getDist();
			move();
			assertEquals("distance counted: " + i, !pauseRecording, a.locLsnr.getDist() > dist);

			click(a.btnBreak);
			assertEquals("break_stop/" + DatabaseHelper.BREAK_TYPES[i], lastPosition());
			assertButtons(a, true, true, true, true, true, true);
		}
		float dist = a.locLsnr.getDist();
		move();
		assertTrue("counted again after the break", a.locLsnr.getDist() > dist);

		click(a.btnTrack);
		// Finishing stores track_finish, sets the track's end_time and offers the fast export,
		// leaving only the track button enabled.
		assertEquals("track_finish/", lastPosition());
		assertNotNull(query("select end_time from track"));
		assertMessage(R.string.main_fast_export_question);
		assertButtons(a, true, false, false, false, false, false);
	}

	@Test
	public void aBreakGoesOnWhenTheScreenIsRecreated() {
		EMISTrackerActivity a = ready();
		startPrivateTrack(a);
		click(a.btnBreak);
		ok(latest());
		// The activity is rebuilt, and the running break, confirmed with the dialog's default type
		// at index 0, must be restored along with its buttons.
		controller.recreate();
		AndroidHost.idle();
		a = controller.get();
		assertEquals(a.getString(R.string.btnFinishBreak), a.btnBreak.getContentDescription().toString());
		assertButtons(a, false, true, false, false, true, true);
		click(a.btnBreak);
		assertEquals("break_stop/" + DatabaseHelper.BREAK_TYPES[0], lastPosition());
	}

	@Test
	public void fuellingRefusesABadNumberAndLoadUnloadAskTheAmountOnlyWhenSet() {
		// With LoadAmount off, finishing a load asks for no amount, while finishing an unload
		// still asks, as the checks below show.
		db.setParamVal(Params.PARAM_LOAD_AMOUNT, "false");
		EMISTrackerActivity a = ready();
		startPrivateTrack(a);

		click(a.btnFuel);
		AlertDialog dlg = latest();
		((EditText) dlg.findViewById(R.id.ctrlValue)).setText("12,5x");
		// The input 12,5x is refused with the wrong-number message.
		ok(dlg);
		assertMessage(R.string.errWrongNumber);
		click(a.btnFuel);
		dlg = latest();
		((EditText) dlg.findViewById(R.id.ctrlValue)).setText("42.5");
		ok(dlg);
		// The fuel amount is stored as the fuelling position's note.
		assertEquals("fuelling/42.5", lastPosition());

		click(a.btnLoad);
		assertEquals("load_start/", lastPosition());
		assertButtons(a, false, false, true, false, true, true);
		click(a.btnLoad);
		// The latest dialog is still the fuel dialog, so finishing the load opened none.
		assertSame("no amount asked", dlg, latest());
		assertEquals("load_finish/", lastPosition());
		assertNull(weightOf("load_finish"));

		click(a.btnUnload);
		assertEquals("unload_start/", lastPosition());
		assertButtons(a, false, false, false, true, true, true);
		click(a.btnUnload);
		dlg = latest();
		((EditText) dlg.findViewById(R.id.ctrlValue)).setText("12");
		ok(dlg);
		// The typed 12 is stored as the weight value of unload_finish and reads back as 12.0.
		assertEquals("12.0", weightOf("unload_finish"));
		assertButtons(a, true, true, true, true, true, true);
	}

	@Test
	public void menuListsRefusedWhileATrackRunsPortalLinkCopiesAndLongPressDescribes() {
		EMISTrackerActivity a = ready();
		int[] items = { R.id.menuTrackList, R.id.menuCustomerList, R.id.menuPreferences };
		Class<?>[] screens = { TrackListActivity.class, CustomerListActivity.class, PreferencesActivity.class };
		int[] refusals = { R.string.main_track_in_progress_tracklist, R.string.main_track_in_progress_customerlist,
			R.string.main_track_in_progress_settings };
		for (int i = 0; i < items.length; i++) {
			// With no track running, each menu item opens its screen.
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		startPrivateTrack(a);
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			AndroidHost.idle();
			// With a track running, each of those items shows its refusal and starts nothing.
			assertMessage(refusals[i]);
			assertNull(shadowOf(a).getNextStartedActivity());
		}

		shadowOf(a).clickMenuItem(R.id.menuPortalInfo);
		AndroidHost.idle();
		AlertDialog info = latest();
		// Opened from the menu, the portal dialog hides its don't-show box.
		assertEquals(View.GONE, info.findViewById(R.id.ctrlDontShowPortalInfo).getVisibility());
		info.findViewById(R.id.ctrlLink).performLongClick();
		AndroidHost.idle();
		AlertDialog menu = latest();
		assertEquals(a.getString(R.string.menuContextCopyUrl), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// The long-press menu's only checked item copies Params.PORTAL_URL to the clipboard.
		assertEquals(Params.PORTAL_URL, cm.getPrimaryClip().getItemAt(0).getText().toString());

		a.btnTrack.performLongClick();
		// A long press on a button shows its description as a toast; while a track runs, the track
		// button reads finish-track.
		assertEquals(a.getString(R.string.btnFinishTrack), ShadowToast.getTextOfLatestToast());
	}
}
