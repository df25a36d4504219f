/*
 * Runs the whole path from the main screen, with a stored log-in, driver and car and with position
 * sending switched on. The track button is pressed, a private track is chosen, and one fix is fed
 * in. The test then waits for the service to hold a position for the account. It checks that the
 * coordinates, altitude, driver e-mail and car sign arrived unchanged, as a full record rather
 * than an update.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import wsservice.WsService;

/** While a track runs and "send position" is on, a fix is sent to the service (SendPosTask). */
@RunWith(RobolectricTestRunner.class)
public class SendPositionTest {
	private static final String EMAIL = "jan@firm.sk";

	@Test
	public void aFixDuringATrackIsSent() throws Exception {
		AndroidHost.install();
		WsService.start();
		WsService.reset();
		WsService.addAccount(EMAIL, GlobalUtils.getSHAHashString("heslo1"));
		LoginRegisterTest.storedLogIn(EMAIL, "heslo1");
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.insertDriver("Jan", "Novak", "jan.novak@firm.sk", null);
		db.insertCar("Octavia", "BA111AA");
		// Photos are off, so choosing the type starts the track at once instead of opening the
		// camera.
		db.setParamVal(Params.PARAM_TAKE_PHOTO, "false");
		db.setParamVal(Params.PARAM_SEND_POS, "true");

		EMISTrackerActivity main = Robolectric.buildActivity(EMISTrackerActivity.class).setup().get();
		AndroidHost.idle();
		main.findViewById(R.id.btnTrack).performClick();
		AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(type).clickOnItem(1);	// private track
		AndroidHost.idle();

		AndroidHost.fix(48.1486, 17.1077, 140, 12f);
		// The position is sent in the background, so the test polls until it arrives.
		AndroidHost.await(() -> WsService.lastPosition(EMAIL) != null);
		WsService.Position pos = WsService.lastPosition(EMAIL);
		assertEquals(48.1486, pos.lat, 0);
		assertEquals(17.1077, pos.lon, 0);
		assertEquals(140, pos.alt, 0);
		assertEquals("jan.novak@firm.sk", pos.driverEmail);
		assertEquals("BA111AA", pos.sign);
		assertFalse(pos.updateOnly);
	}
}
