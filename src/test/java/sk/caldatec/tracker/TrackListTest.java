/*
 * Robolectric tests of TrackListActivity that seed DatabaseHelper with logins, drivers, cars,
 * customers and tracks, build the activity, and then drive its filter spinners, menu items, row
 * clicks and dialogs. What the list shows is read as the adapter's item ids, so each track is
 * identified by the id startTrack returned for it. Dialog checks always read the most recently
 * shown dialog. After each UI action the main looper is idled or awaited, so the activity's
 * reloads have run before anything is asserted.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import wsservice.WsService;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
	private DatabaseHelper db;
	/**
	 * Start time for the tracks. track() adds a minute before each use, so the first track starts
	 * at 1060000 and the next at 1120000, which gives a fixed newest-first order.
	 */
	private long time = 1000000L;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	/**
	 * Casts the dialog shown last, so callers must read it right after the action that opened it.
	 */
	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message() {
		return shadowOf(latest()).getMessage().toString();
	}

	/** A track of the current driver and car, each one later than the one before. */
	private long track(int type, long customerId, String photo) {
		// The time grows before the call, so each returned id belongs to a strictly later track
		// than the one before.
		return db.startTrack(null, photo, time += 60000, type, customerId);
	}

	/** The ids of the listed tracks, newest first, once the list shows them. */
	private static List<Long> ids(TrackListActivity list, Long... expected) throws Exception {
		// Waits until the shown ids equal the expected ones, then reads them again, so the
		// caller's assertEquals checks the rows actually shown once the wait has ended.
		AndroidHost.await(() -> rows(list).equals(Arrays.asList(expected)));
		return rows(list);
	}

	/**
	 * Walks the adapter from position 0, so the ids come in display order.
	 */
	private static List<Long> rows(TrackListActivity list) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			ids.add(list.getListAdapter().getItemId(i));
		return ids;
	}

	/** Chooses the row with that id in a filter spinner (-1: the "all" row). */
	private static void filter(TrackListActivity list, int spinnerId, long id) {
		Spinner s = (Spinner) list.findViewById(spinnerId);
		int pos = 0;
		// Scans the spinner positions for the row whose item id matches; that id must be present
		// in the spinner.
		while (s.getItemIdAtPosition(pos) != id)
			pos++;
		// Passing false skips the animation. The idle lets the selection listener run and the list
		// reload before the next step.
		s.setSelection(pos, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickRow(TrackListActivity list, long id) {
		ListView lv = list.getListView();
		int pos = 0;
		while (lv.getItemIdAtPosition(pos) != id)
			pos++;
		// Goes through the list's item-click handling, which in the tests below selects the row
		// for deletion.
		shadowOf(lv).performItemClick(pos);
	}

	private static void deleteSelected(TrackListActivity list) {
		shadowOf(list).clickMenuItem(R.id.menuDeleteSelected);
		// The confirmation text is checked first, so a wrong dialog fails here instead of being
		// confirmed.
		assertEquals(list.getString(R.string.delete_records_msg), message());
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the deletion and the reload finish before ids() reads the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void filtersShowTheCurrentLoginsTracksByTypeCustomerDriverAndCar() throws Exception {
		db.processLogin("other@example.com", "hash", null, null, false);
		db.insertDriver("Olga", "Other", "olga@example.com", null);
		db.insertCar("Van", "OT-1");
		track(DatabaseHelper.TRACK_TYPE_COMPANY, -1, null);
		db.processLogin("me@example.com", "hash", null, null, false);
		db.insertDriver("Jan", "Novak", "jan@example.com", null);
		db.insertCar("Skoda", "BA-1");
		long acme = db.insertCustomer("Acme", null, null, null, null, null, null, null, null, null, null);
		// Each track takes the driver and car that are current when it starts, as the filters
		// below bear out: t1 has Jan and Skoda, t2 has Eva and Skoda, t3 has Eva and Fiat.
		long t1 = track(DatabaseHelper.TRACK_TYPE_COMPANY, acme, null);
		long eva = db.insertDriver("Eva", "Kral", "eva@example.com", null);
		long t2 = track(DatabaseHelper.TRACK_TYPE_PRIVATE, -1, null);
		long fiat = db.insertCar("Fiat", "BA-2");
		long t3 = track(DatabaseHelper.TRACK_TYPE_COMPANY, -1, null);

		TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
		assertEquals(Arrays.asList(t3, t2, t1), ids(list, t3, t2, t1));
		filter(list, R.id.ctrlTrackType, 1);	// the company tracks
		assertEquals(Arrays.asList(t3, t1), ids(list, t3, t1));
		filter(list, R.id.ctrlCustomer, acme);
		assertEquals(Arrays.asList(t1), ids(list, t1));
		// Type row 0 brings the private t2 back, and customer -1 drops the Acme filter, so only
		// the driver filter narrows the list: Eva drove t2 and t3.
		filter(list, R.id.ctrlTrackType, 0);
		filter(list, R.id.ctrlCustomer, -1);
		filter(list, R.id.ctrlDriver, eva);
		assertEquals(Arrays.asList(t3, t2), ids(list, t3, t2));
		filter(list, R.id.ctrlCar, fiat);
		assertEquals(Arrays.asList(t3), ids(list, t3));
	}

	@Test
	public void selectAllAndDeleteSelectedRemoveTracksAndPhotos() throws Exception {
		db.processLogin("me@example.com", "hash", null, null, false);
		db.insertDriver("Jan", "Novak", "jan@example.com", null);
		db.insertCar("Skoda", "BA-1");
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File p1 = new File(dir, "p1.jpg"), p2 = new File(dir, "p2.jpg");
		assertTrue(p1.createNewFile() && p2.createNewFile());
		long t1 = track(DatabaseHelper.TRACK_TYPE_PRIVATE, -1, p1.getPath());
		long t2 = track(DatabaseHelper.TRACK_TYPE_PRIVATE, -1, p2.getPath());
		long t3 = track(DatabaseHelper.TRACK_TYPE_PRIVATE, -1, null);

		TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
		ids(list, t3, t2, t1);
		// select all twice clears the selection again
		shadowOf(list).clickMenuItem(R.id.menuSelectAll);
		shadowOf(list).clickMenuItem(R.id.menuSelectAll);
		// With nothing selected, Delete selected shows no_records_msg instead of the confirmation.
		shadowOf(list).clickMenuItem(R.id.menuDeleteSelected);
		assertEquals(list.getString(R.string.no_records_msg), message());

		clickRow(list, t2);
		deleteSelected(list);
		assertEquals(Arrays.asList(t3, t1), ids(list, t3, t1));
		// Only the deleted track's photo file goes; p1 belongs to t1, which stays.
		assertFalse(p2.exists());
		assertTrue(p1.exists());

		shadowOf(list).clickMenuItem(R.id.menuSelectAll);
		// Select all now covers t3 and t1. t3 has no photo path, so deletion must cope with null
		// while it removes p1.
		deleteSelected(list);
		assertEquals(Arrays.asList(), ids(list));
		assertFalse(p1.exists());
	}

	@Test
	public void withoutALoginTheListAsksForOneAndStoresIt() throws Exception {
		// start then reset leaves Ann as the only account. Her password is stored as the SHA hash
		// of "secret", which the login dialog's typed password must hash to.
		WsService.start();
		WsService.reset();
		WsService.addAccount("ann@example.com", GlobalUtils.getSHAHashString("secret"));

		TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
		// With no current login, the list opens tracklist_no_login, whose positive button leads to
		// the login dialog.
		assertEquals(list.getString(R.string.tracklist_no_login), message());
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog login = latest();
		((EditText) login.findViewById(R.id.ctrlEmail)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.ctrlPwd)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the first log-in syncs too; its summary ends the chain
		AndroidHost.await(() -> list.getString(R.string.sync_completed).equals(message()));
		// The typed email becomes the current login.
		assertEquals("ann@example.com", db.getCurrLoginEmail());

		shadowOf(list).clickMenuItem(R.id.menuLogin);
		// The reopened login dialog is prefilled with the stored email.
		assertEquals("ann@example.com", ((EditText) latest().findViewById(R.id.ctrlEmail)).getText().toString());
	}
}
