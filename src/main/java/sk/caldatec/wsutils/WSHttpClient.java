/*
 * Wraps a SOAP web service: each public static method builds a ksoap2 request in one namespace,
 * sends it through a caller-supplied session transport with .NET-style SOAP 1.1 serialization, and
 * turns the reply into a result code, user id, uid array or sync object. The upload calls form a
 * sequence in which beginUpload yields an upload id that processChunk, finishUpload and
 * cancelUpload pass back; one processChunk variant posts raw bytes over HttpURLConnection with a
 * session cookie instead. The sync* methods combine the deleted-uid, get and send calls inside one
 * SQLite transaction. The update*Uids methods give uids to local rows that have none. Non-zero
 * result codes become exceptions through processException.
 */
package sk.caldatec.wsutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import sk.caldatec.tracker.R;
import sk.caldatec.utils.Car;
import sk.caldatec.utils.CarSyncRestriction;
import sk.caldatec.utils.CarsSync;
import sk.caldatec.utils.CustomersSync;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.DriversSync;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import sk.caldatec.utils.billing.Purchase;
import sk.caldatec.utils.billing.SkuDetails;

public class WSHttpClient {

	//Return codes
	/** OK*/
	public final static  int RESULT_OK = 0;
	/** Initialization error*/
	public final static  int RESULT_INIT_ERROR = 1;
	/** Unauthorized*/
	public final static  int RESULT_UNAUTHORIZED = 2;
	/** Transfer of data error*/
	public final static  int RESULT_TRANSFER_ERROR = 3;
	/** Import of data error*/
	public final static  int RESULT_IMPORT_ERROR = 4;
	
	/**
	 * Indexed by the RESULT_ codes, so results[RESULT_UNAUTHORIZED] is the unauthorized message
	 * resource; the order must stay in step with the constants above and with the message array
	 * built in processException.
	 */
	public final static int results[] = {R.string.result_ok,R.string.result_init_error,R.string.result_unauthorized,R.string.result_transfer_error,R.string.result_import_error};

	/** Object type - car*/
	public final static  int TYPE_CAR = 1;
	/** Object type - driver*/
	public final static  int TYPE_DRIVER = 2;
	/** Object type - customer*/
	public final static  int TYPE_CUSTOMER = 3;

	/**
	 * Every SOAPAction below is this namespace followed by the method name, and each request is
	 * created in the same namespace, so changing it changes both the action header and the request
	 * element's namespace.
	 */
	public final static String namespace = "http://soap-service.example/";
	private final static String sendPositionAction = namespace + "SendPosition";

	private final static String sendPositionMethod = "SendPosition";
	

	private final static String getDriversAction = namespace + "GetDrivers";

	private final static String getDriversMethod = "GetDrivers";

	private final static String getCustomersAction = namespace + "GetCustomers";

	private final static String getCustomersMethod = "GetCustomers";

	private final static String getCarsAction = namespace + "GetCars";

	private final static String getCarsMethod = "GetCars";

	private final static String sendDriversAction = namespace + "SendDrivers";

	private final static String sendDriversMethod = "SendDrivers";

	private final static String sendCustomersAction = namespace + "SendCustomers";

	private final static String sendCustomersMethod = "SendCustomers";

	private final static String sendCarsAction = namespace + "SendCars";

	private final static String sendCarsMethod = "SendCars";

	private final static String testCredentialsAction = namespace + "TestCredentials";

	private final static String testCredentialsMethod = "TestCredentials";
	
	private final static String testCredentialsWithParamsAction = namespace + "TestCredentialsWithParams";
	
	private final static String testCredentialsWithParamsMethod = "TestCredentialsWithParams";

	private final static String getDriverUidsAction = namespace + "GetDriverUids";

	private final static String getDriverUidsMethod = "GetDriverUids";

	private final static String getCarUidsAction = namespace + "GetCarUids";

	private final static String getCarUidsMethod = "GetCarUids";

	private final static String getCustomerUidsAction = namespace + "GetCustomerUids";

	private final static String getCustomerUidsMethod = "GetCustomerUids";

	private final static String getDeletedItemUidsAction = namespace + "GetDeletedItemUids";

	private final static String getDeletedItemUidsMethod = "GetDeletedItemUids";

	
	private final static String registerUserAction = namespace + "RegisterUser";

	private final static String registerUserMethod = "RegisterUser";

	private final static String buyCarAction = namespace + "BuyCar";

	private final static String buyCarMethod = "BuyCar";

	private final static String beginUploadAction = namespace + "BeginUpload";

	private final static String beginUploadMethod = "BeginUpload";

	private final static String processChunkMethod = "ProcessChunk";
	private final static String processChunkdAction = namespace + processChunkMethod;
	private final static String processChunkHandler = processChunkMethod + ".ashx";

	private final static String finishUploadAction = namespace + "FinishUpload";

	private final static String finishUploadMethod = "FinishUpload";

	private final static String cancelUploadAction = namespace + "CancelUpload";

	private final static String cancelUploadMethod = "CancelUpload";
	
	/**
	 * Returns the upload id on RESULT_OK; any other code never returns, because processException
	 * always throws with the matching message.
	 */
	public static String beginUpload(Context ctx, HttpSessionTransportSE transport,String email, String fileName, String key) throws Exception {
		SoapObject request = new SoapObject(namespace, beginUploadMethod);
		request.addProperty("login", email);
		request.addProperty("fileName", fileName);
		request.addProperty("key", key);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(beginUploadAction , envelope);
		SoapObject s = (SoapObject)envelope.getResponse();
		String uploadId = null;
		// -1 is the default when the reply has no result field; it lies outside 0..4, so
		// processException reports it as an unknown error.
		int result = GlobalUtils.parseInt(s, "result",-1);
		if (result==RESULT_OK) uploadId = GlobalUtils.parseString(s, "uploadId");
		else processException(ctx,result);
		return uploadId;
	}
	
	/**
	 * Sends one chunk of an upload opened by beginUpload and returns true only for RESULT_OK;
	 * every other code is thrown as an exception, so false is never actually returned.
	 */
	public static boolean processChunk(final Context ctx, HttpSessionTransportSE transport, String uploadId, byte[] chunk) throws Exception {
		SoapObject request = new SoapObject(namespace, processChunkMethod);
		request.addProperty("uploadId", uploadId);
		request.addProperty("chunk", chunk);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		// Registering the Base64 marshal lets the byte[] chunk property be serialized as base64
		// text; without it ksoap2 would have no way to write the array.
		MarshalBase64 base64Marshal = new MarshalBase64();
		base64Marshal.register(envelope);
		
		// The reply here is a bare integer primitive rather than an object with a result field, so
		// it is parsed directly from its string form.
		transport.call(processChunkdAction , envelope);
		SoapPrimitive s = (SoapPrimitive)envelope.getResponse();
		boolean result = false;
		int res = Integer.parseInt(s.toString());
		if (res == RESULT_OK) result = true;
		else processException(ctx,res);
		return result;
	}
	
	/**
	 * Same contract as the SOAP processChunk, but the chunk goes as the raw POST body and the
	 * upload id travels in the URL query, URL-encoded as UTF-8 so any characters in it stay one
	 * parameter.
	 */
	public static boolean processChunk(final Context ctx, String uploadId, byte[] chunk, String cookie) throws Exception {
	    URL url = new URL("https://tracker.soap-service.example/tracker_test/import/importsession.asmx/ProcessChunk.ashx?uploadId="
	    		+ URLEncoder.encode(uploadId, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		StringWriter wr = new StringWriter();
		try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Redirects are not followed, so a redirect reply leaves no numeric body and the parse
			// below fails with an exception.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "binary/octet-stream");
			// Content-Length is set from the whole chunk because the full array is written in one
			// call below.
			connection.setRequestProperty("Content-Length", Integer.toString(chunk.length));
			// The cookie carries the session of the caller's SOAP transport, tying this plain HTTP
			// post to that same logged-in session.
			connection.setRequestProperty("Cookie", cookie);
			connection.setUseCaches(false);
			// A server that stops answering for 60 seconds makes the read throw, and the finally
			// block still disconnects.
			connection.setReadTimeout(60 * 1000);

			OutputStream request = connection.getOutputStream();
			request.write(chunk);
			
			request.flush();
			request.close();
			InputStream responseStream = connection.getInputStream();
			byte[] buffer = new byte[256];
			int rc;
			// The reply is read in 256-byte pieces and appended to the writer until read reports
			// end of stream.
			while ((rc = responseStream.read(buffer)) > 0) {
			    String astr = new String(buffer, 0, rc, Charset.forName("UTF-8"));
			    wr.write(astr);
			}
			responseStream.close();
		} finally {
			// Disconnect runs even when writing or reading throws, so the connection is released
			// before the exception reaches the caller.
			connection.disconnect();
		}
		// the handler answers with the result code, as the SOAP ProcessChunk does
		boolean result = false;
		// trim removes any whitespace or line break around the code; a non-numeric body throws
		// NumberFormatException instead of reaching processException.
		int res = Integer.parseInt(wr.toString().trim());
		if (res == RESULT_OK) result = true;
		else processException(ctx,res);
		return result;
	}
	
	/**
	 * Closes the upload; as with processChunk, only RESULT_OK returns true and other codes are
	 * thrown.
	 */
	public static boolean finishUpload(Context ctx, HttpSessionTransportSE transport, String uploadId) throws Exception {
		SoapObject request = new SoapObject(namespace, finishUploadMethod);
		request.addProperty("uploadId", uploadId);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(finishUploadAction , envelope);
		SoapPrimitive s = (SoapPrimitive)envelope.getResponse();
		boolean result = false;
		int res = Integer.parseInt(s.toString());
		if (res == RESULT_OK) result = true;
		else processException(ctx,res);
		return result;
	}

	/**
	 * The reply is not read, so a failing cancel shows only as an exception from the transport
	 * itself.
	 */
	public static void cancelUpload(Context ctx, HttpSessionTransportSE transport, String uploadId) throws Exception {
		SoapObject request = new SoapObject(namespace, cancelUploadMethod);
		request.addProperty("uploadId", uploadId);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(cancelUploadAction , envelope);
	}

	/**
	 * The service answers with a user id; only a positive id is recorded locally through
	 * processLogin, while zero or a negative value is returned to the caller without touching the
	 * database.
	 */
	public static int testCredentials(HttpSessionTransportSE transport, String email, String pwdMD5HashString,DatabaseHelper db) throws Exception {
		SoapObject request = new SoapObject(namespace, testCredentialsMethod);
		request.addProperty("email", email);
		// The password hash is never sent here; only a key derived from email and hash by
		// GlobalUtils.getWSKey goes over the wire.
		request.addProperty("key", GlobalUtils.getWSKey(email, pwdMD5HashString));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(testCredentialsAction, envelope);
		SoapPrimitive s = (SoapPrimitive)envelope.getResponse();
		int usrId = Integer.parseInt(s.toString());
		if (usrId>0) db.processLogin(email, pwdMD5HashString, usrId, null,true);
		return usrId;
	}
	
	/**
	 * Extends testCredentials with the app version and the device time zone, and also stores the
	 * account limits sent back by the service.
	 */
	public static int testCredentialsWithParams(HttpSessionTransportSE transport, String email, String pwdMD5HashString,DatabaseHelper db,int appVersion) throws Exception {
		SoapObject request = new SoapObject(namespace, testCredentialsWithParamsMethod);
		request.addProperty("email", email);
		request.addProperty("key", GlobalUtils.getWSKey(email, pwdMD5HashString));
		request.addProperty("version",appVersion);
		// The short, non-daylight display name of the default time zone is sent, so a device in
		// summer time still reports its standard-time abbreviation.
		request.addProperty("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(testCredentialsWithParamsAction, envelope);
		SoapObject ret = (SoapObject)envelope.getResponse();

		// MaxCars and NoAds are written before the user id is checked, so they are stored even
		// when the login itself fails; a missing noAds field is stored as "false".
		Integer maxCars = GlobalUtils.parseInt(ret, "maxCars");
		db.setParamVal("sk.caldatec.tracker.MaxCars", String.valueOf(maxCars));
		Boolean noAds = GlobalUtils.parseBool(ret, "noAds");
		db.setParamVal("sk.caldatec.tracker.NoAds", noAds!=null?String.valueOf(noAds):"false");
		int usrId = GlobalUtils.parseInt(ret, "usrId");
		if (usrId>0) db.processLogin(email, pwdMD5HashString, usrId, null,true);
		return usrId;
	}
	
	/**
	 * Unlike the login calls, registration sends the password hash itself as pwd; a positive
	 * returned id logs the user in locally just like testCredentials.
	 */
	public static int registerUser(HttpSessionTransportSE transport, String email, String firstName, String lastName,String company, String pwdMD5HashString, String lang,DatabaseHelper db) throws Exception {
		SoapObject request = new SoapObject(namespace, registerUserMethod);
		request.addProperty("email", email);
		request.addProperty("firstName", firstName);
		request.addProperty("lastName", lastName);
		request.addProperty("company", company);
		request.addProperty("pwd", pwdMD5HashString);
		request.addProperty("lang", lang);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(registerUserAction, envelope);
		SoapPrimitive s = (SoapPrimitive)envelope.getResponse();
		int usrId = Integer.parseInt(s.toString());
		if (usrId>0) db.processLogin(email, pwdMD5HashString, usrId, null,true);
		return usrId;
	}

	/**
	 * A null location sends nothing, and the reply is never read, so only transport errors reach
	 * the caller.
	 */
	public static void sendPosition(HttpSessionTransportSE transport, String login, String key, String driverEmail, String sign, Location loc, boolean updateOnly) throws Exception {
		if (loc != null) {
			SoapObject request = new SoapObject(namespace, sendPositionMethod);
			request.addProperty("login", login);
			request.addProperty("key", key);
			request.addProperty("driverEmail", driverEmail);
			request.addProperty("sign", sign);
			request.addProperty("latY", loc.getLatitude());
			request.addProperty("longX", loc.getLongitude());
			request.addProperty("altZ", loc.getAltitude());
			request.addProperty("updateOnly", updateOnly);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// The real-number marshal is needed because latitude, longitude and altitude are
			// doubles, which ksoap2 cannot serialize without a registered marshal.
			RealNumberMarshal realNumberMarshall = new RealNumberMarshal();
			realNumberMarshall.register(envelope);
			transport.call(sendPositionAction, envelope);
		}
	}
	
	/**
	 * Fetches drivers for the login; with lastSync given the request carries it formatted by
	 * Params.SYNC_DATE_FORMAT, with null the field is left out entirely. A null response yields
	 * null, which callers treat as a sync error.
	 */
	public static DriversSync getDrivers(HttpSessionTransportSE transport, long loginId, String email, String key, Date lastSync) throws Exception {
		SoapObject request = new SoapObject(namespace, getDriversMethod);
		SimpleDateFormat sdf = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);
		request.addProperty("login", email);
		request.addProperty("key", key);
		if (lastSync!=null) request.addProperty("lastSync", sdf.format(lastSync));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(getDriversAction, envelope);
		SoapObject s = (SoapObject)envelope.getResponse();
		return s == null ? null : new DriversSync(loginId,s);
	}
	
	/**
	 * Returns the uids the server reports as deleted for the given TYPE_ kind since lastSync, or
	 * null when the response is null or has no entries, never an empty array.
	 */
	public static String[] getDeletedItemUids(HttpSessionTransportSE transport, String email, String key, int type, Date lastSync) throws Exception {
		String[] result = null;
		SoapObject request = new SoapObject(namespace, getDeletedItemUidsMethod);
		SimpleDateFormat sdf = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);
		request.addProperty("login", email);
		request.addProperty("key", key);
		request.addProperty("type", type);
		if (lastSync!=null) request.addProperty("lastSync", sdf.format(lastSync));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(getDeletedItemUidsAction, envelope);
		SoapObject s = (SoapObject)envelope.getResponse();
		if (s != null && s.getPropertyCount()!=0) {
			result = new String[s.getPropertyCount()];
			// Each child property is read as a string in server order.
			for (int i=0;i<s.getPropertyCount();i++) result[i] = s.getPropertyAsString(i);
			
		}
		return result;
	}
	
	public static CustomersSync getCustomers(HttpSessionTransportSE transport, long loginId, String email, String key, Date lastSync) throws Exception {
		SoapObject request = new SoapObject(namespace, getCustomersMethod);
		SimpleDateFormat sdf = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);
		request.addProperty("login", email);
		request.addProperty("key", key);
		if (lastSync!=null) request.addProperty("lastSync", sdf.format(lastSync));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(getCustomersAction, envelope);
		SoapObject s = (SoapObject)envelope.getResponse();
		return s == null ? null : new CustomersSync(loginId,s);
	}
	
	public static CarsSync getCars(HttpSessionTransportSE transport, long loginId, String email, String key, Date lastSync) throws Exception {
		SoapObject request = new SoapObject(namespace, getCarsMethod);
		SimpleDateFormat sdf = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);
		request.addProperty("login", email);
		request.addProperty("key", key);
		if (lastSync!=null) request.addProperty("lastSync", sdf.format(lastSync));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(getCarsAction, envelope);
		SoapObject s = (SoapObject)envelope.getResponse();
		return s == null ? null : new CarsSync(loginId,s);
	}
	
	/**
	 * The send* methods push local records; a null SOAP object from the sync data leaves the list
	 * property out, and the boolean reply is true only when the text is "true", ignoring case.
	 */
	public static boolean sendDrivers(HttpSessionTransportSE transport, DatabaseHelper db, String email, String key, DriversSync data) throws Exception {
		SoapObject request = new SoapObject(namespace, sendDriversMethod);
		request.addProperty("login", email);
		request.addProperty("key", key);
		SoapObject d = data.getSoapObject();
		if (d != null) request.addProperty("drivers", d);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(sendDriversAction, envelope);
		SoapPrimitive s = (SoapPrimitive)envelope.getResponse();
		return Boolean.parseBoolean(s.toString());
	}
	
	public static boolean sendCars(HttpSessionTransportSE transport, DatabaseHelper db, String email, String key, CarsSync data) throws Exception {
		SoapObject request = new SoapObject(namespace, sendCarsMethod);
		request.addProperty("login", email);
		request.addProperty("key", key);
		SoapObject c = data.getSoapObject();
		if (c != null) request.addProperty("cars", c);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(sendCarsAction, envelope);
		SoapPrimitive s = (SoapPrimitive)envelope.getResponse();
		return Boolean.parseBoolean(s.toString());
	}

	public static boolean sendCustomers(HttpSessionTransportSE transport, DatabaseHelper db, String email, String key, CustomersSync data) throws Exception {
		SoapObject request = new SoapObject(namespace, sendCustomersMethod);
		request.addProperty("login", email);
		request.addProperty("key", key);
		SoapObject c = data.getSoapObject();
		if (c != null) request.addProperty("customers", c);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(sendCustomersAction, envelope);
		SoapPrimitive s = (SoapPrimitive)envelope.getResponse();
		return Boolean.parseBoolean(s.toString());
	}

	/**
	 * Deletes drivers removed on the server, merges the server's drivers into the local database,
	 * sends the local changes back and stores the time of this sync, all in one transaction.
	 */
	public static void syncDrivers(HttpSessionTransportSE transport, DatabaseHelper db, long loginId, String email, String key, Date lastSync, Long[] trackIds) throws Exception {
		// Every step below shares this one transaction, so a failure anywhere, including a network
		// call, rolls back the local deletions and merges.
		SQLiteDatabase database = db.getWritableDatabase();
		try {
			Context ctx = db.getCtx();
			database.beginTransaction();
			String[] deleted = getDeletedItemUids(transport, email, key, TYPE_DRIVER, lastSync);
			// The server's deleted uids are passed through getTrackUidsToDelete with trackIds, and
			// only the uids it returns are removed locally.
			deleted = db.getTrackUidsToDelete(deleted, TYPE_DRIVER, trackIds);
			db.deleteItems(deleted, TYPE_DRIVER);
			DriversSync ds = null;
			// lastSync is passed as null on purpose here, so the full server list is fetched
			// rather than only recent changes.
			ds = getDrivers(transport, loginId, email, key, null);
			if (ds==null) throw new Exception(ctx.getResources().getString(R.string.sync_err_drivers));
			// Merging returns the uids that must not be sent back; they are excluded when the
			// local sync object is rebuilt from the database on the next line.
			List<String> dontSyncUids = ds.syncDrivers(database,db);
			ds = new DriversSync(db,database,loginId,null,dontSyncUids);
			if (ds.getDrivers() != null) {
				// A false reply aborts with an exception, so setDriversSynchronized runs only
				// after the server has accepted the data.
				if (!sendDrivers(transport, db, email, key, ds)) throw new Exception(ctx.getResources().getString(R.string.sync_err_drivers));
				ds.setDriversSynchronized(database);
			}
			// The last-sync time is stored inside the transaction and is therefore kept only if
			// the whole sync succeeds.
			db.setParamVal(Params.PARAM_LAST_SYNC, String.valueOf(System.currentTimeMillis()));
			database.setTransactionSuccessful();
		} catch(Exception e) {
			throw e;
		}
		finally {
			// endTransaction commits only when setTransactionSuccessful was reached; otherwise
			// everything since beginTransaction is rolled back, and the database is closed either
			// way.
			database.endTransaction();
			database.close();
		}
	}

	/**
	 * Same as {@link #syncDrivers} for cars. If the cars on the server and locally together exceed
	 * the allowed maximum, nothing is merged and a {@link CarSyncRestriction} is returned instead.
	 */
	public static CarSyncRestriction syncCars(HttpSessionTransportSE transport, DatabaseHelper db, long loginId, String email, String key, Date lastSync, Long[] trackIds) throws Exception {
		SQLiteDatabase database = db.getWritableDatabase();
		try {
			Context ctx = db.getCtx();
			database.beginTransaction();
			String[] deleted = getDeletedItemUids(transport, email, key, TYPE_CAR, lastSync);
			deleted = db.getTrackUidsToDelete(deleted, TYPE_CAR, trackIds);
			db.deleteItems(deleted, TYPE_CAR);
			CarsSync cs = null;
			// As in syncDrivers, the full car list is fetched by passing null instead of lastSync.
			cs = getCars(transport, loginId, email, key, null);
			if (cs==null) throw new Exception(ctx.getResources().getString(R.string.sync_err_cars));
			int maxCars = Params.getMaxCars(db);
			// A negative maximum from Params.getMaxCars skips the limit check altogether; any
			// value of zero or more enforces it.
			if (maxCars >-1) {
				Car[] carsSrv = cs.getCars();
				// A server reply without cars is treated as zero cars so the counts below still
				// work.
				if (carsSrv==null) carsSrv = new Car[0];
				String uids = "";
				List<String> queryArgs = new ArrayList<String>();
				queryArgs.add(String.valueOf(loginId));
				int cntSrv = carsSrv.length;
				// Counts every local car of this login, whether or not the server knows it.
				Cursor c = database.rawQuery("select count(*) from car where login_id=?", new String[]{String.valueOf(loginId)});
				c.moveToFirst();
				int cntCl = c.getInt(0);
				c.close();
				// server uids are passed as bound parameters
				for(Car car:carsSrv) {
					// Builds one "?" placeholder per server car, e.g. three cars give "?,?,?",
					// with the uids appended to queryArgs after the login id in the same order.
					if (uids.length()>0) uids += ",";
					uids += "?";
					queryArgs.add(String.valueOf(car.getUid()));
				}
				int cntSrvCl = 0;
				if (uids.length()>0) {
					c = database.rawQuery("select count(*) from car where login_id=? and uid in("+uids+")", queryArgs.toArray(new String[0]));
					c.moveToFirst();
					cntSrvCl = c.getInt(0);
					c.close();
				}
				// Counts the union of server and local cars. Example: 3 on the server, 4 locally,
				// 2 of them on both sides give 3+4-2 = 5; with maxCars 4 the restriction path is
				// taken.
				int cntUnion = cntSrv+cntCl-cntSrvCl;
				if (cntUnion > maxCars) {
					// Collects uids of local cars that the server does not have, i.e. the ones
					// that would be added to the account.
					c = database.rawQuery("select uid from car where login_id=? and uid not in("+uids+")", queryArgs.toArray(new String[0]));
					c.moveToFirst();
					String[] clUids = new String[c.getCount()];

					int i=0;
					if (c.getCount()>0) {
						do {
							clUids[i++] = c.getString(0);
						} while(c.moveToNext());
					}
					c.close();
					// Free server slots left for local cars; in the example above 4-3 = 1.
					int cntSrvFree = maxCars-cntSrv;
					// Returning here skips setTransactionSuccessful, so the finally block rolls
					// back the deletions made earlier and nothing is merged or sent.
					return new CarSyncRestriction(ctx, db, database, carsSrv, clUids, cntSrvFree, cntUnion);
				}
			}
			// Only reached when the limit is off or the union fits, so merging and sending follow
			// the same order as syncDrivers.
			List<String> dontSyncUids = cs.syncCars(database,db);
			cs = new CarsSync(db,database,loginId,null,dontSyncUids);
			if (cs.getCars() != null) {
				if (!sendCars(transport, db, email, key, cs)) throw new Exception(ctx.getResources().getString(R.string.sync_err_cars));
				cs.setCarsSynchronized(database);
			}
			db.setParamVal(Params.PARAM_LAST_SYNC, String.valueOf(System.currentTimeMillis()), false);
			database.setTransactionSuccessful();
		} catch(Exception e) {
			throw e;
		}
		finally {
			database.endTransaction();
			database.close();
		}
		// Null means the sync completed without hitting the car limit.
		return null;
	}

	/**
	 * Same as {@link #syncDrivers} for customers.
	 */
	public static void syncCustomers(HttpSessionTransportSE transport, DatabaseHelper db, long loginId, String email, String key, Date lastSync, Long[] trackIds) throws Exception {
		SQLiteDatabase database = db.getWritableDatabase();
		try {
			Context ctx = db.getCtx();
			database.beginTransaction();
			String[] deleted = getDeletedItemUids(transport, email, key, TYPE_CUSTOMER, lastSync);
			deleted = db.getTrackUidsToDelete(deleted, TYPE_CUSTOMER, trackIds);
			db.deleteItems(deleted, TYPE_CUSTOMER);
			CustomersSync cs = null;
			// As in syncDrivers, null is passed instead of lastSync so the whole customer list is
			// fetched and merged.
			cs = getCustomers(transport, loginId, email, key, null);
			if (cs==null) throw new Exception(ctx.getResources().getString(R.string.sync_err_customers));
			List<String> dontSyncUids = cs.syncCustomers(database,db);
			cs = new CustomersSync(db,database,loginId,null,dontSyncUids);
			if (cs.getCustomers() != null) {			
				if (!sendCustomers(transport, db, email, key, cs)) throw new Exception(ctx.getResources().getString(R.string.sync_err_customers));
				cs.setCustomersSynchronized(database);
			}
			db.setParamVal(Params.PARAM_LAST_SYNC, String.valueOf(System.currentTimeMillis()));
			database.setTransactionSuccessful();
		} catch(Exception e) {
			throw e;
		}
		finally {
			database.endTransaction();
			database.close();
		}
	}

	/**
	 * Fills in uids for local drivers that have none: the server is asked for uids by driver
	 * email, and any email it cannot match gets a locally generated uid.
	 */
	public static void updateDriverUids(HttpSessionTransportSE transport, DatabaseHelper db, long loginId, String email, String key, String phoneId) throws Exception {
		SQLiteDatabase database = db.getWritableDatabase();
		Cursor c = db.getEmailsForNullUids(database, loginId);
		// With no such drivers the method returns early, closing the cursor and database without
		// any network call.
		if(c == null || !c.moveToFirst()){
			if(c != null) c.close();
			database.close();
			return;
		}
		// The emails go as a nested list whose every item is named "string", the element name the
		// service expects for a string array.
		SoapObject emails = new SoapObject(namespace, "emails");
		do {
			emails.addProperty("string",c.getString(0));
		}while (c.moveToNext());
		c.close();
		SoapObject request = new SoapObject(namespace, getDriverUidsMethod);
		request.addProperty("login", email);
		request.addProperty("key", key);
		request.addProperty("emails", emails);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The network call runs before the transaction begins, so no database transaction is held
		// open while waiting for the server.
		transport.call(getDriverUidsAction, envelope);
		SoapObject ret = (SoapObject)envelope.getResponse();
		try {
			database.beginTransaction();
			// Each reply entry holds the email under "key" and the server uid under "value"; these
			// rows get a null date, unlike the generated ones below.
			for (int i=0; i < ret.getPropertyCount(); i++) {
				SoapObject prop = (SoapObject) ret.getProperty(i);
				db.updateDriverUid(database, prop.getPropertyAsString("key"), prop.getPropertyAsString("value"),null);
			}
			// drivers still without uid get a locally generated one
			c = db.getEmailsForNullUids(database, loginId);
			if(c!=null && c.moveToFirst()){
				String driverEmail;
				do {
					driverEmail = c.getString(0);
					// The generated uid is an MD5 of phone id, the "_Driver" tag, account email,
					// driver email and the current time, so repeated runs give different values;
					// the current date is passed along with it.
					db.updateDriverUid(database, driverEmail, GlobalUtils.getMD5HashString(phoneId+"_Driver"+email+driverEmail+System.currentTimeMillis()), new Date());
				} while(c.moveToNext());
				c.close();
				database.setTransactionSuccessful();
			} else {
				if(c != null) {
					database.setTransactionSuccessful();
					c.close();
				}
			}
		} catch(Exception e){
			throw e;
		} finally {
			if(c != null && !c.isClosed()) c.close();
			database.endTransaction();
			database.close();
		}
	}

	/**
	 * Same steps as updateDriverUids for cars, keyed by the car's sign instead of an email, with
	 * "_Car" in the generated hash input.
	 */
	public static void updateCarUids(HttpSessionTransportSE transport, DatabaseHelper db, long loginId, String email, String key, String phoneId) throws Exception {
		SQLiteDatabase database = db.getWritableDatabase();
		Cursor c = db.getSignsForNullUids(database, loginId);
		if(c == null || !c.moveToFirst()){
			if(c != null) c.close();
			database.close();
			return;
		}
		SoapObject signs = new SoapObject(namespace, "signs");
		do {
			signs.addProperty("string",c.getString(0));
		}while (c.moveToNext());
		c.close();
		SoapObject request = new SoapObject(namespace, getCarUidsMethod);
		request.addProperty("login", email);
		request.addProperty("key", key);
		request.addProperty("signs", signs);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(getCarUidsAction, envelope);
		SoapObject ret = (SoapObject)envelope.getResponse();
		try {
			database.beginTransaction();
			for (int i=0; i < ret.getPropertyCount(); i++) {
				SoapObject prop = (SoapObject) ret.getProperty(i);
				db.updateCarUid(database, prop.getPropertyAsString("key"), prop.getPropertyAsString("value"),null);
			}
			// cars still without uid get a locally generated one
			c = db.getSignsForNullUids(database, loginId);
			if(c!=null && c.moveToFirst()){
				String sign;
				do {
					sign = c.getString(0);
					db.updateCarUid(database, sign, GlobalUtils.getMD5HashString(phoneId+"_Car"+email+sign+System.currentTimeMillis()), new Date());
				} while(c.moveToNext());
				c.close();
				database.setTransactionSuccessful();
			} else {
				if(c != null) {
					database.setTransactionSuccessful();
					c.close();
				}
			}
		} catch(Exception e){
			throw e;
		} finally {
			if(c != null && !c.isClosed()) c.close();
			database.endTransaction();
			database.close();
		}		
	}

	/**
	 * Same steps as updateDriverUids for customers, keyed by company name and sent as the
	 * companies list, with "_Customer" in the generated hash input.
	 */
	public static void updateCustomerUids(HttpSessionTransportSE transport, DatabaseHelper db, long loginId, String email, String key, String phoneId) throws Exception {
		SQLiteDatabase database = db.getWritableDatabase();
		Cursor c = db.getCompaniesForNullUids(database, loginId);
		if(c == null || !c.moveToFirst()){
			if(c != null) c.close();
			database.close();
			return;
		}
		SoapObject names = new SoapObject(namespace, "companies");
		do {
			names.addProperty("string",c.getString(0));
		}while (c.moveToNext());
		c.close();
		SoapObject request = new SoapObject(namespace, getCustomerUidsMethod);
		request.addProperty("login", email);
		request.addProperty("key", key);
		request.addProperty("companies", names);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		transport.call(getCustomerUidsAction, envelope);
		SoapObject ret = (SoapObject)envelope.getResponse();
		try {
			database.beginTransaction();
			for (int i=0; i < ret.getPropertyCount(); i++) {
				SoapObject prop = (SoapObject) ret.getProperty(i);
				db.updateCustomerUid(database, prop.getPropertyAsString("key"), prop.getPropertyAsString("value"),null);
			}
			// customers still without uid get a locally generated one
			c = db.getCompaniesForNullUids(database, loginId);
			if(c!=null && c.moveToFirst()){
				String company;
				do {
					company = c.getString(0);
					db.updateCustomerUid(database, company, GlobalUtils.getMD5HashString(phoneId+"_Customer"+email+company+System.currentTimeMillis()), new Date());
				} while(c.moveToNext());
				c.close();
				database.setTransactionSuccessful();
			} else {
				if(c != null) {
					database.setTransactionSuccessful();
					c.close();
				}
			}
		} catch(Exception e){
			throw e;
		} finally {
			if(c != null && !c.isClosed()) c.close();
			database.endTransaction();
			database.close();
		}		
	}
	
	/**
	 * Reports a purchased car to the service.
	 * @return result code returned by the service
	 */
	public static int buyCar(HttpsSessionTransportSE transport, String login, String key, SkuDetails skuDetails, final Purchase item) throws Exception {
		SoapObject request = new SoapObject(namespace, buyCarMethod);
		request.addProperty("login", login);
		request.addProperty("key", key);
		request.addProperty("orderId", item.getOrderId());
		// The purchase time is formatted in GMT and an explicit "+00:00" suffix is appended, so
		// the server reads it as UTC regardless of the device time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		request.addProperty("purchaseTime", sdf.format(item.getPurchaseTime())+"+00:00");
		request.addProperty("developerPayload", item.getDeveloperPayload());
		request.addProperty("purchaseToken", item.getToken());

		// The numeric price, currency and display price text go together, so the server gets both
		// the amount and how it was shown to the user.
		request.addProperty("price", skuDetails.getPriceNumber());
		request.addProperty("currency", skuDetails.getCurrency());
		request.addProperty("priceDisplayed", skuDetails.getPrice());
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The real-number marshal is registered because the price number is a floating-point
		// value.
		RealNumberMarshal realNumberMarshal = new RealNumberMarshal();
		realNumberMarshal.register(envelope);
		transport.call(buyCarAction, envelope);
		SoapPrimitive resp = (SoapPrimitive)envelope.getResponse();
		// Unlike the upload calls, the code is returned to the caller as is and is not turned into
		// an exception here.
		return Integer.parseInt(resp.toString());
	}

    /**
     * Always throws: codes 0 to 4 map to the message at that index, e.g. 2 gives the unauthorized
     * text, and anything else, such as -1 or 7, gives the unknown-error text. Even RESULT_OK
     * throws, so callers invoke it only for other codes.
     */
    public static void processException(final Context ctx, int result) throws Exception {
    	String[] s = new String[]{ctx.getString(R.string.result_ok),ctx.getString(R.string.result_init_error),ctx.getString(R.string.result_unauthorized),
			ctx.getString(R.string.result_transfer_error),ctx.getString(R.string.result_import_error)};
    	if (result<0 || result > s.length-1) throw new Exception(ctx.getString(R.string.result_unknown_error));
    	else throw new Exception(s[result]);
    }

}
