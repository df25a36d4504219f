/*
 * Tests account registration and log-in from Preferences, from the track list's menu and from its
 * prompt. Each action goes through the screen's own widgets while WsService answers. Results are
 * read from the latest alert dialog's message and through the DatabaseHelper of the screen opened
 * last. open must run before any helper that uses act or db, and the service is reset before each
 * test, so account counts start at zero.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import wsservice.WsService;

/** Registration and log-in (Preferences, the track list's menu and prompt) against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
	private static final String EMAIL = "jan@firm.sk", PWD = "heslo1";
	private Activity act;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		WsService.start();
		WsService.reset();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert has been shown yet; String.valueOf turns a null message into
		// the text "null" instead of throwing.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits for the message box (or the sync's summary) with that text. */
	private void awaitMessage(int res) throws InterruptedException {
		String text = act.getString(res);
		AndroidHost.await(() -> text.equals(message()));
		// The message is asserted again after await, so a timeout reports the expected and the
		// actual text.
		assertEquals(text, message());
	}

	private <T extends Activity> T open(Class<T> cls) {
		T a = Robolectric.buildActivity(cls).setup().get();
		act = a;
		// Each opened screen gets a new helper on that activity's context.
		db = new DatabaseHelper(a);
		return a;
	}

	/** Types into the log-in dialog shown last and presses OK. */
	private static void logIn(String email, String pwd) {
		// Idling first makes the log-in dialog opened by the previous click the latest alert.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.ctrlEmail)).setText(email);
		((EditText) d.findViewById(R.id.ctrlPwd)).setText(pwd);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Preferences: the log-in row's drop-down, then its log-in button. */
	private void logInFromPreferences(String email, String pwd) {
		PreferencesActivity prefs = (PreferencesActivity) act;
		// Row 1 of the preferences list is the log-in row; its drop-down opens a dialog whose
		// btnUpdate leads to the log-in dialog.
		prefs.getListAdapter().getView(1, null, prefs.getListView()).findViewById(R.id.btnDropDown).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnUpdate).performClick();
		logIn(email, pwd);
	}

	/** A log-in that succeeded before (service id 101), as the app keeps it. */
	static void storedLogIn(String email, String pwd) {
		// The stored hash is what a later log-in is checked against when the service cannot be
		// reached, as the fallback test shows.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).processLogin(email, GlobalUtils.getSHAHashString(pwd), 101, null, true);
	}

	private void fill(int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private void register(String email, String pwdCheck) {
		fill(R.id.ctrlEmail, email);
		fill(R.id.ctrlName, "Jan");
		fill(R.id.ctrlSurname, "Novak");
		fill(R.id.ctrlPwd, PWD);
		fill(R.id.ctrlPwdCheck, pwdCheck);
		act.findViewById(R.id.btnRegister).performClick();
	}

	@Test
	public void registersANewAccountOnceOnly() throws Exception {
		open(RegisterActivity.class);
		register(EMAIL, PWD);
		// A successful registration also logs the new account in on the phone, and the service
		// keeps the surname that was sent.
		awaitMessage(R.string.register_success_msg);
		assertEquals("Novak", WsService.account(EMAIL).lastName);
		assertEquals(EMAIL, db.getCurrLoginEmail());

		open(RegisterActivity.class);
		register(EMAIL, PWD);
		// Registering the same address again gets the already-registered message and adds no
		// second account.
		awaitMessage(R.string.register_already_registered_msg);
		assertEquals(1, WsService.accounts().size());

		// a one-letter name and a long top-level domain are an address too
		open(RegisterActivity.class);
		register("j@firm.travel", PWD);
		awaitMessage(R.string.register_success_msg);
	}

	@Test
	public void registrationChecksTheFormFirst() throws Exception {
		open(RegisterActivity.class);
		act.findViewById(R.id.btnRegister).performClick();
		// For an empty form the message is the required-fields text and then each field's hint in
		// form order, each followed by a newline.
		String required = act.getString(R.string.required_fields_msg) + "\n";
		for (int hint : new int[] {R.string.hintEmail, R.string.hintName, R.string.hintSurname, R.string.hintPwd, R.string.hintPwdCheck})
			required += act.getString(hint) + "\n";
		assertEquals(required, message());
		// An address whose domain has no dot and one with '!' in the local part are refused before
		// anything is sent.
		register("jan@firm", PWD);
		assertEquals(act.getString(R.string.email_err_msg), message());
		register("jan!@firm.sk", PWD);
		assertEquals(act.getString(R.string.email_err_msg), message());
		register(EMAIL, PWD + "x");
		assertEquals(act.getString(R.string.pwdmatch_err_msg), message());
		// Idling after the refusals shows that none of them reached the service.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, WsService.accounts().size());
	}

	@Test
	public void preferencesLogInRefusesAWrongPasswordAndAnOldVersionThenSyncs() throws Exception {
		// The service account's maxCars of 4 must reach the MaxCars parameter through the sync
		// that follows a good log-in.
		WsService.addAccount(EMAIL, GlobalUtils.getSHAHashString(PWD)).maxCars = 4;
		open(PreferencesActivity.class);
		logInFromPreferences(EMAIL, "wrong");
		awaitMessage(R.string.testauth_wrong_credentials);
		// A minimum version above any app version makes the service refuse this client, and no
		// log-in is stored.
		WsService.setMinVersion(Integer.MAX_VALUE);
		logInFromPreferences(EMAIL, PWD);
		awaitMessage(R.string.testauth_wrong_version);
		assertNull(db.getCurrLoginEmail());

		WsService.setMinVersion(0);
		logInFromPreferences(EMAIL, PWD);
		awaitMessage(R.string.sync_completed);
		assertEquals(EMAIL, db.getCurrLoginEmail());
		assertEquals("4", db.getParamVal("sk.caldatec.tracker.MaxCars"));
	}

	@Test
	public void preferencesLogInFallsBackToThePhoneWhenTheServiceFails() throws Exception {
		String hash = GlobalUtils.getSHAHashString(PWD);
		storedLogIn(EMAIL, PWD);
		// With the service stopped, a wrong password gives the error message and the right one is
		// accepted on the phone against the stored hash; finally restarts the service so it runs
		// again afterwards.
		WsService.stop();
		try {
			open(PreferencesActivity.class);
			logInFromPreferences(EMAIL, "wrong");
			awaitMessage(R.string.testauth_error);
			logInFromPreferences(EMAIL, PWD);
			awaitMessage(R.string.testauth_done_client);
			assertEquals(hash, db.getCurrLoginPwdHash());
		} finally {
			WsService.start();
		}
	}

	@Test
	public void trackListMenuLogInSwitchesAccount() throws Exception {
		WsService.addAccount("eva@firm.example", GlobalUtils.getSHAHashString("x"));
		WsService.addAccount(EMAIL, GlobalUtils.getSHAHashString(PWD));
		// The first account's stored log-in must be replaced by the second account after a log-in
		// from the menu.
		storedLogIn("eva@firm.example", "x");
		open(TrackListActivity.class);
		shadowOf(act).clickMenuItem(R.id.menuLogin);
		logIn(EMAIL, PWD);
		awaitMessage(R.string.testauth_done);
		assertEquals(EMAIL, db.getCurrLoginEmail());
	}

	@Test
	public void trackListPromptsForALogInWhenNoneIsStored() throws Exception {
		WsService.addAccount(EMAIL, GlobalUtils.getSHAHashString(PWD));
		open(TrackListActivity.class);
		// Opening the list with no stored log-in shows the no-login prompt; OK leads to the log-in
		// dialog, and a good log-in ends in the sync summary.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.tracklist_no_login), String.valueOf(shadowOf(prompt).getMessage()));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		logIn(EMAIL, PWD);
		awaitMessage(R.string.sync_completed);
		assertEquals(EMAIL, db.getCurrLoginEmail());
	}
}
