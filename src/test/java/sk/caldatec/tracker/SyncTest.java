/*
 * Tests the sync of cars, drivers and customers between the device database and the test web
 * service, started from the preferences menu. AsyncTasks are routed to a paused executor, so
 * background work runs only when settle or the test runs it. That lets a test change the service
 * between two tasks of one sync. Tests drive the dialogs in order through click and pick, which
 * settle before and after they act. They then compare local rows, listed as strings, with the
 * records the service holds. Log-ins are stored straight in the database, except in the test about
 * being asked for one.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.ksoap2.serialization.SoapObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sk.caldatec.utils.CarsSync;
import sk.caldatec.utils.CustomersSync;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.DriversSync;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import sk.caldatec.wsutils.WSHttpClient;
import wsservice.WsService;

/** Sync of cars, drivers and customers from Preferences' menu (TestAuthTask, SyncTask, CarSyncRestriction). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final String EMAIL = "fleet@firm.example", PWD = "secret";
	/**
	 * Holds the AsyncTask background work queued by the screens until settle or a test runs it.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private DatabaseHelper db;
	private PreferencesActivity prefs;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		WsService.start();
		WsService.reset();
		// Set before any screen opens, so every task of the test is queued on background.
		ShadowPausedAsyncTask.overrideExecutor(background);
		WsService.addAccount(EMAIL, GlobalUtils.getSHAHashString(PWD));
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@Test
	public void menuSyncAfterTheLogInItAsksForSendsTheLocalRecordsAndBringsTheServices() {
		// made on the phone before any log-in, so without uids
		db.insertCar("Octavia", "BA-111AA");
		db.insertDriver("Jan", "Novak", "jan@firm.example", null);
		db.insertCustomer("Acme", null, null, null, null, null, null, null, "0905", null, null);
		String srvCar = WsService.putRecord(EMAIL, WsService.CAR, null, "sign", "KE-222BB", "name", "Transit");
		String srvAcme = WsService.putRecord(EMAIL, WsService.CUSTOMER, null, "company", "Acme", "city", "Kosice");

		openPreferences();
		shadowOf(prefs).clickMenuItem(R.id.menuSync);
		// With no log-in stored, the sync first asks for one, and OK opens the log-in dialog.
		assertEquals(prefs.getString(R.string.tracklist_no_login), message());
		click(AlertDialog.BUTTON_POSITIVE);
		((EditText) latest().findViewById(R.id.ctrlEmail)).setText(EMAIL);
		((EditText) latest().findViewById(R.id.ctrlPwd)).setText(PWD);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(prefs.getString(R.string.sync_completed), message());

		assertEquals("Octavia", WsService.record(EMAIL, WsService.CAR, "BA-111AA").get("name"));
		assertEquals("Novak", WsService.record(EMAIL, WsService.DRIVER, "jan@firm.example").get("lastName"));
		assertEquals(1, WsService.records(EMAIL, WsService.CUSTOMER).size());
		// Both the car made here and the one from the service end with sync set to 1, and the
		// service's car keeps the service's uid.
		assertEquals("[BA-111AA 1, KE-222BB 1]", rows("select sign||' '||sync from car order by sign"));
		assertEquals("[" + srvCar + "]", rows("select uid from car where sign='KE-222BB'"));
		assertEquals("[jan@firm.example 1]", rows("select email||' '||sync from driver"));
		// the phone's Acme took the service's uid (GetCustomerUids) and its newer data
		assertEquals("[" + srvAcme + " Kosice 1]", rows("select uid||' '||city||' '||sync from customer"));
		assertNotNull(Params.getLastSync(db));
		// the car pick list shows the synced icon on both
		click(AlertDialog.BUTTON_POSITIVE);
		ListView list = prefs.getListView();
		// Row 3 is the car row.
		list.getAdapter().getView(3, null, list).findViewById(R.id.btnDropDown).performClick();
		ListView cars = (ListView) latest().findViewById(R.id.ctrlItems);
		for (int i = 0; i < 2; i++)
			assertEquals(View.VISIBLE, cars.getAdapter().getView(i, null, cars).findViewById(R.id.ctrlIcon).getVisibility());
	}

	/** The sync's code reads Robolectric's clock, which stands still: every row is handled in the same millisecond. */
	@Test
	@Config(instrumentedPackages = "sk.caldatec.wsutils")
	public void newRecordsOfOneSyncGetUidsOfTheirOwnAndAllReachTheService() {
		// Three cars are allowed, so the limit holds back none of the three local cars.
		WsService.account(EMAIL).maxCars = 3;
		// made on the phone before the log-in, so without uids
		for (int i = 1; i <= 3; i++) {
			db.insertCar("Car " + i, "BA-" + i);
			db.insertDriver("Jan", "Novak", "jan" + i + "@firm.example", null);
			db.insertCustomer("Firm " + i, null, null, null, null, null, null, null, null, null, null);
		}
		login();
		menuSync();
		assertEquals(prefs.getString(R.string.sync_completed), message());
		String[] tables = {null, "car", "driver", "customer"};
		// The loop needs CAR, DRIVER and CUSTOMER to be 1, 2 and 3, matching the slots of tables
		// that name their local tables.
		for (int kind = WsService.CAR; kind <= WsService.CUSTOMER; kind++) {
			// Three distinct uids among three rows means no two new records of the same sync
			// shared a uid, even though the clock stands still.
			assertEquals(tables[kind], "[3 3]", rows("select count(distinct uid) || ' ' || count(*) from " + tables[kind]));
			assertEquals(tables[kind], 3, WsService.records(EMAIL, kind).size());
		}
	}

	@Test
	public void recordsDeletedOrChangedOnTheServiceAreDeletedOrUpdatedHere() {
		login();
		String acme = WsService.putRecord(EMAIL, WsService.CUSTOMER, null, "company", "Acme");
		String van = WsService.putRecord(EMAIL, WsService.CAR, null, "sign", "KE-9", "name", "Transit");
		menuSync();
		// The first sync brings the service's customer down.
		assertEquals("[Acme]", rows("select company from customer"));

		WsService.deleteRecord(EMAIL, WsService.CUSTOMER, acme);
		WsService.putRecord(EMAIL, WsService.CAR, van, "name", "Crafter");
		// OK closes the first sync's message before the second sync runs from the same screen.
		click(AlertDialog.BUTTON_POSITIVE);
		menuSync();
		assertEquals(prefs.getString(R.string.sync_completed), message());
		assertEquals("[]", rows("select company from customer"));
		assertEquals("[Crafter]", rows("select name from car"));
	}

	@Test
	public void aCarDeletedOnTheServiceStaysWhileATrackSelectedForExportUsesIt() {
		login();
		// BA-1 gets a track and BA-2 has none; after the first sync, both are deleted on the
		// service.
		carsWithTracks("BA-1");
		db.insertCar("Car BA-2", "BA-2");
		menuSync();
		for (String sign : new String[] {"BA-1", "BA-2"})
			WsService.deleteRecord(EMAIL, WsService.CAR, WsService.record(EMAIL, WsService.CAR, sign).uid);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
		// populateItems draws the list rows, so the first one can be clicked and selected for
		// export.
		shadowOf(list.getListView()).populateItems();
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list).clickMenuItem(R.id.menuExportSelected);
		settle();
		// The export's work runs in settle; only the car still used by the selected track stays
		// here.
		assertEquals("[BA-1]", rows("select sign from car"));
		// and sent again, the service holds it again
		assertNotNull(WsService.record(EMAIL, WsService.CAR, "BA-1"));
	}

	@Test
	public void aFailedCallShowsItsMessageAndLeavesTheLocalDataAsItWas() {
		login();
		WsService.account(EMAIL).maxCars = 3;
		WsService.putRecord(EMAIL, WsService.CAR, null, "sign", "KE-9", "name", "Transit");
		carsWithTracks("BA-1", "BA-2");

		openPreferences();
		shadowOf(prefs).clickMenuItem(R.id.menuSync);
		background.runNext();	// the log-in: 3 cars allowed
		WsService.account(EMAIL).maxCars = 2;	// meanwhile the portal lowers the limit: SendCars refuses
		settle();
		// The error text carries the exception's class in front of the message.
		assertEquals("class java.lang.Exception: " + prefs.getString(R.string.sync_err_cars), message());
		// The local cars stay unsynced, and no last sync time is stored.
		assertEquals("[BA-1 0, BA-2 0]", rows("select sign||' '||sync from car order by sign"));
		assertNull(Params.getLastSync(db));
	}

	@Test
	public void withTwoFreeSlotsAtMostTwoCarsCanBePicked() {
		login();
		// Three allowed minus the service's one car leaves two free slots for three local cars.
		WsService.account(EMAIL).maxCars = 3;
		WsService.putRecord(EMAIL, WsService.CAR, null, "sign", "KE-9", "name", "Transit");
		carsWithTracks("BA-1", "BA-2", "BA-3");
		menuSync();
		// The test says no to the purchase offer, then yes to choosing the cars for the free
		// slots.
		click(AlertDialog.BUTTON_NEGATIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog choice = latest();
		ListView list = choice.getListView();
		for (int i = 0; i < 3; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			settle();
			// OK stays disabled until something is picked and is enabled after the first click;
			// the third click is refused with a message.
			assertEquals(i > 0, choice.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		}
		// The refusal names the two free slots, and the list keeps two items checked.
		assertEquals(String.format(prefs.getString(R.string.sync_free_ver_car_for_sync), 2), message());
		assertEquals(2, list.getCheckedItemCount());
		// The negative button closes the refusal; OK in the choice dialog and the next positive
		// button then lead to mapping the left-over car.
		click(AlertDialog.BUTTON_NEGATIVE);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		// The car that got no slot is mapped onto the service's car.
		pick("KE-9");	// BA-3
		assertEquals(prefs.getString(R.string.sync_completed), message());
		// The tracks of the first two cars keep their cars, and the third car's track now points
		// at KE-9.
		assertEquals("[BA-1, BA-2, KE-9]", rows("select c.sign from track t join car c on c._id=t.car_id order by c.sign"));
	}

	@Test
	public void pastTheCarLimitNoKeepsThePickedCarAndMapsTheOthersOntoTheServicesCar() {
		login();
		// The account keeps its limit of two, and with KE-9 already on the service, one slot is
		// left.
		WsService.putRecord(EMAIL, WsService.CAR, null, "sign", "KE-9", "name", "Transit");
		carsWithTracks("BA-1", "BA-2", "BA-3");

		menuSync();
		assertEquals(String.format(prefs.getString(R.string.max_cars_sync_reached_err_msg), 2, 2), message());
		click(AlertDialog.BUTTON_NEGATIVE);	// no purchase
		click(AlertDialog.BUTTON_POSITIVE);	// choose the cars for the free slot
		pick("BA-1");
		click(AlertDialog.BUTTON_POSITIVE);	// then map the others
		assertFalse("OK waits for a pick", latest().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// The two remaining cars, BA-2 and BA-3, are each mapped onto KE-9.
		pick("KE-9");
		pick("KE-9");
		assertEquals(prefs.getString(R.string.sync_completed), message());

		// Mapped cars are removed here and their tracks move to KE-9; the current car, BA-3,
		// becomes KE-9's row, and the service ends with two cars.
		assertEquals("[BA-1, KE-9]", rows("select sign from car order by sign"));
		assertEquals("[BA-1, KE-9, KE-9]", rows("select c.sign from track t join car c on c._id=t.car_id order by c.sign"));
		assertEquals(rows("select _id from car where sign='KE-9'"), "[" + Params.getCarId(db) + "]");
		assertEquals(2, WsService.records(EMAIL, WsService.CAR).size());
	}

	@Test
	public void mappedOntoServiceCarsAlreadyStoredHereTracksPointAtTheirLocalRows() {
		login();
		WsService.putRecord(EMAIL, WsService.CAR, null, "sign", "KE-9", "name", "Transit");
		carsWithTracks("BA-1");
		menuSync();
		click(AlertDialog.BUTTON_POSITIVE);	// synced: both cars here and on the service
		carsWithTracks("BA-2", "BA-3");

		menuSync();
		click(AlertDialog.BUTTON_NEGATIVE);	// no purchase
		click(AlertDialog.BUTTON_POSITIVE);	// no free slot: map every car of the phone
		// The first pick maps BA-2 onto KE-9 and the second maps the current car BA-3 onto BA-1.
		// No new car rows are made, and the tracks point at rows already here.
		pick("KE-9");
		pick("BA-1");
		assertEquals(prefs.getString(R.string.sync_completed), message());

		assertEquals("[BA-1, KE-9]", rows("select sign from car order by sign"));
		assertEquals("[BA-1, BA-1, KE-9]", rows("select c.sign from track t join car c on c._id=t.car_id order by c.sign"));
		assertEquals(rows("select _id from car where sign='BA-1'"), "[" + Params.getCarId(db) + "]");
	}

	/** A service record without a last change is not newer than the dated one here, which stays. */
	@Test
	public void serviceRecordsWithoutALastUpdateLeaveTheDatedOnesHere() throws Exception {
		login();
		db.insertCar("Octavia", "BA-1");
		db.insertDriver("Jan", "Novak", "jan@firm.example", null);
		db.insertCustomer("Acme", null, null, null, "Bratislava", null, null, null, null, null, null);
		// The sync classes are built straight from SOAP objects shaped like the service's replies,
		// bypassing the menu. Each object carries the local row's uid and different data, but no
		// last-update field.
		long loginId = Long.parseLong(db.getParamVal(Params.PARAM_CURR_LOGIN_ID));
		String ns = WSHttpClient.namespace;
		SQLiteDatabase sql = db.getWritableDatabase();
		new CarsSync(loginId, new SoapObject(ns, "cars").addProperty("Car", new SoapObject(ns, "Car")
			.addProperty("uid", uid("car")).addProperty("sign", "BA-1").addProperty("name", "Fabia"))).syncCars(sql, db);
		new DriversSync(loginId, new SoapObject(ns, "drivers").addProperty("Driver", new SoapObject(ns, "Driver")
			.addProperty("uid", uid("driver")).addProperty("email", "jan@firm.example").addProperty("firstName", "Jan")
			.addProperty("lastName", "Kral"))).syncDrivers(sql, db);
		new CustomersSync(loginId, new SoapObject(ns, "customers").addProperty("Customer", new SoapObject(ns, "Customer")
			.addProperty("uid", uid("customer")).addProperty("company", "Acme").addProperty("city", "Kosice"))).syncCustomers(sql, db);
		// All three local values survive, because service records without a date do not replace
		// the dated rows.
		assertEquals("[Octavia Novak Bratislava]",
			rows("select (select name from car)||' '||(select last_name from driver)||' '||(select city from customer)"));
	}

	// ---- helpers ----

	private String uid(String table) {
		// rows wraps its result in brackets, which are stripped here; the result is a single uid
		// only when the table holds one row.
		return rows("select uid from " + table).replaceAll("[\\[\\]]", "");
	}

	/** Local cars (the last one current), each with a track. */
	private void carsWithTracks(String... signs) {
		// The current driver is reused; one is inserted only when none is current (an id below
		// zero).
		long driver = Params.getDriverId(db) < 0 ? db.insertDriver("Jan", "Novak", "jan@firm.example", null) : Params.getDriverId(db);
		// Tracks are written with raw SQL and a start time of 0, each linked to the id its car's
		// insert returns.
		for (String sign : signs)
			db.getWritableDatabase().execSQL("insert into track(driver_id,car_id,start_time) values(?,?,0)",
				new Object[] {driver, db.insertCar("Car " + sign, sign)});
	}

	/** Checks the item of the latest choice dialog that starts with text, then OK. */
	private void pick(String text) {
		ListView list = latest().getListView();
		ListAdapter items = list.getAdapter();
		// Every item that starts with text is checked, not only the first, before OK.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().startsWith(text))
				list.performItemClick(items.getView(i, null, list), i, i);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private void login() {
		// Stores the log-in for the service account's id straight in the database, skipping the
		// log-in dialog.
		db.processLogin(EMAIL, GlobalUtils.getSHAHashString(PWD), WsService.account(EMAIL).id, null, true);
	}

	private void openPreferences() {
		prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		settle();
	}

	private void menuSync() {
		// Preferences opens only once per test; later syncs reuse the same screen and its dialogs.
		if (prefs == null)
			openPreferences();
		shadowOf(prefs).clickMenuItem(R.id.menuSync);
		settle();
	}

	/** Runs the main looper and the AsyncTasks' background work until nothing is left. */
	private void settle() {
		// Background work can post to the main thread, and the main thread can queue more tasks,
		// so the loop repeats until a pass runs no background task.
		do
			shadowOf(Looper.getMainLooper()).idle();
		while (background.runAll() > 0);
	}

	private AlertDialog latest() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Fails at once when no dialog is showing, so a missing step shows where it happened.
		assertTrue(d != null && d.isShowing());
		return d;
	}

	private String message() {
		return String.valueOf(shadowOf(latest()).getMessage());
	}

	private void click(int button) {
		// Settles first so the expected dialog is already up, and again afterwards so its effects
		// are done.
		settle();
		latest().getButton(button).performClick();
		settle();
	}

	private String rows(String sql) {
		List<String> l = new ArrayList<String>();
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		// The list's toString gives the "[a, b]" form that the assertions compare against; a null
		// column shows as "null".
		return l.toString();
	}
}
