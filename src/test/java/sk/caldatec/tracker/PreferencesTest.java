/*
 * Drives the preferences list screen through its rows by position. Each step reads a row's value
 * text or check box, taps the row, or acts in the dialog or editor activity that the tap opens.
 * The main looper runs after every step, so dialogs and list refreshes are in place before the
 * next lookup. The screen starts editors for a result; the test builds each editor from the
 * captured intent and hands its result back by hand. Values are stored and checked straight in the
 * database, so every test checks both what the screen shows and what it saved.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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

/** Preferences: the rows, the check boxes, the interval, drivers, cars, log-ins and the sync offer on leaving. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * List positions of the rows; positions 0 and 4 are not touched by these tests.
	 */
	private static final int LOGIN = 1, DRIVER = 2, CAR = 3, INTERVAL = 5, TAKE_PHOTO = 6, SEND_POS = 7;

	private DatabaseHelper db;
	private PreferencesActivity p;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private void open() {
		p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int pos) {
		// A fresh row view is built from the adapter on each call, so it shows the adapter's state
		// now rather than an earlier view.
		return p.getListAdapter().getView(pos, null, p.getListView());
	}

	private String value(int pos) {
		return ((TextView) row(pos).findViewById(R.id.ctrlValue)).getText().toString();
	}

	/** Taps a row; returns the dialog it opens. */
	private AlertDialog tap(int pos) {
		// The row's position is passed as its id as well.
		p.getListView().performItemClick(row(pos), pos, pos);
		idle();
		// The latest dialog is whatever the tap opened; a tap on a check box row opens none, so
		// callers that tap such a row ignore the result.
		return latest();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	private static void ok(AlertDialog dlg) {
		click(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static void assertMessage(String msg) {
		// String.valueOf turns a missing message into "null", so the comparison fails instead of
		// throwing.
		assertEquals(msg, String.valueOf(shadowOf(latest()).getMessage()));
	}

	/** The item at pos in the manage dialog of a row, optionally picked. */
	private String item(int row, int pos, boolean pick) {
		// The manage dialog is opened anew on each call; when the item is picked, performItemClick
		// passes the adapter's own id so the screen can find the record.
		ListView items = (ListView) tap(row).findViewById(R.id.ctrlItems);
		View v = items.getAdapter().getView(pos, null, items);
		if (pick)
			items.performItemClick(v, pos, items.getAdapter().getItemId(pos));
		idle();
		return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
	}

	/** Opens the editor from a row's manage dialog (btnAdd or btnUpdate). */
	private Activity editor(int row, int button, Class<? extends Activity> type) {
		click(tap(row).findViewById(button));
		// The manage dialog starts the editor for a result; the captured intent must name the
		// expected editor, and it is then built with that same intent, extras included.
		Intent intent = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Activity e = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return e;
	}

	private static void fill(Activity e, int id, String text) {
		((EditText) e.findViewById(id)).setText(text);
	}

	private static void save(Activity e, String msg) {
		click(e.findViewById(R.id.btnUpdate));
		assertMessage(msg);
	}

	/** OK on the editor's "saved" message closes it; its result goes back to the preferences. */
	private void done(Activity e) {
		// The negative button of the editor's message is the one that finishes the editor.
		click(latest().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(e.isFinishing());
		// Robolectric does not carry a result between separately built activities, so the editor's
		// result code and data are handed to the preferences screen as if the editor had returned.
		shadowOf(p).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	/** Deletes the row's current record, confirmed. */
	private void delete(int row, int confirmMsg) {
		click(tap(row).findViewById(R.id.btnDelete));
		assertMessage(p.getString(confirmMsg));
		ok(latest());
		assertMessage(p.getString(R.string.record_delete_msg));
	}

	private static String required(Activity e, int... hints) {
		// The expected text is the required-fields message followed by one line per hint, in the
		// order given; two hints give three lines.
		String s = e.getString(R.string.required_fields_msg);
		for (int h : hints)
			s += "\n" + e.getString(h);
		return s;
	}

	@Test
	public void rowsShowStoredValuesAndACheckBoxAndTheIntervalAreSaved() {
		db.insertDriver("Jan", "Novak", "jan@firma.sk", "Firma");
		db.insertCar("Octavia", "BA123AB");
		db.setParamVal(Params.PARAM_POS_REC_INTERVAL, "30");
		db.setParamVal(Params.PARAM_TAKE_PHOTO, "false");
		open();
		assertEquals("Jan Novak (Firma)", value(DRIVER));
		assertEquals("BA123AB (Octavia)", value(CAR));
		assertEquals("30 seconds", value(INTERVAL));
		// Only take-photo was stored as false; send-position was never stored in this test, and
		// its box still shows checked.
		assertFalse(((CheckBox) row(TAKE_PHOTO).findViewById(R.id.ctrlSelector)).isChecked());
		assertTrue(((CheckBox) row(SEND_POS).findViewById(R.id.ctrlSelector)).isChecked());

		// The tap flips the stored value from "false" to "true", and the redrawn row shows it
		// ticked.
		tap(TAKE_PHOTO);
		assertEquals("true", db.getParamVal(Params.PARAM_TAKE_PHOTO));
		assertTrue(((CheckBox) row(TAKE_PHOTO).findViewById(R.id.ctrlSelector)).isChecked());

		AlertDialog intervals = tap(INTERVAL);
		// The stored 30 seconds is the sixth entry of the interval list (position 5); position 0
		// stores "1" and reads "1 second".
		assertEquals("the stored one chosen", 5, intervals.getListView().getCheckedItemPosition());
		shadowOf(intervals).clickOnItem(0);
		idle();
		assertEquals("1", db.getParamVal(Params.PARAM_POS_REC_INTERVAL));
		assertEquals("1 second", value(INTERVAL));
	}

	@Test
	public void driverAddedEditedChosenAndDeleted() {
		db.insertDriver("Eva", "Mala", "eva@firma.sk", null);
		open();
		Activity e = editor(DRIVER, R.id.btnAdd, PreferencesDriverActivity.class);
		// Saving the empty form is refused with every required field listed. Three e-mails are
		// then refused in turn: one with no dot in the domain, one with "!" in the name part, and
		// one already used by the stored driver. Only after that is a valid one inserted.
		save(e, required(e, R.string.hintName, R.string.hintSurname, R.string.hintEmail));
		fill(e, R.id.ctrlName, "Jan");
		fill(e, R.id.ctrlSurname, "Novak");
		fill(e, R.id.ctrlEmail, "jan@firma");
		save(e, e.getString(R.string.email_err_msg));
		fill(e, R.id.ctrlEmail, "jan!@firma.sk");
		save(e, e.getString(R.string.email_err_msg));
		fill(e, R.id.ctrlEmail, "eva@firma.sk");
		save(e, e.getString(R.string.email_used_err_msg));
		fill(e, R.id.ctrlEmail, "jan@firma.sk");
		save(e, e.getString(R.string.record_insert_msg));
		done(e);
		// The new driver becomes the row's value, shown without brackets because no company was
		// entered.
		assertEquals("Jan Novak", value(DRIVER));

		e = editor(DRIVER, R.id.btnUpdate, PreferencesDriverActivity.class);
		assertEquals("jan@firma.sk", ((EditText) e.findViewById(R.id.ctrlEmail)).getText().toString());
		fill(e, R.id.ctrlCompany, "Firma");
		// The update adds a company and moves the e-mail to a longer top-level domain, which the
		// editor accepts.
		fill(e, R.id.ctrlEmail, "j@firma.travel");
		save(e, e.getString(R.string.record_update_msg));
		done(e);
		assertEquals("Jan Novak (Firma)", value(DRIVER));

		// Position 0 of the manage list is the driver stored first, so picking it makes that
		// driver current. Deleting the current driver then leaves the row on the choose prompt,
		// with the new driver first in the list.
		item(DRIVER, 0, true);
		assertEquals("Eva Mala", value(DRIVER));
		delete(DRIVER, R.string.record_delete_confirm_msg);
		assertEquals(p.getString(R.string.preferences_choose_driver), value(DRIVER));
		assertEquals("Jan Novak (Firma)", item(DRIVER, 0, false));
	}

	@Test
	public void theCurrentDriverFarDownThePickListIsChecked() {
		long current = 0;
		// Each insert returns its id; the last one is kept as the driver expected to be current.
		for (int i = 0; i < 30; i++)
			current = db.insertDriver("Jan", String.format("Novak%02d", i), "jan" + i + "@firma.sk", null);
		open();
		ListView items = (ListView) tap(DRIVER).findViewById(R.id.ctrlItems);
		// With 30 drivers, the current one sits at position 29, the end of the list, and its item
		// must still come up checked.
		assertEquals(29, items.getCheckedItemPosition());
		assertEquals(current, items.getAdapter().getItemId(29));
	}

	@Test
	public void carAddedEditedChosenDeletedAndLeavingAfterAChangeAsksToSync() {
		db.insertCar("Fabia", "BA111AA");
		open();
		Activity e = editor(CAR, R.id.btnAdd, PreferencesCarActivity.class);
		// The same refusal rules as for drivers apply: the empty form lists the name and sign
		// hints, and a sign that is already stored is refused.
		save(e, required(e, R.string.hintName, R.string.hintSign));
		fill(e, R.id.ctrlName, "Octavia");
		fill(e, R.id.ctrlSign, "BA111AA");
		save(e, e.getString(R.string.sign_used_err_msg));
		fill(e, R.id.ctrlSign, "BA222BB");
		save(e, e.getString(R.string.record_insert_msg));
		done(e);
		assertEquals("BA222BB (Octavia)", value(CAR));

		e = editor(CAR, R.id.btnUpdate, PreferencesCarActivity.class);
		fill(e, R.id.ctrlName, "Superb");
		save(e, e.getString(R.string.record_update_msg));
		done(e);
		assertEquals("BA222BB (Superb)", value(CAR));

		// Picking position 0 makes the car stored first current again.
		item(CAR, 0, true);
		assertEquals("BA111AA (Fabia)", value(CAR));
		delete(CAR, R.string.record_delete_confirm_msg);
		assertEquals(p.getString(R.string.preferences_choose_car), value(CAR));

		// Leaving after changes asks about a sync; the negative button declines it, and the screen
		// finishes.
		p.onBackPressed();
		idle();
		assertMessage(p.getString(R.string.preferences_perform_sync));
		click(latest().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(p.isFinishing());
	}

	@Test
	public void logInChosenAndDeleted() throws Exception {
		WsService.start();
		WsService.reset();
		// Both accounts use the hash of the password that is typed into the log-in dialog later.
		String pwdHash = GlobalUtils.getSHAHashString("heslo");
		WsService.addAccount("eva@firma.sk", pwdHash);
		WsService.addAccount("jan@firma.sk", pwdHash);
		db.processLogin("jan@firma.sk", pwdHash, null, null, false);
		// The log-in processed last is the current one, as the row shows.
		db.processLogin("eva@firma.sk", pwdHash, null, null, false);
		open();
		assertEquals("eva@firma.sk", value(LOGIN));

		// Picking the other log-in opens the log-in dialog with its e-mail filled in and locked,
		// so only the password is typed.
		item(LOGIN, 1, true);
		AlertDialog login = latest();
		EditText email = (EditText) login.findViewById(R.id.ctrlEmail);
		assertEquals("jan@firma.sk", email.getText().toString());
		assertFalse(email.isEnabled());
		((EditText) login.findViewById(R.id.ctrlPwd)).setText("heslo");
		ok(login);
		String synced = p.getString(R.string.sync_completed);
		// The log-in starts a sync that completes off the main thread, so the test waits for its
		// completion message before asserting.
		AndroidHost.await(() -> synced.equals(String.valueOf(shadowOf(latest()).getMessage())));
		assertMessage(synced);
		ok(latest());
		assertEquals("jan@firma.sk", value(LOGIN));

		// Deleting the current log-in leaves the row empty and the other account alone in the
		// list.
		delete(LOGIN, R.string.login_delete_confirm_msg);
		assertEquals("", value(LOGIN));
		assertEquals("eva@firma.sk", item(LOGIN, 0, false));
	}
}
