/*
 * Exports a recorded track end to end under Robolectric. Each test puts one account into WsService
 * and a driver and a car into the phone's database, then records a private track through the main
 * screen's buttons. It exports that track either from the track list's menu or from the offer
 * shown when the track ends. awaitResult then waits for the last dialog that is not a progress
 * dialog, and the assertions read the uploads WsService collected, the tracks table's exported
 * column and the list row. Each step reads the dialog the step before left showing, so the order
 * setUp, optional login, recordTrack, export, awaitResult is required.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.wsutils.WSHttpClient;
import wsservice.WsService;

/** Export of tracks (ExportTask) from the track list and from the main screen's fast-export offer. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * IMEI is the device id the telephony shadow reports, and the exported header must carry it
	 * next to the email; PWD goes to the service only as its SHA hash.
	 */
	private static final String EMAIL = "anna@firma.sk", PWD = "heslo1", IMEI = "356938035643809";
	private Application app;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		// WsService is reset before every test, so finishedUploads and the accounts hold only what
		// this test made.
		WsService.start();
		WsService.reset();
		// The account is given the same hash that login later passes to processLogin, so the phone
		// and the service agree on the password.
		WsService.addAccount(EMAIL, GlobalUtils.getSHAHashString(PWD));
		app = RuntimeEnvironment.getApplication();
		// a phone has a device id and a mounted storage
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db = new DatabaseHelper(app);
		// Turning off the photo and portal prompts makes the latest dialog after each click the
		// one the test expects.
		db.setParamVal("sk.caldatec.tracker.TakePhoto", "false");
		db.setParamVal("sk.caldatec.tracker.DontShowPortalInfo", "true");
		db.insertDriver("Anna", "Nova", EMAIL, null);
		// The service's uid for this car is later looked up by its sign BA123AB, after the
		// export's sync.
		db.insertCar("Octavia", "BA123AB");
	}

	private void login() {
		// Stores a log-in with the service's own account id, so the export starts without a log-in
		// prompt; tests that skip this go through that prompt instead.
		db.processLogin(EMAIL, GlobalUtils.getSHAHashString(PWD), WsService.account(EMAIL).id, null, true);
	}

	/** Records a private track on the main screen: two fixes, a fuelling and, if given, a manual photo; ends it. */
	private EMISTrackerActivity recordTrack(File photo) {
		EMISTrackerActivity a = Robolectric.buildActivity(EMISTrackerActivity.class).setup().get();
		AndroidHost.idle();
		a.findViewById(R.id.btnTrack).performClick();
		AndroidHost.idle();
		// Item 1 of the track-type choice starts the private track.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		AndroidHost.idle();
		// Two fixes 0.002 degrees of latitude apart at the same longitude and altitude 140; the
		// first becomes the track's start element and the second a recorded_pos position in the
		// XML.
		AndroidHost.fix(48.1486, 17.1077, 140, 12.5f);
		AndroidHost.fix(48.1506, 17.1077, 140, 12.5f);
		a.findViewById(R.id.btnFuel).performClick();
		AlertDialog fuel = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) fuel.findViewById(R.id.ctrlValue)).setText("42.5");
		// The 42.5 typed here must come back as the double value named fuel in the upload.
		ok(fuel);
		if (photo != null) {
			a.findViewById(R.id.btnPhoto).performClick();
			Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
			// The camera request is answered with the photo's path in the PhotoPath extra, so no
			// camera runs and the track refers to the file from photo().
			shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("sk.caldatec.tracker.PhotoPath", photo.getPath()));
			AndroidHost.idle();
		}
		// The second press finishes the track, which leaves the fast-export offer as the latest
		// dialog.
		a.findViewById(R.id.btnTrack).performClick();
		AndroidHost.idle();
		return a;
	}

	/** Presses OK (Yes) and lets its click reach the listener. */
	private static AlertDialog ok(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		// This is the dialog the listener opened if it opened one; otherwise it is still this
		// dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Idles the main looper until the export's last dialog (completion or message) is shown. */
	private Dialog awaitResult() throws Exception {
		BooleanSupplier shown = () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The export shows a ProgressDialog while it runs, so that dialog is skipped and only
			// a result or message box counts.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		};
		AndroidHost.await(shown);
		// The condition is checked again after await, so a timeout fails here with a plain message
		// rather than later on the wrong dialog.
		if (!shown.getAsBoolean())
			throw new AssertionError("no dialog after the export");
		return ShadowDialog.getLatestDialog();
	}

	private String completedText(Dialog d) {
		TextView msg = (TextView) d.findViewById(R.id.ctrlMsg);
		// The completion dialog has its own view with ctrlMsg; other results are plain message
		// boxes, so when that view is absent the AlertDialog's message is read.
		return msg != null ? msg.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	private TrackListActivity exportFromList() {
		TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
		AndroidHost.idle();
		// populateItems makes the list build its rows, so item 0, the only recorded track, can be
		// selected before Export selected is picked.
		shadowOf(list.getListView()).populateItems();
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list).clickMenuItem(R.id.menuExportSelected);
		return list;
	}

	/** A picture as the camera screen leaves it. */
	private File photo() throws Exception {
		File f = new File(app.getFilesDir(), "photo.jpg");
		// The file is written only if it is missing; its few bytes are what the delete test later
		// finds embedded in the upload.
		if (!f.exists())
			Files.write(f.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		return f;
	}

	private int exported() {
		// With -1 for every argument, the first row is taken as the one track each test records;
		// its exported value is 0 before an export and 1 after.
		Cursor c = db.getTracks(-1, -1, -1, -1);
		c.moveToFirst();
		int e = c.getInt(c.getColumnIndex("exported"));
		c.close();
		return e;
	}

	@Test
	public void trackExportedFromTheListReachesTheServiceAndIsMarked() throws Exception {
		login();
		recordTrack(null);
		TrackListActivity list = exportFromList();
		// The export ends later; awaitResult blocks until its final dialog is up.
		Dialog done = awaitResult();

		assertEquals(app.getString(R.string.tracklist_export_completed), completedText(done));
		List<String> files = WsService.finishedUploads();
		// One selected track gives exactly one completed upload.
		assertEquals(1, files.size());
		String xml = files.get(0);
		// the sync went first: the car is the service's, with its uid
		String carUid = WsService.record(EMAIL, WsService.CAR, "BA123AB").uid;
		assertTrue(xml, xml.contains("<header imei=\"" + IMEI + "\" email=\"" + EMAIL + "\""));
		assertTrue(xml, xml.contains("<car uid=\"" + carUid + "\" name=\"Octavia\" sign=\"BA123AB\"/>"));
		assertTrue(xml, xml.contains("<start latitude=\"48.1486\" longitude=\"17.1077\""));
		assertTrue(xml, xml.contains("latitude=\"48.1506\" longitude=\"17.1077\" altitude=\"140\"") && xml.contains("<activity>recorded_pos</activity>"));
		assertTrue(xml, xml.contains("<value name=\"fuel\" type=\"double\">42.5</value>"));
		// the progress ran to the end of the transfer
		ProgressDialog progress = null;
		// The last ProgressDialog ever shown is the export's; it must stand at 100 and have been
		// dismissed before the result dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				progress = (ProgressDialog) d;
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());

		ListView lv = list.getListView();
		// A fresh row view reflects the database after the export, so it shows the exported label
		// only if the list was refreshed.
		TextView row = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.ctrlExported);
		assertEquals(app.getString(R.string.tracklist_track_exported), row.getText().toString());
		assertEquals(1, exported());
	}

	@Test
	public void theListLoggedInAtItsPromptStillShowsTheTrackAfterTheExport() throws Exception {
		// There is no login() here, so the list opens with its not-logged-in prompt, and OK on
		// that prompt gives the log-in dialog.
		recordTrack(null);
		TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
		AndroidHost.idle();
		AlertDialog login = ok(ShadowDialog.getLatestDialog());	// "not logged in": log in
		((EditText) login.findViewById(R.id.ctrlEmail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.ctrlPwd)).setText(PWD);
		ok(login);
		// The log-in runs a sync, and its summary must be dismissed before the list is used.
		AndroidHost.await(() -> app.getString(R.string.sync_completed).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		ok(ShadowDialog.getLatestDialog());
		shadowOf(list.getListView()).populateItems();
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list).clickMenuItem(R.id.menuExportSelected);
		assertEquals(app.getString(R.string.tracklist_export_completed), completedText(awaitResult()));

		ListView lv = list.getListView();
		// After the log-in's sync and the export, the list must still hold the one track rather
		// than come up empty.
		assertEquals(1, lv.getAdapter().getCount());
		TextView row = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.ctrlExported);
		assertEquals(app.getString(R.string.tracklist_track_exported), row.getText().toString());
	}

	@Test
	public void exportedTracksAreDeletedWhenDeleteExportedAndExportPhotoAreOn() throws Exception {
		login();
		db.setParamVal("sk.caldatec.tracker.DeleteExported", "true");
		db.setParamVal("sk.caldatec.tracker.ExportPhoto", "true");
		File photo = photo();
		recordTrack(photo);
		TrackListActivity list = exportFromList();
		awaitResult();

		// With ExportPhoto on, the photo's content is embedded in a data element of the upload.
		assertTrue(WsService.finishedUploads().get(0).contains("<data><![CDATA[/9gBAgM=]]></data>"));
		// DeleteExported removes the photo file, the list row and the database row once the upload
		// has completed.
		assertFalse(photo.exists());
		assertEquals(0, list.getListView().getAdapter().getCount());
		assertEquals(0, db.getTracks(-1, -1, -1, -1).getCount());
	}

	@Test
	public void aChunkTheServiceRefusesFailsTheUpload() {
		Exception e = assertThrows(Exception.class,
			() -> WSHttpClient.processChunk(app, "no-such-upload", new byte[] {1}, "ASP.NET_SessionId=none"));
		assertEquals(app.getString(R.string.result_init_error), e.getMessage());
	}

	@Test
	public void cancellingTheExportInterruptsIt() throws Exception {
		login();
		recordTrack(null);
		exportFromList();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		Dialog d = awaitResult();

		assertEquals(app.getString(R.string.export_interrupted), shadowOf((AlertDialog) d).getMessage().toString());
		// After a cancel there is no completed upload and the track stays unmarked.
		assertTrue(WsService.finishedUploads().isEmpty());
		assertEquals(0, exported());
	}

	@Test
	public void fastExportAfterFinishingATrack() throws Exception {
		login();
		EMISTrackerActivity a = recordTrack(photo());
		// recordTrack leaves the fast-export offer as the latest dialog; OK on it starts the
		// export without opening the list.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.main_fast_export_question), shadowOf(offer).getMessage().toString());
		ok(offer);

		assertEquals(a.getString(R.string.tracklist_export_completed), completedText(awaitResult()));
		String xml = WsService.finishedUploads().get(0);
		assertTrue(xml, xml.contains("<value name=\"fuel\" type=\"double\">42.5</value>"));
		// a fast export leaves the photos out
		assertTrue(xml, xml.contains("<activity>manual_photo</activity>") && !xml.contains("<data>"));
		assertEquals(1, exported());
	}

	@Test
	public void fastExportWithoutALoginAsksForOneFirst() throws Exception {
		EMISTrackerActivity a = recordTrack(null);
		// Without a stored log-in, OK on the offer first asks the no-login question, and OK on
		// that opens the log-in dialog.
		AlertDialog ask = ok(ShadowDialog.getLatestDialog());
		assertEquals(a.getString(R.string.tracklist_no_login), shadowOf(ask).getMessage().toString());
		AlertDialog login = ok(ask);
		((EditText) login.findViewById(R.id.ctrlEmail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.ctrlPwd)).setText(PWD);
		ok(login);

		assertEquals(a.getString(R.string.tracklist_export_completed), completedText(awaitResult()));
		// The log-in made on the way is kept as the current one.
		assertEquals(EMAIL, db.getCurrLoginEmail());
		assertEquals(1, WsService.finishedUploads().size());
		assertEquals(1, exported());
	}
}
