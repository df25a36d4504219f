/*
 * Robolectric tests of the customer screens: adding, editing and deleting through
 * CustomerListActivity and CustomerActivity, the editor's validation, choosing a customer for a
 * company track from EMISTrackerActivity, and pulling customers from WsService through the sync
 * menu item. Each test starts with AndroidHost.install and checks stored rows through its own
 * DatabaseHelper on the same application; latest, message and column read the newest dialog and
 * the list rows.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import wsservice.WsService;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
	/**
	 * Seeds records and reads back what the activities stored in the same application database.
	 */
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private static AlertDialog latest() {
		// Casts the latest dialog, so a dialog of any other kind would throw ClassCastException
		// here.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message() {
		return shadowOf(latest()).getMessage().toString();
	}

	/** The text of view id in each row of the list, joined by commas. */
	static String column(ListActivity list, int id) {
		String s = "";
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			s += (i > 0 ? "," : "") + ((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(id)).getText();
		return s;
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Opens the editor the list started, sets the company, saves, answers OK and hands the result back. */
	private static CustomerActivity edit(CustomerListActivity list, String company, int savedMsg) {
		// The last intent the list started for a result: without CustomerId after the New item,
		// with the row's id after a row click.
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		CustomerActivity ed = Robolectric.buildActivity(CustomerActivity.class, started).setup().get();
		set(ed, R.id.ctrlCompany, company);
		ed.findViewById(R.id.btnUpdate).performClick();
		assertEquals(ed.getString(savedMsg), message());
		// The negative button closes the saved box, after which the editor must be finishing.
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ed.isFinishing());
		// Hands the editor's result back as the system would, so RESULT_OK makes the list requery.
		shadowOf(list).receiveResult(started, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
		return ed;
	}

	@Test
	public void customerAddedEditedAndDeletedThroughListAndEditor() {
		CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
		// With no rows, the delete item shows the no-records box instead of a confirmation.
		shadowOf(list).clickMenuItem(R.id.menuDeleteSelected);
		assertEquals(list.getString(R.string.no_records_msg), message());

		shadowOf(list).clickMenuItem(R.id.menuNew);
		edit(list, "Acme", R.string.record_insert_msg);
		shadowOf(list).clickMenuItem(R.id.menuNew);
		edit(list, "Beta", R.string.record_insert_msg);
		assertEquals("Acme,Beta", column(list, R.id.ctrlCompany));

		// Runs pending work before the click; position 1 is "Beta", the second row in the order
		// column just showed.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list.getListView()).performItemClick(1);
		CustomerActivity ed = edit(list, "Beta Ltd", R.string.record_update_msg);
		assertEquals("Acme,Beta Ltd", column(list, R.id.ctrlCompany));
		// the editor opened on that customer
		Cursor c = db.getCustomer(ed.getIntent().getLongExtra("sk.caldatec.tracker.CustomerId", -1));
		assertTrue(c.moveToFirst());
		assertEquals("Beta Ltd", c.getString(c.getColumnIndex("company")));
		c.close();

		// Nothing is checked yet, so select-all checks both rows and the delete that follows asks
		// for confirmation.
		shadowOf(list).clickMenuItem(R.id.menuSelectAll);
		shadowOf(list).clickMenuItem(R.id.menuDeleteSelected);
		assertEquals(list.getString(R.string.delete_records_msg), message());
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(0, db.getCustomers().getCount());
	}

	@Test
	public void editorRefusesMissingCompanyAndWrongNumbers() {
		CustomerActivity ed = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		set(ed, R.id.ctrlZip, "81101");
		ed.findViewById(R.id.btnUpdate).performClick();
		assertEquals(ed.getString(R.string.required_fields_msg) + "\n" + ed.getString(R.string.hintCompany), message());

		set(ed, R.id.ctrlCompany, "Acme");
		set(ed, R.id.ctrlZip, "811 01");
		set(ed, R.id.ctrlIco, "1.5");
		// "811 01" and "1.5" both fail Integer parsing, so both lines appear, zip first, and
		// nothing is stored.
		ed.findViewById(R.id.btnUpdate).performClick();
		String suffix = ed.getString(R.string.wrong_number_suffix);
		assertEquals(ed.getString(R.string.hintZip) + suffix + "\n" + ed.getString(R.string.hintIco) + suffix, message());
		assertFalse(ed.isFinishing());
		assertEquals(0, db.getCustomers().getCount());
	}

	@Test
	public void companyTrackWithTheCustomerShowsInTrackList() {
		db.insertDriver("Jan", "Novak", "jan@example.com", null);
		db.insertCar("Skoda", "BA-123AB");
		long acme = db.insertCustomer("Acme", null, null, null, null, null, null, null, null, null, null);
		db.setParamVal(Params.PARAM_TAKE_PHOTO, "false");

		EMISTrackerActivity main = Robolectric.buildActivity(EMISTrackerActivity.class).setup().get();
		AndroidHost.idle();
		main.findViewById(R.id.btnTrack).performClick();
		// Item 0 is the choice that the track list later shows as choiceCompanyTrack.
		shadowOf(latest()).clickOnItem(0);
		AndroidHost.idle();
		AlertDialog customers = latest();
		int pos = 0;
		// Searches by item id, since the customer dialog may list other entries before Acme.
		while (customers.getListView().getItemIdAtPosition(pos) != acme)
			pos++;
		shadowOf(customers).clickOnItem(pos);
		AndroidHost.idle();

		TrackListActivity tracks = Robolectric.buildActivity(TrackListActivity.class).setup().get();
		assertEquals("Acme", column(tracks, R.id.ctrlCustomer));
		assertEquals(tracks.getString(R.string.choiceCompanyTrack), column(tracks, R.id.ctrlTrackType));
		Spinner filter = (Spinner) tracks.findViewById(R.id.ctrlCustomer);
		pos = 0;
		while (filter.getItemIdAtPosition(pos) != acme)
			pos++;
		// Column 1 of the spinner's cursor row holds the shown customer name.
		assertEquals("Acme", ((Cursor) filter.getItemAtPosition(pos)).getString(1));
	}

	@Test
	public void syncBringsTheServiceCustomersIntoTheList() throws Exception {
		WsService.start();
		// The service is shared across tests, so reset drops accounts and records that earlier
		// tests stored.
		WsService.reset();
		// The account holds the SHA hash, the same form the log-in dialog sends.
		WsService.addAccount("ann@example.com", GlobalUtils.getSHAHashString("secret"));
		WsService.putRecord("ann@example.com", WsService.CUSTOMER, null, "company", "Portal Co");

		final CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menuSync);
		// There is no stored log-in, so sync asks for one first.
		assertEquals(list.getString(R.string.tracklist_no_login), message());
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog login = latest();
		((EditText) login.findViewById(R.id.ctrlEmail)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.ctrlPwd)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// TestAuthTask works in the background, so await keeps idling until the synced company
		// shows in the list.
		AndroidHost.await(() -> "Portal Co".equals(column(list, R.id.ctrlCompany)));
		assertEquals("Portal Co", column(list, R.id.ctrlCompany));
	}
}
