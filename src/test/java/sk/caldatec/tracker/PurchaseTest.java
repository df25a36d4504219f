/*
 * Checks the car-limit purchase paths against the test web service and a billing helper whose
 * owned purchase can be set up front. Each test starts with one service account logged in on the
 * device. The limit is read both from the device's parameters and from the service account, so a
 * change must show in both places. tearDown clears the owned purchase, which is set through a
 * static method and would otherwise reach later tests.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import sk.caldatec.utils.billing.IabHelper;
import sk.caldatec.utils.billing.Purchase;
import sk.caldatec.utils.billing.SkuDetails;
import wsservice.WsService;

/** The car limit and the "car" purchase: the offer in Preferences, Preferences opened to buy, and an owned purchase reported at start. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final String EMAIL = "jan@firm.sk", PWD = "heslo1";
	private DatabaseHelper db;
	private WsService.Account account;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		WsService.start();
		WsService.reset();
		account = WsService.addAccount(EMAIL, GlobalUtils.getSHAHashString(PWD));
		LoginRegisterTest.storedLogIn(EMAIL, PWD);
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		IabHelper.setOwnedPurchaseForTest(null, null);
	}

	private static AlertDialog shown() {
		// Dialogs appear only after the main looper runs the work that was posted for them.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void yesToTheOfferPastTheLimitBuysNothing() throws Exception {
		db.insertCar("Octavia", "BA111AA");
		db.insertCar("Fabia", "BA222BB");
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Row 3 is the car row; its drop-down opens the manage dialog, whose add button meets the
		// two-car limit.
		p.getListAdapter().getView(3, null, p.getListView()).findViewById(R.id.btnDropDown).performClick();
		shown().findViewById(R.id.btnAdd).performClick();
		AlertDialog offer = shown();
		assertEquals(String.format(p.getString(R.string.max_cars_reached_err_msg), 2), shadowOf(offer).getMessage().toString());
		// Accepting the offer starts no activity, leaves both limits at two and records no order.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown();

		assertNull(shadowOf(p).getNextStartedActivity());
		assertEquals(2, Params.getMaxCars(db));
		assertEquals(2, account.maxCars);
		assertEquals(Set.of(), account.orders);
	}

	@Test
	public void openedWithTheBuyCarExtraStartsThePurchaseWhichEndsUnpaid() throws Exception {
		Intent buy = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("sk.caldatec.tracker.BuyCar", true);
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, buy).setup().get();
		shown();

		boolean flowEnded = false;
		// The flow's end is looked up in the "Billing" log, where any message containing "Item
		// unavailable" counts; the activity must stay open with the limit unchanged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Billing"))
			flowEnded |= item.msg.contains("Item unavailable");
		assertTrue(flowEnded);
		assertFalse(p.isFinishing());
		assertEquals(2, Params.getMaxCars(db));
	}

	@Test
	public void anOwnedCarIsReportedAtStartRaisesTheLimitAndIsConsumed() throws Exception {
		IabHelper.setOwnedPurchaseForTest(new Purchase("car", "GPA.1234", 1700000000000L, "", "tok"),
			new SkuDetails("car", "1,99 EUR", 1.99, "EUR"));
		Robolectric.buildActivity(EMISTrackerActivity.class).setup();
		// The report is handled off the main thread, so the test waits until the stored limit
		// reads "3", one above the two allowed before.
		AndroidHost.await(() -> "3".equals(db.getParamVal("sk.caldatec.tracker.MaxCars")));

		assertEquals("3", db.getParamVal("sk.caldatec.tracker.MaxCars"));
		assertEquals(3, account.maxCars);
		assertEquals(Set.of("GPA.1234"), account.orders);
		// owned starts as true, so the assertion passes only if the inventory callback ran and
		// found no "car" purchase, meaning it was consumed.
		boolean[] owned = {true};
		new IabHelper(RuntimeEnvironment.getApplication(), "").queryInventoryAsync(false, null, (r, inv) -> owned[0] = inv.hasPurchase("car"));
		shown();
		assertFalse(owned[0]);
	}
}
