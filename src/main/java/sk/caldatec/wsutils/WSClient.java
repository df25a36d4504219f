/*
 * Wraps calls to a fleet web service made with ksoap2 over an HttpsSessionTransportSE that the
 * caller supplies. The calls cover a chunked file upload, checking and registering credentials,
 * sending a position, and two-way sync of drivers, cars and customers. Each call builds a
 * SoapObject under the shared namespace, puts it in a SOAP 1.1 envelope in .NET style, and calls
 * the transport with the matching action. The upload calls must run in order: beginUpload returns
 * the uploadId that processChunk and finishUpload then take. The uid and sync methods open the
 * writable database, apply local changes inside one transaction and close the database when they
 * finish.
 */
package sk.caldatec.wsutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import sk.caldatec.tracker.R;
import sk.caldatec.utils.CarsSync;
import sk.caldatec.utils.CustomersSync;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.DriversSync;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;

/**
 * All members are static and hold no mutable state, so callers pass the same transport and
 * credentials into each call.
 */
public class WSClient {
	/**
	 * Each operation has an Action and a Method constant. The Action is the SOAPAction handed to
	 * transport.call, and the Method is the name of the request element. Both must match the
	 * service, or the call reaches the wrong operation.
	 */
	private static final String processChunkdAction = "http://fleet-ws.example/ProcessChunk";
	private static final String processChunkMethod = "ProcessChunk";
	private static final String beginUploadAction = "http://fleet-ws.example/BeginUpload";
	private static final String beginUploadMethod = "BeginUpload";
	private static final String finishUploadAction = "http://fleet-ws.example/FinishUpload";
	private static final String finishUploadMethod = "FinishUpload";	
	
	private static final String testCredentialsAction = "http://fleet-ws.example/TestCredentials";
	private static final String testCredentialsMethod = "TestCredentials";
	
	private static final String registerUserAction = "http://fleet-ws.example/RegisterUser";
	private static final String registerUserMethod = "RegisterUser";
	
	private static final String sendPositionAction = "http://fleet-ws.example/SendPosition";
	private static final String sendPositionMethod = "SendPosition";
	
	private static final String getDriverUidsAction = "http://fleet-ws.example/GetDriverUids";
	private static final String getDriverUidsMethod = "GetDriverUids";	
	
	private static final String getCarUidsAction = "http://fleet-ws.example/GetCarUids";
	private static final String getCarUidsMethod = "GetCarUids";	
	
	private static final String getCustomerUidsAction = "http://fleet-ws.example/GetCustomerUids";
	private static final String getCustomerUidsMethod = "GetCustomerUids";
	
	private static final String getDriversAction = "http://fleet-ws.example/GetDrivers";
	private static final String getDriversMethod = "GetDrivers";	

	private static final String getCarsAction = "http://fleet-ws.example/GetCars";
	private static final String getCarsMethod = "GetCars";
	
	private static final String getCustomersAction = "http://fleet-ws.example/GetCustomers";
	private static final String getCustomersMethod = "GetCustomers";
	
	private static final String sendDriversAction = "http://fleet-ws.example/SendDrivers";
	private static final String sendDriversMethod = "SendDrivers";	
	
	private static final String sendCarsAction = "http://fleet-ws.example/SendCars";
	private static final String sendCarsMethod = "SendCars";
		
	private static final String sendCustomersAction = "http://fleet-ws.example/SendCustomers";
	private static final String sendCustomersMethod = "SendCustomers";
	
    /**
     * Every request object is created under this namespace, including the nested "emails", "signs"
     * and "companies" arrays.
     */
    public static final String namespace = "http://fleet-ws.example/";
    
    /**
     * These codes come from the upload operations. Each value is also an index into results and
     * into the message array in processException, so the three orders must stay aligned.
     */
    public static final int RESULT_OK = 0x00;
    public static final int RESULT_INIT_ERROR = 0x01;
    public static final int RESULT_UNAUTHORIZED = 0x02;
    public static final int RESULT_TRANSFER_ERROR = 0x03;
    public static final int RESULT_IMPORT_ERROR = 0x04;
	
    /**
     * Holds string resource ids indexed by result code; for example, results[RESULT_UNAUTHORIZED],
     * which is index 2, is R.string.result_unauthorized.
     */
    public static final int[] results = new int[] {
    	R.string.result_ok,
    	R.string.result_init_error,
    	R.string.result_unauthorized,
    	R.string.result_transfer_error,
    	R.string.result_import_error
    };
    
	/**
	 * Asks the server to open an upload of fileName for this login and key. It returns the
	 * uploadId from a complex response, and processChunk and finishUpload need that id afterwards.
	 * Any code other than RESULT_OK goes to processException, which throws in every case, so the
	 * method returns normally only on success.
	 */
	public static String beginUpload(Context ctx, HttpsSessionTransportSE transport, String email, String fileName,
	    String key) throws Exception
	{
		String result = null;
		SoapObject request = new SoapObject(namespace, beginUploadMethod);
		request.addProperty("login", email);
		request.addProperty("fileName", fileName);
		request.addProperty("key", key);

		// With dotNet set, ksoap2 qualifies the parameters with the namespace, which is the form
		// an ASP.NET service binds. Every method here sets it.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(beginUploadAction, envelope);

		SoapObject response = (SoapObject) envelope.getResponse();

		// A -1 fallback lies outside 0..4, so processException reports such a reply as an unknown
		// error.
		int respCode = GlobalUtils.parseInt(response, "result", -1);
		if(respCode == RESULT_OK)
			result = GlobalUtils.parseString(response, "uploadId");
		else
			processException(ctx, respCode);
		return result;
	}
	
	/**
	 * Sends one chunk of the upload started by beginUpload. The reply is a bare integer, not a
	 * complex object. The method returns true on RESULT_OK and otherwise throws through
	 * processException, so it never returns false.
	 */
	public static boolean processChunk(Context ctx, HttpsSessionTransportSE transport, String uploadId,
		byte[] chunk) throws Exception
	{
		boolean result = false;

		SoapObject request = new SoapObject(namespace, processChunkMethod);		
		
		request.addProperty("uploadId", uploadId);
		request.addProperty("chunk", chunk);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The envelope needs MarshalBase64 registered so it can serialize the byte[] chunk as
		// base64Binary; without it the chunk property cannot be written.
		MarshalBase64 base64Marshal = new MarshalBase64();
		base64Marshal.register(envelope);

		transport.call(processChunkdAction, envelope);

		// A non-numeric reply throws NumberFormatException, and a null reply throws
		// NullPointerException from toString().
		int response = Integer.parseInt(((SoapPrimitive) envelope.getResponse()).toString());

		if(response == RESULT_OK)
			result = true;
		else
			processException(ctx, response);
	
		return result;
	}
	
	/**
	 * Ends the upload identified by uploadId. It handles the integer reply the same way as
	 * processChunk: true on RESULT_OK, otherwise an exception.
	 */
	public static boolean finishUpload(Context ctx, HttpsSessionTransportSE transport, String uploadId) throws Exception {
		boolean result = false;

		SoapObject request = new SoapObject(namespace, finishUploadMethod);
		
		request.addProperty("uploadId", uploadId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(finishUploadAction, envelope);
		
		int response = Integer.parseInt(((SoapPrimitive) envelope.getResponse()).toString());
		
		if(response == RESULT_OK)
			result = true;
		else
			processException(ctx, response);
	
		return result;
	}
	
	/**
	 * Sends the email and a key that GlobalUtils.getWSKey derives from the email and password
	 * hash, and reads back an integer. A positive value is passed to dh.processLogin along with
	 * the credentials. Zero or a negative value is returned without touching the database.
	 */
	public static int testCredentials(HttpsSessionTransportSE transport, String email, String pwdHash,
	    DatabaseHelper dh) throws Exception
	{
        int result = -1;
        SoapObject request = new SoapObject(namespace, testCredentialsMethod);
        
        request.addProperty("email", email);
        request.addProperty("key", GlobalUtils.getWSKey(email, pwdHash));
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        
        transport.call(testCredentialsAction, envelope);
        
        result = Integer.parseInt(((SoapPrimitive)envelope.getResponse()).toString());
        
        if(result > 0) {
        	dh.processLogin(email, pwdHash, result, null, true);
        }
		
		return result;
	}
	
	/**
	 * Registers a user and sends the password hash itself as "pwd", whereas testCredentials sends
	 * a derived key. A positive reply is stored through dh.processLogin in the same way as in
	 * testCredentials.
	 */
	public static int registerUser(HttpsSessionTransportSE transport, String email, String firstName,
	    String lastName, String company, String pwdHash, String lang, DatabaseHelper dh) throws Exception
	{
        int result = -1;
        SoapObject request = new SoapObject(namespace, registerUserMethod);
        
        request.addProperty("email", email);
        request.addProperty("firstName", firstName);
        request.addProperty("lastName", lastName);
        request.addProperty("company", company);
        request.addProperty("pwd", pwdHash);
        request.addProperty("lang", lang);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        
        transport.call(registerUserAction, envelope);
        
        result = Integer.parseInt(((SoapPrimitive)envelope.getResponse()).toString());
        
        if(result > 0) {
        	dh.processLogin(email, pwdHash, result, null, true);
        }
		
		return result;
	}
	
	/**
	 * Does nothing when loc is null. The server's reply is never read, so only exceptions from the
	 * transport reach the caller.
	 */
	public static void sendPosition(HttpsSessionTransportSE transport, String login, String key, String driverEmail,
	    String sign, Location loc) throws Exception
	{
        if(loc != null) {
            SoapObject request = new SoapObject(namespace, sendPositionMethod);
            
            request.addProperty("login", login);
            request.addProperty("key", key);
            request.addProperty("driverEmail", driverEmail);
            request.addProperty("sign", sign);
            request.addProperty("latY", loc.getLatitude());
            request.addProperty("longX", loc.getLongitude());
            request.addProperty("altZ", loc.getAltitude());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // The double latitude, longitude and altitude properties need this marshal registered
            // on the envelope to be serialized.
            RealNumberMarshal realNumberMarshall = new RealNumberMarshal();
            realNumberMarshall.register(envelope);
            
            transport.call(sendPositionAction, envelope);
        }	    
	}
	
	/**
	 * Fetches the drivers for this login. A lastSync date is formatted with
	 * Params.SYNC_DATE_FORMAT and sent; when lastSync is null the element is left out. A null
	 * response gives null, and anything else is wrapped in a DriversSync bound to loginId.
	 * syncDrivers passes null for lastSync.
	 */
	public static DriversSync getDrivers(HttpsSessionTransportSE transport, long loginId, String email,
		String key, Date lastSync) throws Exception
	{	
		SoapObject request = new SoapObject(namespace, getDriversMethod);
		SimpleDateFormat df = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);

		request.addProperty("login", email);
		request.addProperty("key", key);

		if(lastSync != null) {
			request.addProperty("lastSync", df.format(lastSync));
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(getDriversAction, envelope);
		
		SoapObject response = (SoapObject) envelope.getResponse();
		
		return (response == null) ? null : new DriversSync(loginId, response);
	}
	
	/**
	 * Works like getDrivers but fetches customers and wraps the response in a CustomersSync.
	 */
	public static CustomersSync getCustomers(HttpsSessionTransportSE transport, long loginId, String email,
		String key, Date lastSync) throws Exception
	{	
		SoapObject request = new SoapObject(namespace, getCustomersMethod);
		SimpleDateFormat df = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);

		request.addProperty("login", email);
		request.addProperty("key", key);

		if(lastSync != null) {
			request.addProperty("lastSync", df.format(lastSync));
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(getCustomersAction, envelope);
		
		SoapObject response = (SoapObject) envelope.getResponse();
		
		return (response == null) ? null : new CustomersSync(loginId, response);
	}
	
	/**
	 * Works like getDrivers but fetches cars and wraps the response in a CarsSync.
	 */
	public static CarsSync getCars(HttpsSessionTransportSE transport, long loginId, String email,
		String key, Date lastSync) throws Exception
	{	
		SoapObject request = new SoapObject(namespace, getCarsMethod);
		SimpleDateFormat df = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);

		request.addProperty("login", email);
		request.addProperty("key", key);

		if(lastSync != null) {
			request.addProperty("lastSync", df.format(lastSync));
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(getCarsAction, envelope);
		
		SoapObject response = (SoapObject) envelope.getResponse();
		
		return (response == null) ? null : new CarsSync(loginId, response);
	}
	
	/**
	 * Uploads data.getSoapObject() as "drivers". If that object is null the element is left out,
	 * but the request is still sent. The result is true only when the reply text equals "true",
	 * ignoring case, as Boolean.parseBoolean decides.
	 */
	public static boolean sendDrivers(HttpsSessionTransportSE transport, DatabaseHelper h, String email,
		String key, DriversSync data) throws Exception
	{
		SoapObject request = new SoapObject(namespace, sendDriversMethod);

		request.addProperty("login", email);
		request.addProperty("key", key);

		SoapObject drivers = data.getSoapObject();
		
		if(drivers != null) {
			request.addProperty("drivers", drivers);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(sendDriversAction, envelope);

		String result = ((SoapPrimitive) envelope.getResponse()).toString();

		return Boolean.parseBoolean(result);
	}
	
	/**
	 * Works like sendDrivers, with the payload sent under "cars".
	 */
	public static boolean sendCars(HttpsSessionTransportSE transport, DatabaseHelper h, String email,
		String key, CarsSync data) throws Exception
	{
		SoapObject request = new SoapObject(namespace, sendCarsMethod);

		request.addProperty("login", email);
		request.addProperty("key", key);

		SoapObject cars = data.getSoapObject();

		if(cars != null) {
			request.addProperty("cars", cars);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(sendCarsAction, envelope);

		String result = ((SoapPrimitive) envelope.getResponse()).toString();

		return Boolean.parseBoolean(result);
	}
	
	/**
	 * Works like sendDrivers, with the payload sent under "customers".
	 */
	public static boolean sendCustomers(HttpsSessionTransportSE transport, DatabaseHelper h, String email,
		String key, CustomersSync data) throws Exception
	{
		SoapObject request = new SoapObject(namespace, sendCustomersMethod);

		request.addProperty("login", email);
		request.addProperty("key", key);

		SoapObject customers = data.getSoapObject();

		if(customers != null) {
			request.addProperty("customers", customers);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		transport.call(sendCustomersAction, envelope);

		String result = ((SoapPrimitive) envelope.getResponse()).toString();

		return Boolean.parseBoolean(result);
	}
	
	/**
	 * Gathers the driver emails under loginId that have no uid, asks the server for their uids and
	 * writes the returned pairs. It then gives a locally made MD5 uid to every email still without
	 * one, and all the writes happen in one transaction. When no email lacks a uid, it sends no
	 * request and just closes the database.
	 */
	public static void updateDriverUids(HttpsSessionTransportSE transport, DatabaseHelper dh, long loginId,
	    String email, String key, String phoneId) throws Exception
	{
		SQLiteDatabase db = dh.getWritableDatabase();
		Cursor c = dh.getEmailsForNullUids(db, loginId);
		
		if(c != null && c.moveToFirst()){			
			SoapObject emails = new SoapObject(namespace, "emails");
			do {
				// Each email is added as a repeated "string" child, which the service reads as a
				// string array.
				emails.addProperty("string", c.getString(0));
			}while(c.moveToNext());
			c.close();
			
			SoapObject request = new SoapObject(namespace, getDriverUidsMethod);
			
			request.addProperty("login", email);
			request.addProperty("key", key);

			request.addProperty("emails", emails);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// The finally block below has not started yet, so a failed call must close the
			// database here before rethrowing.
			try {
				transport.call(getDriverUidsAction, envelope);
			} catch (Exception ex) {
				db.close();
				throw ex;
			}
			
			// The response is read as a list of key/value pairs, where the key is the queried
			// email and the value is its uid. The last argument of updateDriverUid is null here
			// and the current date for uids made locally.
			SoapObject response = (SoapObject) envelope.getResponse();

			try {
				db.beginTransaction();				
				for(int i=0; i<response.getPropertyCount(); i++) {
					SoapObject p = (SoapObject)response.getProperty(i);
					dh.updateDriverUid(db, p.getPropertyAsString("key"), p.getPropertyAsString("value"), null);
				}
				
				// drivers still without a server uid get a locally generated one
				c = dh.getEmailsForNullUids(db, loginId);
				// This query runs inside the same transaction, so it sees the uids just written.
				// Only emails the server gave no uid for are left.
				if(c != null && c.moveToFirst()) {
					do {
						// Example hash input for phoneId "P1", login email "u@x", driver "d@x" and
						// 1000 ms: "P1_Driveru@xd@x1000".
						dh.updateDriverUid(db, c.getString(0),
						    GlobalUtils.getMD5HashString(phoneId + "_Driver" + email + c.getString(0) +
						    String.valueOf(System.currentTimeMillis())), new Date());
					}while(c.moveToNext());
					c.close();
					// Marking the transaction successful lets endTransaction in the finally block
					// commit both the server uids and the local ones.
					db.setTransactionSuccessful();
				}
				else if(c != null) {
					// When no email is left, the server uids still commit. When the query returns
					// null, neither branch marks success, so endTransaction rolls back the writes
					// above.
					db.setTransactionSuccessful();
					c.close();
				}
			}
			catch(Exception ex) {
				// This catch only rethrows; all cleanup happens in the finally block.
				throw ex;
			}
			finally {
				// The cursor is still open only if an exception cut the loop short. The
				// transaction must end before the database is closed.
				if(c != null && !c.isClosed()) c.close();
				db.endTransaction();
				db.close();
			}
		}
		else {
			// No email lacks a uid, so nothing is sent; the method closes the cursor and the
			// database.
			if(c != null) c.close();
			db.close();
		}
	}
	
	/**
	 * Follows the same flow as updateDriverUids, but uses car signs from getSignsForNullUids, the
	 * GetCarUids operation and "_Car" in the hash input.
	 */
	public static void updateCarUids(HttpsSessionTransportSE transport, DatabaseHelper dh, long loginId,
	    String email, String key, String phoneId) throws Exception
	{
		SQLiteDatabase db = dh.getWritableDatabase();		
		Cursor c = dh.getSignsForNullUids(db, loginId);
		
		if(c != null && c.moveToFirst()){			
			SoapObject signs = new SoapObject(namespace, "signs");
			do {
				signs.addProperty("string", c.getString(0));
			}while(c.moveToNext());
			c.close();
			
			SoapObject request = new SoapObject(namespace, getCarUidsMethod);
			
			request.addProperty("login", email);
			request.addProperty("key", key);

			request.addProperty("signs", signs);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			try {
				transport.call(getCarUidsAction, envelope);
			} catch (Exception ex) {
				db.close();
				throw ex;
			}
			
			SoapObject response = (SoapObject) envelope.getResponse();

			try {
				db.beginTransaction();				
				for(int i=0; i<response.getPropertyCount(); i++) {
					SoapObject p = (SoapObject)response.getProperty(i);
					dh.updateCarUid(db, p.getPropertyAsString("key"), p.getPropertyAsString("value"), null);
				}
				
				// cars still without a server uid get a locally generated one
				c = dh.getSignsForNullUids(db, loginId);
				
				if(c != null && c.moveToFirst()) {
					do {
						// For example, phoneId "P1", login "u@x", sign "AB1" and 1000 ms give the
						// hash input "P1_Caru@xAB11000".
						dh.updateCarUid(db, c.getString(0),
						    GlobalUtils.getMD5HashString(phoneId + "_Car" + email + c.getString(0) +
						    	String.valueOf(System.currentTimeMillis())), new Date());
					}while(c.moveToNext());
					c.close();
					db.setTransactionSuccessful();
				}
				else if(c != null) {
					db.setTransactionSuccessful();
					c.close();
				}
			}
			catch(Exception ex) {
				throw ex;
			}
			finally {
				if(c != null && !c.isClosed()) c.close();
				db.endTransaction();
				db.close();
			}
		}
		else {
			if(c != null) c.close();
			db.close();
		}
	}
	
	/**
	 * Follows the same flow as updateDriverUids, but uses company names, the GetCustomerUids
	 * operation and "_Customer" in the hash input.
	 */
	public static void updateCustomerUids(HttpsSessionTransportSE transport, DatabaseHelper dh, long loginId,
	    String email, String key, String phoneId) throws Exception
	{
		SQLiteDatabase db = dh.getWritableDatabase();		
		Cursor c = dh.getCompaniesForNullUids(db, loginId);
		
		if(c != null && c.moveToFirst()){
			SoapObject companies = new SoapObject(namespace, "companies");
			do {
				companies.addProperty("string", c.getString(0));
			}while(c.moveToNext());
			c.close();
			
			SoapObject request = new SoapObject(namespace, getCustomerUidsMethod);
			
			request.addProperty("login", email);
			request.addProperty("key", key);
			
			request.addProperty("companies", companies);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			try {
				transport.call(getCustomerUidsAction, envelope);
			} catch (Exception ex) {
				db.close();
				throw ex;
			}
			
			SoapObject response = (SoapObject) envelope.getResponse();

			try {
				db.beginTransaction();				
				for(int i=0; i<response.getPropertyCount(); i++) {
					SoapObject p = (SoapObject)response.getProperty(i);
					dh.updateCustomerUid(db, p.getPropertyAsString("key"), p.getPropertyAsString("value"), null);
				}
				
				// customers still without a server uid get a locally generated one
				c = dh.getCompaniesForNullUids(db, loginId);
				if(c != null && c.moveToFirst()) {
					do {
						// For example, phoneId "P1", login "u@x", company "Co" and 1000 ms give
						// the hash input "P1_Customeru@xCo1000".
						dh.updateCustomerUid(db, c.getString(0),
						    GlobalUtils.getMD5HashString(phoneId + "_Customer" + email + c.getString(0) +
						    		String.valueOf(System.currentTimeMillis())), new Date());
					}while(c.moveToNext());
					c.close();
					db.setTransactionSuccessful();
				}
				else if(c != null) {
					db.setTransactionSuccessful();
					c.close();
				}
			}
			catch(Exception ex) {
				throw ex;
			}
			finally {
				if(c != null && !c.isClosed()) c.close();
				db.endTransaction();
				db.close();
			}
		}
		else {
			if(c != null) c.close();
			db.close();
		}
	}
	
	/**
	 * Runs the whole driver sync in one transaction on db. It downloads every driver (without
	 * lastSync) and merges them locally with DriversSync.syncDrivers, which returns uids to leave
	 * out. It then builds a new DriversSync from the local database minus those uids, uploads it
	 * if it holds drivers, and records the sync time. Any failure throws before
	 * setTransactionSuccessful, so endTransaction rolls back the changes made through db.
	 */
	public static void syncDrivers(HttpsSessionTransportSE transport, DatabaseHelper dh, long loginId,
	    String email, String key, Date lastSync)throws Exception
	{
		SQLiteDatabase db = dh.getWritableDatabase();
		
		try {
			Context ctx = dh.getCtx();
			
			db.beginTransaction();
			DriversSync data = WSClient.getDrivers(transport, loginId, email, key, null);
			// A null server response counts as a failed sync and is reported with the localized
			// drivers error text.
			if(data == null)
				throw new Exception(ctx.getResources().getString(R.string.sync_err_drivers));
			List<String> dontSyncUids = data.syncDrivers(db, dh);
			data = new DriversSync(dh, db, loginId, null, dontSyncUids);
			if(data.getDrivers() != null) {
				// The upload is skipped when there are no local drivers to send. A reply other
				// than "true" counts as failure and throws.
				if(!WSClient.sendDrivers(transport, dh, email, key, data))
					throw new Exception(ctx.getResources().getString(R.string.sync_err_drivers));					
			}
			// This line is reached only after both the download and the optional upload have
			// succeeded.
			dh.setParamVal(Params.PARAM_LAST_SYNC, String.valueOf(System.currentTimeMillis()));
			db.setTransactionSuccessful();
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Follows the same steps as syncDrivers for cars, using CarsSync and R.string.sync_err_cars.
	 */
	public static void syncCars(HttpsSessionTransportSE transport, DatabaseHelper dh, long loginId,
	    String email, String key, Date lastSync)throws Exception
	{
		SQLiteDatabase db = dh.getWritableDatabase();
		
		try {
			Context ctx = dh.getCtx();
			
			db.beginTransaction();
			CarsSync data = WSClient.getCars(transport, loginId, email, key, null);
			if(data == null)
				throw new Exception(ctx.getResources().getString(R.string.sync_err_cars));
			List<String> dontSyncUids = data.syncCars(db, dh);
			data = new CarsSync(dh, db, loginId, null, dontSyncUids);
			if(data.getCars() != null) {
				if(!WSClient.sendCars(transport, dh, email, key, data))
					throw new Exception(ctx.getResources().getString(R.string.sync_err_cars));					
			}
			dh.setParamVal(Params.PARAM_LAST_SYNC, String.valueOf(System.currentTimeMillis()));
			db.setTransactionSuccessful();
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Follows the same steps as syncDrivers for customers, using CustomersSync and
	 * R.string.sync_err_customers.
	 */
	public static void syncCustomers(HttpsSessionTransportSE transport, DatabaseHelper dh, long loginId,
	    String email, String key, Date lastSync)throws Exception
	{
		SQLiteDatabase db = dh.getWritableDatabase();
		
		try {
			Context ctx = dh.getCtx();
			
			db.beginTransaction();
			CustomersSync data = WSClient.getCustomers(transport, loginId, email, key, null);
			if(data == null)
				throw new Exception(ctx.getResources().getString(R.string.sync_err_customers));
			List<String> dontSyncUids = data.syncCustomers(db, dh);
			data = new CustomersSync(dh, db, loginId, null, dontSyncUids);
			if(data.getCustomers() != null) {
				if(!WSClient.sendCustomers(transport, dh, email, key, data))
					throw new Exception(ctx.getResources().getString(R.string.sync_err_customers));					
			}
			dh.setParamVal(Params.PARAM_LAST_SYNC, String.valueOf(System.currentTimeMillis()));
			db.setTransactionSuccessful();
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Always throws and never returns. Codes 0..4 map to localized messages in the same order as
	 * the RESULT_* constants, so 2 gives the unauthorized text and 0 gives the "ok" text. Any
	 * other value, such as -1 or 7, gives the unknown-error text.
	 */
	public static void processException(Context ctx, int result) throws Exception {
		String[] msgs = new String[] {
		        	ctx.getString(R.string.result_ok),
		        	ctx.getString(R.string.result_init_error),
		        	ctx.getString(R.string.result_unauthorized),
		        	ctx.getString(R.string.result_transfer_error),
		        	ctx.getString(R.string.result_import_error)
		};
		
		// msgs.length - 1 is 4, so this check accepts exactly the codes 0 through 4.
		if(result >= 0 && result <= msgs.length - 1)
			throw new Exception(msgs[result]);
		else
			throw new Exception(ctx.getString(R.string.result_unknown_error));			
	}
}
