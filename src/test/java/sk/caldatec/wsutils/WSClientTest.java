/*
 * Tests WSClient's SOAP calls over HttpsSessionTransportSE against WsService, which setUp starts
 * and resets so that every test begins with no accounts, records or uploads on the service side.
 * Each call gets a new transport from transport(). It points at importsession.asmx for
 * registration, credentials and uploads, and at synch.asmx for syncing. Results are checked on
 * both sides: in WsService's accounts and records, and in the local DatabaseHelper.
 */
package sk.caldatec.wsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import wsservice.WsService;

/** WSClient, the HTTPS variant of the SOAP calls, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WSClientTest {
	/**
	 * PWD is the SHA hash of "secret". Registration stores exactly this hash on the service, and
	 * getWSKey derives the sync key from the email and this hash.
	 */
	private static final String EMAIL = "anna@firm.example", PWD = GlobalUtils.getSHAHashString("secret");
	private Context ctx;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		WsService.start();
		WsService.reset();
		ctx = RuntimeEnvironment.getApplication();
		db = new DatabaseHelper(ctx);
	}

	private static HttpsSessionTransportSE transport(String service) {
		// Host, port 443 and a per-service path; 30000 is the transport's timeout argument.
		return new HttpsSessionTransportSE("ws.example", 443, "/tracker_test/import/" + service, 30000);
	}

	@Test
	public void registersAndLogsIn() throws Exception {
		int id = WSClient.registerUser(transport("importsession.asmx"), EMAIL, "Anna", "Nova", null, PWD, "sk", db);
		assertTrue(id > 0);
		assertEquals(PWD, WsService.account(EMAIL).pwdHash);
		assertEquals(EMAIL, db.getCurrLoginEmail());
		// A second registration of the same email returns -1. The next line shows that the first
		// account still answers with its id.
		assertEquals(-1, WSClient.registerUser(transport("importsession.asmx"), EMAIL, "Anna", "Nova", null, PWD, "sk", db));

		assertEquals(id, WSClient.testCredentials(transport("importsession.asmx"), EMAIL, PWD, db));
		assertEquals(-1, WSClient.testCredentials(transport("importsession.asmx"), EMAIL, GlobalUtils.getSHAHashString("wrong"), db));
	}

	@Test
	public void syncsCarsBothWays() throws Exception {
		int srvId = WsService.addAccount(EMAIL, PWD).id;
		// The service's account id goes into processLogin, and the local login id it returns is
		// what the sync calls take.
		long loginId = db.processLogin(EMAIL, PWD, srvId, null, true);
		db.insertCar("Octavia", "BA111AA");
		WsService.putRecord(EMAIL, WsService.CAR, null, "sign", "BA222BB", "name", "Fabia");

		// Before this call, Octavia exists only locally and Fabia only on the service.
		WSClient.syncCars(transport("synch.asmx"), db, loginId, EMAIL, GlobalUtils.getWSKey(EMAIL, PWD), null);

		// The local car was uploaded under its sign.
		assertEquals("Octavia", WsService.record(EMAIL, WsService.CAR, "BA111AA").get("name"));
		List<String> local = new ArrayList<String>();
		Cursor c = db.getCars();
		while (c.moveToNext())
			local.add(c.getString(c.getColumnIndex("disp_name")));
		c.close();
		// Both cars are local afterwards, and disp_name joins sign and name, e.g. "BA222BB
		// (Fabia)" for the car fetched from the service.
		assertEquals(List.of("BA111AA (Octavia)", "BA222BB (Fabia)"), local);
	}

	/** Robolectric's clock stands still in sk.caldatec.wsutils: every record gets its uid in the same millisecond. */
	@Test
	@Config(instrumentedPackages = "sk.caldatec.wsutils")
	public void recordsTheServiceHasNoUidForGetUidsOfTheirOwn() throws Exception {
		// made on the phone before the log-in, so without uids
		for (int i = 1; i <= 2; i++) {
			// Two of each kind, so a uid clash shows up as a single distinct value.
			db.insertCar("Car " + i, "BA-" + i);
			db.insertDriver("Jan", "Novak", "jan" + i + "@firm.example", null);
			db.insertCustomer("Firm " + i, null, null, null, null, null, null, null, null, null, null);
		}
		long loginId = db.processLogin(EMAIL, PWD, WsService.addAccount(EMAIL, PWD).id, null, true);
		String key = GlobalUtils.getWSKey(EMAIL, PWD);
		WSClient.updateCarUids(transport("synch.asmx"), db, loginId, EMAIL, key, "42");
		WSClient.updateDriverUids(transport("synch.asmx"), db, loginId, EMAIL, key, "42");
		WSClient.updateCustomerUids(transport("synch.asmx"), db, loginId, EMAIL, key, "42");
		for (String table : new String[] {"car", "driver", "customer"}) {
			// count(uid) skips nulls and count(distinct uid) merges equal values, so "2 2" means
			// both rows got a uid and the two differ. A missing uid would give "1 1", and a shared
			// one "1 2".
			Cursor c = db.getReadableDatabase().rawQuery("select count(distinct uid) || ' ' || count(uid) from " + table, null);
			c.moveToFirst();
			assertEquals(table, "2 2", c.getString(0));
			c.close();
		}
	}

	@Test
	public void uploadsAGzippedTrackDocument() throws Exception {
		WsService.addAccount(EMAIL, PWD);
		// The header check is an MD5 of an MD5 over a text holding imei 42 and timestamp 1000,
		// joined with the track uid t1; these are the same values the document carries.
		String check = GlobalUtils.getMD5HashString(GlobalUtils.getMD5HashString("EMIS Tracker 42 1000") + "t1");
		String xml = "<tracks><header email=\"" + EMAIL + "\" imei=\"42\" timestamp=\"1000\" check=\"" + check + "\"/>"
			+ "<track uid=\"t1\"><positions><position lat=\"48.1\" lon=\"17.1\"/></positions></track></tracks>";
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// Try-with-resources closes the stream, which writes the gzip trailer before toByteArray
		// reads the bytes.
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		byte[] data = gz.toByteArray();
		HttpsSessionTransportSE transport = transport("importsession.asmx");
		// A wrong key fails already at beginUpload, with the localized result_unauthorized text as
		// the message.
		Exception e = assertThrows(Exception.class, () -> WSClient.beginUpload(ctx, transport, EMAIL, "tracks.gz", "badkey"));
		assertEquals(ctx.getString(sk.caldatec.tracker.R.string.result_unauthorized), e.getMessage());

		String uploadId = WSClient.beginUpload(ctx, transport, EMAIL, "tracks.gz", GlobalUtils.getWSKey(EMAIL, PWD));
		assertNotNull(uploadId);
		// copyOf takes [0, half) and copyOfRange takes [half, length), so no byte is lost or
		// repeated. For an odd length, the second chunk gets the extra byte.
		int half = data.length / 2;
		assertTrue(WSClient.processChunk(ctx, transport, uploadId, java.util.Arrays.copyOf(data, half)));
		assertTrue(WSClient.processChunk(ctx, transport, uploadId, java.util.Arrays.copyOfRange(data, half, data.length)));
		assertTrue(WSClient.finishUpload(ctx, transport, uploadId));
		// The service holds the plain XML exactly once, so the two chunks, joined in order,
		// rebuilt gzip data that unzips to the document sent.
		assertEquals(List.of(xml), WsService.finishedUploads());
	}
}
