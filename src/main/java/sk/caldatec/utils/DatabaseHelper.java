/*
 * Stores a trip tracker's data in one SQLite file: tracks with their positions and per-position
 * values, plus drivers, cars, customers, logins and a name/value param table that holds the
 * current login, driver, car and track. onCreate builds the schema and onUpgrade migrates older
 * files. The overridden getWritableDatabase turns foreign keys on, so deletes cascade down to
 * positions. Many methods read the current login id from the params and scope driver, car and
 * customer rows to it. A trip runs startTrack, then position writers, then finishTrack, which
 * clears the track params; export helpers chain MD5 hashes and write XML fragments.
 */
package sk.caldatec.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import sk.caldatec.tracker.EMISTrackerActivity;
import sk.caldatec.tracker.R;
import sk.caldatec.wsutils.TestAuthTask;
import sk.caldatec.wsutils.WSHttpClient;

/**
 * SQLiteOpenHelper subclass: the framework calls onCreate for a new file and onUpgrade when the
 * stored schema version is below VERSION. Each instance also keeps its Context and the device id
 * used in generated uids.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Values stored in track.track_type and used as indexes into TRACK_TYPES. startTrack attaches
	 * a customer only for TRACK_TYPE_COMPANY, and the column default 0 makes company the type of
	 * tracks migrated by upgradeTrackV3.
	 */
	public static final int TRACK_TYPE_COMPANY = 0;
	public static final int TRACK_TYPE_PRIVATE = 1;
	
	/**
	 * String resource ids ordered by track type, so TRACK_TYPES[TRACK_TYPE_PRIVATE], index 1, is
	 * the private-track label.
	 */
	public static final int[] TRACK_TYPES = new int[] {R.string.choiceCompanyTrack, R.string.choicePrivateTrack};
	
	public static final String[] BREAK_TYPES = new String[] {"break_pause", "break_lunch", "break_failure"};
			
	/**
	 * Static map from activity codes to localized labels. Each constructor call refills it from
	 * that instance's resources, so the latest helper's locale wins; the thirteen ACTIVITY_ codes
	 * declared below are its keys.
	 */
	public static final Hashtable<String, String> ACTIVITIES = new Hashtable<String, String>(12);
	
	public static final String SVC_STOP_WAKE_UP = "wake_up";
	public static final String SVC_STOP_SHUTDOWN = "shutdown";
	public static final String SVC_STOP_CRASH = "crash";
	public static final String SVC_STOP_SERVICE_DESTROYED = "service_destroyed";
	
	public static final String SVC_EVENT_LOW_MEMORY = "low_memory";
	
	/**
	 * Activity codes are written to position.activity and appended to the text hashed by
	 * getPosUid. Changing a value therefore changes the uids of positions recorded afterwards and
	 * the key under which ACTIVITIES holds its label.
	 */
	public static final String ACTIVITY_ENGINE_START = "engine_start";
	public static final String ACTIVITY_ENGINE_STOP = "engine_stop";
	public static final String ACTIVITY_RECORDED_POS = "recorded_pos";
	public static final String ACTIVITY_MANUAL_PHOTO = "manual_photo";
	public static final String ACTIVITY_TRACK_START = "track_start";
	public static final String ACTIVITY_TRACK_FINISH = "track_finish";
	public static final String ACTIVITY_LOAD_START = "load_start";
	public static final String ACTIVITY_LOAD_FINISH = "load_finish";
	public static final String ACTIVITY_UNLOAD_START = "unload_start";
	public static final String ACTIVITY_UNLOAD_FINISH = "unload_finish";
	public static final String ACTIVITY_FUELLING = "fuelling";
	public static final String ACTIVITY_BREAK_START = "break_start";
	public static final String ACTIVITY_BREAK_STOP = "break_stop";
	
	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade,
	 * which switches on the new version, so a new version needs its own case that also replays the
	 * earlier steps for older files.
	 */
	private static final int VERSION = 4;
	
	public static final String DATABASE_NAME = "EMISTracker.db";
	 
	/**
	 * Column names for login rows. pwd holds whatever hash processLogin receives, and server_id is
	 * the optional id that processLogin tries first when matching a login.
	 */
	public static final String LOGIN_TABLE_NAME = "login";
    public static final String LOGIN_COL_ID = "_id";
    public static final String LOGIN_COL_EMAIL = "email";
    public static final String LOGIN_COL_PWD = "pwd";
    public static final String LOGIN_COL_SERVER_ID = "server_id";
    
	/**
	 * Column names of position, one row per recorded point or event of a track. Coordinates stay
	 * null when no location was available, and distance and speed are filled by insertPosition.
	 */
	public static final String POS_TABLE_NAME = "position";
	public static final String POS_COL_ID = "_id";
	public static final String POS_COL_TRACK_ID = "track_id";
	public static final String POS_COL_UID = "uid";
    public static final String POS_COL_LAT_Y = "lat_y";
    public static final String POS_COL_LONG_X = "long_x";
    public static final String POS_COL_ALT_Z = "alt_z";
    public static final String POS_COL_TIMESTAMP = "timestamp";
    public static final String POS_COL_ACTIVITY = "activity";
    public static final String POS_COL_NOTE = "note";
    public static final String POS_COL_PIC_PATH = "pic_path";
    public static final String POS_COL_DIST = "distance";
    public static final String POS_COL_SPEED = "speed";
    
	/**
	 * Column names of pos_value, which holds name/type/value text triples attached to a position;
	 * setPosVal keeps at most one row per position and name.
	 */
	public static final String POS_VALUE_TABLE_NAME = "pos_value";
	public static final String POS_VALUE_COL_ID = "_id";
	public static final String POS_VALUE_COL_POS_ID = "pos_id";
	public static final String POS_VALUE_COL_NAME = "name";
    public static final String POS_VALUE_COL_TYPE = "type";
    public static final String POS_VALUE_COL_VALUE = "value";	
    
	/**
	 * Column names for tracks. start_pos and end_pos hold position _id values set by
	 * setTrackStartPos and setTrackEndPos, and exported is set to 1 by setTracksExported.
	 */
	public static final String TRACK_TABLE_NAME = "track";
	public static final String TRACK_COL_ID = "_id";
	public static final String TRACK_COL_CAR_ID = "car_id";
    public static final String TRACK_COL_DRIVER_ID = "driver_id";
    public static final String TRACK_COL_CUSTOMER_ID = "customer_id";
    public static final String TRACK_COL_START_POS = "start_pos";
    public static final String TRACK_COL_START_LAT = "start_lat";
    public static final String TRACK_COL_START_LONG = "start_long";
    public static final String TRACK_COL_START_TIME = "start_time";
    public static final String TRACK_COL_START_PIC_PATH = "start_pic_path";
    public static final String TRACK_COL_END_POS = "end_pos";
    public static final String TRACK_COL_END_PIC_PATH = "end_pic_path";
    public static final String TRACK_COL_EXPORTED = "exported";
    public static final String TRACK_COL_END_LAT = "end_lat";
    public static final String TRACK_COL_END_LONG = "end_long";
    public static final String TRACK_COL_END_TIME = "end_time";
    public static final String TRACK_COL_TYPE = "track_type";
    
	/**
	 * Column names of the customer table built by createV3Tables. uid identifies a row during
	 * sync, and last_update is a millisecond timestamp compared with the sync head in
	 * getCustomers(db, ...).
	 */
	public static final String CUSTOMER_TABLE_NAME = "customer";
	public static final String CUSTOMER_COL_ID = "_id";
	public static final String CUSTOMER_COL_LOGIN_ID = "login_id";
	public static final String CUSTOMER_COL_UID = "uid";
    public static final String CUSTOMER_COL_COMPANY = "company";
    public static final String CUSTOMER_COL_FIRST_NAME = "first_name";
    public static final String CUSTOMER_COL_LAST_NAME = "last_name";
    public static final String CUSTOMER_COL_STREET = "street";
    public static final String CUSTOMER_COL_CITY = "city";
    public static final String CUSTOMER_COL_ZIP = "zip";
    public static final String CUSTOMER_COL_ICO = "ico";
    public static final String CUSTOMER_COL_VAT = "vat";
    public static final String CUSTOMER_COL_PHONE = "phone";
    public static final String CUSTOMER_COL_EMAIL = "email";
    public static final String CUSTOMER_COL_URL = "url";
    public static final String CUSTOMER_COL_LAST_UPDATE = "last_update";
    /**
     * sync is reset to 0 by local edits such as updateCustomer(id, ...), updateDriver(id, ...) and
     * updateCar(id, ...), and takes the incoming flag when the db-taking insert and update methods
     * write rows.
     */
    public static final String CUSTOMER_COL_SYNC = "sync";
	
	public static final String CAR_TABLE_NAME = "car";
	public static final String CAR_COL_ID = "_id";
	public static final String CAR_COL_LOGIN_ID = "login_id";
	public static final String CAR_COL_UID = "uid";
    public static final String CAR_COL_NAME = "name";
    public static final String CAR_COL_SIGN = "sign";
    public static final String CAR_COL_LAST_UPDATE = "last_update";
    public static final String CAR_COL_SYNC = "sync";

	public static final String DRIVER_TABLE_NAME = "driver";
	public static final String DRIVER_COL_ID = "_id";
	public static final String DRIVER_COL_LOGIN_ID = "login_id";
	public static final String DRIVER_COL_UID = "uid";
    public static final String DRIVER_COL_EMAIL = "email";
    public static final String DRIVER_COL_FIRST_NAME = "first_name";
    public static final String DRIVER_COL_LAST_NAME = "last_name";
    public static final String DRIVER_COL_COMPANY = "company";
    public static final String DRIVER_COL_LAST_UPDATE = "last_update";
    public static final String DRIVER_COL_SYNC = "sync";
    
	/**
	 * Key/value settings table. setParamVal(param, value, transact) deletes every row of a name
	 * before inserting one; setParamVal(db, param, value) updates every matching row or inserts
	 * one.
	 */
	public static final String PARAM_TABLE_NAME = "param";
	public static final String PARAM_COL_ID = "_id";
	public static final String PARAM_COL_NAME = "param_name";
    public static final String PARAM_COL_VALUE = "param_value";
    
    /**
     * Names used in pos_value.name. getTracks sums the rows named by the literal 'fuel', which
     * matches POS_VAL_FUEL.
     */
    public static final String POS_VAL_DISTANCE = "distance";
    public static final String POS_VAL_FUEL = "fuel";
    public static final String POS_VAL_WEIGHT = "weight";
    
    /**
     * Context used for localized labels that are spliced into query results and for the fallback
     * display strings.
     */
    protected Context ctx;
    /**
     * Device id from TelephonyManager. It is prefixed to the text hashed for position, driver, car
     * and customer uids and for getExportCheck, and a null id is appended as the text "null".
     */
    protected String phoneId;
	
    public Context getCtx() {
		return ctx;
	}
	
    /**
     * Passes DATABASE_NAME and VERSION to the framework, which opens or creates the file on the
     * first getReadableDatabase or getWritableDatabase call, not here.
     */
    public DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, VERSION);
		this.ctx = ctx;
		// getDeviceId requires the phone-state permission on Android. Its value is read once here
		// and kept for the helper's lifetime.
		TelephonyManager tMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		phoneId = tMan.getDeviceId();
		// Each construction overwrites the shared ACTIVITIES entries with this context's strings.
		ACTIVITIES.put(ACTIVITY_ENGINE_START, ctx.getResources().getString(R.string.activity_engine_start)); 
		ACTIVITIES.put(ACTIVITY_ENGINE_STOP, ctx.getResources().getString(R.string.activity_engine_stop));
		ACTIVITIES.put(ACTIVITY_MANUAL_PHOTO, ctx.getResources().getString(R.string.activity_manual_photo));
		ACTIVITIES.put(ACTIVITY_TRACK_START, ctx.getResources().getString(R.string.activity_track_start));
		ACTIVITIES.put(ACTIVITY_TRACK_FINISH, ctx.getResources().getString(R.string.activity_track_finish));
		ACTIVITIES.put(ACTIVITY_LOAD_START, ctx.getResources().getString(R.string.activity_load_start));
		ACTIVITIES.put(ACTIVITY_LOAD_FINISH, ctx.getResources().getString(R.string.activity_load_finish));
		ACTIVITIES.put(ACTIVITY_UNLOAD_START, ctx.getResources().getString(R.string.activity_unload_start));
		ACTIVITIES.put(ACTIVITY_UNLOAD_FINISH, ctx.getResources().getString(R.string.activity_unload_finish));
		ACTIVITIES.put(ACTIVITY_BREAK_START, ctx.getResources().getString(R.string.activity_break_start));
		ACTIVITIES.put(ACTIVITY_BREAK_STOP, ctx.getResources().getString(R.string.activity_break_stop));
		ACTIVITIES.put(ACTIVITY_FUELLING, ctx.getResources().getString(R.string.activity_fuelling));
		ACTIVITIES.put(ACTIVITY_RECORDED_POS, ctx.getResources().getString(R.string.activity_recorded_pos));
	}
    
    /**
     * Creates the tables in reference order: login before driver and car, customer (through
     * createV3Tables) before track, track before position, and position before pos_value. An
     * exception from any statement is printed and swallowed, so the tables created before it
     * remain and the method returns normally.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
    	try
    	{
    		StringBuilder sbCreateSql = null;
	    	// _id is an integer primary key without autoincrement, so SQLite assigns rowids itself
	    	// and can reuse the largest id after that row is deleted.
	    	db.execSQL("create table login(_id integer not null on conflict fail primary key," +
	    			"email text," +
	    			"pwd text," +
	    			"server_id integer)");
	    	sbCreateSql = new StringBuilder(512);
	    	sbCreateSql.append("create table driver(");
	    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
	    	sbCreateSql.append("login_id integer,");
	    	sbCreateSql.append("uid text,");
	    	sbCreateSql.append("email text not null on conflict fail,");
	    	sbCreateSql.append("first_name text not null on conflict fail,");
	    	sbCreateSql.append("last_name text not null on conflict fail,");
	    	sbCreateSql.append("company text,");
	    	sbCreateSql.append("last_update integer,");
	    	sbCreateSql.append("sync integer not null default 0,");
	    	// Deleting a login cascades to its drivers, and through track.driver_id on to their
	    	// tracks, positions and values. This holds only while foreign keys are on, which
	    	// getWritableDatabase sets.
	    	sbCreateSql.append("foreign key(login_id) references login(_id) on delete cascade)");
	    	db.execSQL(sbCreateSql.toString());
	    	sbCreateSql = new StringBuilder(512);
	    	sbCreateSql.append("create table car(");
	    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
	    	sbCreateSql.append("login_id integer,");
	    	sbCreateSql.append("uid text,");
	    	sbCreateSql.append("sign text not null on conflict fail,");
	    	sbCreateSql.append("name text not null on conflict fail,");
	    	sbCreateSql.append("last_update integer,");
	    	sbCreateSql.append("sync integer not null default 0,");
	    	sbCreateSql.append("foreign key(login_id) references login(_id) on delete cascade)");
	    	db.execSQL(sbCreateSql.toString());
	    	// The customer table is created here, before track, matching the reference from
	    	// track.customer_id.
	    	createV3Tables(db);
	    	sbCreateSql = new StringBuilder(640);
	    	sbCreateSql.append("create table track(");
	    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
	    	// driver_id and car_id have no declared type, so SQLite keeps values as they are
	    	// bound. The not null constraint with on conflict fail rejects a track without them.
	    	sbCreateSql.append("driver_id not null on conflict fail,");
	    	sbCreateSql.append("car_id not null on conflict fail,");
	    	sbCreateSql.append("customer_id integer,");
	    	sbCreateSql.append("start_pos integer,");
	    	sbCreateSql.append("start_time integer not null on conflict fail,");
	    	sbCreateSql.append("start_pic_path text,");
	    	sbCreateSql.append("end_pos integer,");
	    	sbCreateSql.append("end_time integer,");
	    	sbCreateSql.append("end_pic_path text,");
	    	sbCreateSql.append("exported inteter not null default 0,");
	    	sbCreateSql.append("distance real not null default 0,");
	    	// These defaults give a new track exported 0, distance 0 and type TRACK_TYPE_COMPANY.
	    	sbCreateSql.append("track_type integer not null default 0,");
	    	sbCreateSql.append("foreign key(driver_id) references driver(_id) on delete cascade,");
	    	sbCreateSql.append("foreign key(car_id) references car(_id) on delete cascade,");
	    	sbCreateSql.append("foreign key(customer_id) references customer(_id) on delete cascade)");
	    	db.execSQL(sbCreateSql.toString());
	    	sbCreateSql = new StringBuilder(512);    	
	    	sbCreateSql.append("create table position(");
	    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
	    	sbCreateSql.append("uid text not null on conflict fail,");
	    	sbCreateSql.append("track_id integer not null on conflict fail,");
	    	sbCreateSql.append("lat_y real,");
	    	sbCreateSql.append("long_x real,");
	    	sbCreateSql.append("alt_z real,");
	    	sbCreateSql.append("timestamp integer not null on conflict fail,");
	    	sbCreateSql.append("activity text not null on conflict fail,");
	    	sbCreateSql.append("note text,");
	    	sbCreateSql.append("pic_path text,");
	    	sbCreateSql.append("distance real,");
	    	sbCreateSql.append("speed real,");
	    	// Because of this cascade, deleteTracks only needs to delete track rows; the positions
	    	// and their pos_value rows go with them.
	    	sbCreateSql.append("foreign key(track_id) references track(_id) on delete cascade)");
	    	db.execSQL(sbCreateSql.toString());
	    	sbCreateSql = new StringBuilder(512);
	    	sbCreateSql.append("create table pos_value(");
	    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
	    	sbCreateSql.append("pos_id integer not null on conflict fail,");
	    	sbCreateSql.append("name text not null on conflict fail,");
	    	sbCreateSql.append("type text not null on conflict fail,");
	    	sbCreateSql.append("value text not null on conflict fail,");
	    	sbCreateSql.append("foreign key(pos_id) references position(_id) on delete cascade)");
	    	db.execSQL(sbCreateSql.toString());
	    	sbCreateSql = new StringBuilder(128);
	    	sbCreateSql.append("create table param(");
	    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
	    	// Under SQLite's affinity rules the declared type 'string' gives these columns NUMERIC
	    	// affinity, so numeric text such as "3" is stored as the integer 3. The integer join
	    	// in getCurrLoginEmail and getCurrLoginPwdHash relies on this, and getParamVal still
	    	// reads such a value back as "3".
	    	sbCreateSql.append("param_name string not null on conflict fail,");
	    	sbCreateSql.append("param_value string not null on conflict fail)");  
	    	db.execSQL(sbCreateSql.toString());
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Writes one position row and stores the new row id back into pos; on any exception it prints
     * it and returns -1 without setting the id. The uid comes from getPosUid, so two positions
     * with the same device, timestamp, activity and rounded coordinates get equal uids.
     * Coordinates and speed are written only when pos has a Location; otherwise those columns stay
     * null, which setTrackEndPos depends on when it searches for the last located point.
     */
    public long insertPosition(Position pos)
    {
    	long ret = -1;
    	SQLiteDatabase db = null;
    	try
    	{
    		db = getWritableDatabase();
    		ContentValues cv = new ContentValues(9);
    		cv.put(POS_COL_UID, getPosUid(phoneId, pos));
        	cv.put(POS_COL_TRACK_ID, pos.getTrackId());
        	if (pos.getLoc() != null)
        	{
        		cv.put(POS_COL_LAT_Y, pos.getLatY());
        		cv.put(POS_COL_LONG_X, pos.getLongX());
        		cv.put(POS_COL_ALT_Z, pos.getAltZ());
	        	if (pos.getLoc().hasSpeed())
	        	{
	        		// Location speed is in metres per second, and multiplying by 3.6 gives km/h:
	        		// 10 m/s is stored as 36.
	        		cv.put(POS_COL_SPEED, pos.getLoc().getSpeed()*3.6F);//m/sec -> km/h
	        	}
        	}
        	cv.put(POS_COL_DIST, pos.getDist());
        	cv.put(POS_COL_TIMESTAMP, pos.getTimestamp());
        	cv.put(POS_COL_ACTIVITY, pos.getActivity());
        	cv.put(POS_COL_NOTE, pos.getNote());
        	cv.put(POS_COL_PIC_PATH, pos.getPicPath());
    		// insertOrThrow turns a constraint failure, such as a track_id that matches no track
    		// while foreign keys are on, into an exception, which the catch below handles.
    		ret = db.insertOrThrow(POS_TABLE_NAME, null, cv);
    		pos.setId(ret);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		ret = -1;
    	}
    	return ret;
    }
    
	/**
	 * Replaces the value of one name on one position by deleting the old row and inserting a new
	 * one, and returns false on any failure. It opens no transaction of its own, so callers such
	 * as addTrackFuelling run it inside theirs.
	 */
	public boolean setPosVal(long posId, String name, String type, String value)
	{
		boolean ret = false;
		SQLiteDatabase db = null;
		try
    	{
    		db = getWritableDatabase();
    		// Deleting first keeps one row per (pos_id, name): calling twice with the name fuel
    		// leaves only the second value.
    		db.delete(POS_VALUE_TABLE_NAME, POS_VALUE_COL_POS_ID + "=? and " + POS_VALUE_COL_NAME + "=?", new String[] {String.valueOf(posId), name});
    		ContentValues cv = new ContentValues(4);
        	cv.put(POS_VALUE_COL_POS_ID, posId);
        	cv.put(POS_VALUE_COL_NAME, name);
        	cv.put(POS_VALUE_COL_TYPE, type);
        	cv.put(POS_VALUE_COL_VALUE, value);
    		db.insertOrThrow(POS_VALUE_TABLE_NAME, null, cv);
    		ret = true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
		return ret;
	}
    
    /**
     * Creates a track for the current driver and car params inside one transaction, optionally
     * records its start position, and stores the new id as the current-track param. It returns the
     * track id. When the track insert throws, it returns -1 and the transaction is rolled back.
     */
    public long startTrack(Location startLoc, String startPicPath, long startTime, int trackType, long trackCustomerId)
    {
    	long ret = -1;
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
	    	db.beginTransaction();
	    	long currOwner;
	    	try
	    	{
	    		// A missing or non-numeric driver param makes parseLong throw and leaves -1. With
	    		// foreign keys on, -1 matches no driver row, so the insert below fails and
	    		// startTrack returns -1; the car param below behaves the same way.
	    		currOwner = Long.parseLong(getParamVal(Params.PARAM_DRIVER));
	    	}
	    	catch (Exception e)
	    	{
	    		currOwner = -1;
	    	}
	    	long currCar;
	    	try
	    	{
	    		currCar = Long.parseLong(getParamVal(Params.PARAM_CAR));
	    	}
	    	catch (Exception e)
	    	{
	    		currCar = -1;
	    	}
			ContentValues cv = new ContentValues(4);    	
			cv.put(TRACK_COL_DRIVER_ID, currOwner);
	    	cv.put(TRACK_COL_CAR_ID, currCar);
	    	cv.put(TRACK_COL_START_TIME, startTime);
	    	cv.put(TRACK_COL_START_PIC_PATH, startPicPath);
	    	cv.put(TRACK_COL_TYPE, trackType);
	    	// A customer is linked only for company tracks given a non-negative id. Private
	    	// tracks, or an id of -1, leave customer_id null.
	    	if (trackCustomerId > -1 && trackType == DatabaseHelper.TRACK_TYPE_COMPANY)
	    	{
	    		cv.put(TRACK_COL_CUSTOMER_ID, trackCustomerId);
	    	}
			ret = db.insertOrThrow(TRACK_TABLE_NAME, null, cv);
			// The start position is inserted after the track so that its track_id refers to an
			// existing row. A null location leaves start_pos null.
			if (startLoc != null)
	    	{
	    		setTrackStartPos(ret, startLoc, startPicPath);
	    	}
			// The key is "sk.caldatec.CurrentTrackId", without ".tracker"; finishTrack clears this
			// same key.
			setParamVal(Params.PARAM_CURRENT_TRACK_ID, String.valueOf(ret));
	    	db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		ret = -1;
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    	return ret;
    }

	/**
	 * Inserts a track_start position with distance 0 for the given location and points the track's
	 * start_pos at it. It returns false without writing when loc is null, and also when an
	 * exception is caught. The do/while(false) block lets the null check leave with break.
	 */
	public boolean setTrackStartPos(long trackId, Location loc, String picPath)
    {
    	boolean ret = false;
    	do
    	{
	    	if (loc == null)
	    	{
	    		break;
	    	}
	    	try
	    	{
	        	Position pos = new Position(trackId, loc, ACTIVITY_TRACK_START, null, picPath, 0F);
	        	long posId = insertPosition(pos);
	        	ContentValues cv = new ContentValues(1);
	        	cv.put(TRACK_COL_START_POS, posId);
	        	SQLiteDatabase db = getWritableDatabase();
	        	db.update(TRACK_TABLE_NAME, cv, TRACK_COL_ID + "=?", new String[] {String.valueOf(trackId)});
	    		ret = true;		
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	} while(false);
    	return ret;
    }
    
    /**
     * Records a fuelling event inside one transaction: a position whose note is the fuel amount as
     * text, plus a pos_value named fuel of type double holding the same text, which getTracks
     * later sums per track. For fuel 40.5 both hold "40.5", because String.valueOf(double) uses a
     * dot in any locale. It returns false only when an exception reaches this method.
     */
    public boolean addTrackFuelling(long trackId, Location loc, double fuel, double dist, String picPath)
    {    	
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
    		db.beginTransaction();
			Position pos = new Position(trackId, loc, ACTIVITY_FUELLING, String.valueOf(fuel), picPath, (float)dist);
			long posId = insertPosition(pos);
			DecimalFormatSymbols ds = new DecimalFormatSymbols(Locale.getDefault());
	    	ds.setDecimalSeparator('.');
			setPosVal(posId, POS_VAL_FUEL, "double", String.valueOf(fuel));
			db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
			db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Records an unload_finish position with the driven distance. When Params.getUnloadAmount
     * reports the setting on, it attaches the amount as a weight value of type double; with the
     * setting off, the amount is not stored anywhere.
     */
    public boolean finishUnload(long trackId, Location loc, double amount, double dist, String picPath)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
    		db.beginTransaction();
			Position pos = new Position(trackId, loc, ACTIVITY_UNLOAD_FINISH, null, picPath, (float)dist);
			long posId = insertPosition(pos);
			if (Params.getUnloadAmount(this))
			{
				setPosVal(posId, DatabaseHelper.POS_VAL_WEIGHT, "double", String.valueOf(amount));
			}
			db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
			db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Same shape as finishUnload, but for load_finish and gated by Params.getLoadAmount.
     */
    public boolean finishLoad(long trackId, Location loc, double amount, double dist, String picPath)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
    		db.beginTransaction();
			Position pos = new Position(trackId, loc, ACTIVITY_LOAD_FINISH, null, picPath, (float)dist);
			long posId = insertPosition(pos);
			if (Params.getLoadAmount(this))
			{
				setPosVal(posId, DatabaseHelper.POS_VAL_WEIGHT, "double", String.valueOf(amount));
			}
			db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
			db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Inserts a track_finish position and points the track's end_pos at it. When loc is null, it
     * rebuilds a Location from this track's newest position by timestamp that has both
     * coordinates; if there is none, it returns false without inserting.
     */
    public boolean setTrackEndPos(long trackId, Location loc, String picPath, String note, float dist)
    {
    	boolean ret = false;
    	try
    	{
	    	SQLiteDatabase db = getWritableDatabase();
	    	if (loc == null)
	    	{
	    		Cursor cur = db.rawQuery("select " + POS_COL_ID + "," + POS_COL_LAT_Y + "," + POS_COL_LONG_X + "," + POS_COL_ALT_Z + "," + POS_COL_DIST + " from " + POS_TABLE_NAME + " where " + POS_COL_TRACK_ID + "=? and " + POS_COL_LAT_Y + " is not null and " + POS_COL_LONG_X + " is not null order by " + POS_COL_TIMESTAMP + " desc limit 1", new String[] {String.valueOf(trackId)});
	    		if (cur.moveToFirst())
	    		{
	    			// The provider name only labels the rebuilt Location. Altitude becomes 0 when
	    			// the stored value is null.
	    			loc = new Location("DATABASE");
	    			loc.setLatitude(cur.getDouble(cur.getColumnIndex(POS_COL_LAT_Y)));
	    			loc.setLongitude(cur.getDouble(cur.getColumnIndex(POS_COL_LONG_X)));
	    			loc.setAltitude(cur.isNull(cur.getColumnIndex(POS_COL_ALT_Z)) ? 0D : cur.getDouble(cur.getColumnIndex(POS_COL_ALT_Z)));
	    			// Setting the speed marks the Location as having one, so insertPosition stores
	    			// speed 0 for this finish point instead of leaving it null.
	    			loc.setSpeed(0);
	    			cur.close();
	    		}
	    		else
	    		{
	    			cur.close();
	    			return ret;
	    		}
	    	}
	    	// dist is stored on the finish position as given. The running track total is kept
	    	// separately by updateTrackDistance.
	    	Position pos = new Position(trackId, loc, ACTIVITY_TRACK_FINISH, note, picPath, dist);
			long posId = insertPosition(pos);
			ContentValues cv = new ContentValues(1);    	
	    	cv.put(TRACK_COL_END_POS, posId);
	    	db.update(TRACK_TABLE_NAME, cv, TRACK_COL_ID + "=?", new String[] {String.valueOf(trackId)});
			ret = true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return ret;
    }
    
    /**
     * Same as the five-argument form, with no note.
     */
    public boolean setTrackEndPos(long trackId, Location loc, String picPath, float dist)
    {
    	return setTrackEndPos(trackId, loc, picPath, null, dist);
    }
    
    public boolean finishTrack(long trackId, Location endLoc, String endPicPath, float dist)
    {
    	return finishTrack(trackId, endLoc, endPicPath, null, dist);
    }
    
    /**
     * Closes a track in one transaction. It adds the finish position, sets end_time to the current
     * clock rather than the position's timestamp, writes end_pic_path, resets the load, unload and
     * break params, and deletes the current-track param. The boolean from setTrackEndPos is not
     * checked, so a track without any located position still gets its end_time and the method
     * returns true.
     */
    public boolean finishTrack(long trackId, Location endLoc, String endPicPath, String note, float dist)    
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
    		db.beginTransaction();
	    	setTrackEndPos(trackId, endLoc, endPicPath, note, dist);
	    	long endTime = System.currentTimeMillis();
	    	ContentValues cv = new ContentValues(2);    	
	    	cv.put(TRACK_COL_END_TIME, endTime);
	    	cv.put(TRACK_COL_END_PIC_PATH, endPicPath);
	    	db.update(TRACK_TABLE_NAME, cv, TRACK_COL_ID + "=?", new String[] {String.valueOf(trackId)});
	    	setParamVal(Params.PARAM_LOAD, String.valueOf(false));
	    	setParamVal(Params.PARAM_UNLOAD, String.valueOf(false));
	    	setParamVal(Params.PARAM_BREAK, String.valueOf(EMISTrackerActivity.BREAK_NONE));
	    	// A null value deletes the param row, so getParamVal then returns null for the current
	    	// track id.
	    	setParamVal(Params.PARAM_CURRENT_TRACK_ID, null);
	    	db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Switches on the target version; inside each case, earlier migrations are replayed behind
     * oldVersion checks. From 2 to 4, case 4 sees oldVersion < 3, runs createV3Tables and
     * upgradeTrackV3 in a transaction, and skips the login steps because oldVersion < 2 is false;
     * it then runs upgradeV4. From 3 to 4, only upgradeV4 runs. Exceptions are printed and not
     * rethrown.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
    	switch (newVersion)
    	{
			case 2:
				// The framework runs onUpgrade inside its own transaction, so inTransaction() is
				// already true here. This flag makes the finally block end only the transaction
				// opened in this case.
				boolean useTransaction = false;
				try
		    	{
		    		db.beginTransaction();
		    		useTransaction = true;
		    		// The version 2 steps: add the login table, rebuild driver and car with
		    		// login_id, uid and last_update columns, then move the stored credentials into
		    		// login.
		    		db.execSQL("create table login(_id integer not null on conflict fail primary key," +
			    			"email text," +
			    			"pwd text," +
			    			"server_id integer)");
		    		upgradeV2Driver(db);
		    		upgradeV2Car(db);
		    		transformLoginV2(db, false);
		    		db.setTransactionSuccessful();
		    	}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();		    		
		    	}
		    	finally
		    	{
		    		try
		    		{
			    		if (db.inTransaction() && useTransaction)
			    		{
				    		db.endTransaction();
			    		}
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
				break;
			case 3:
				useTransaction = false;
				try
		    	{
		    		db.beginTransaction();
		    		useTransaction = true;
		    		// Files older than version 2 first get the version 2 steps, so the login table
		    		// exists before the customer table and the rebuilt track are created.
		    		if (oldVersion < 2)
		    		{
			    		db.execSQL("create table login(_id integer not null on conflict fail primary key," +
				    			"email text," +
				    			"pwd text," +
				    			"server_id integer)");
			    		upgradeV2Driver(db);
			    		upgradeV2Car(db);
			    		transformLoginV2(db, false);
		    		}
		    		// createV3Tables runs before upgradeTrackV3, the same order onCreate uses,
		    		// since track's customer_id references customer.
		    		createV3Tables(db);
		    		upgradeTrackV3(db);
		    		db.setTransactionSuccessful();
		    	}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();		    		
		    	}
		    	finally
		    	{
		    		try
		    		{
			    		if (db.inTransaction() && useTransaction)
			    		{
				    		db.endTransaction();
			    		}
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
				break;
			case 4:
				useTransaction = false;
				try
		    	{
					// A version 3 file skips this transaction and needs only upgradeV4.
					if (oldVersion < 3)
			    	{
		    			db.beginTransaction();
			    		useTransaction = true;
			    		if (oldVersion < 2)
			    		{
				    		db.execSQL("create table login(_id integer not null on conflict fail primary key," +
					    			"email text," +
					    			"pwd text," +
					    			"server_id integer)");
				    		upgradeV2Driver(db);
				    		upgradeV2Car(db);
				    		transformLoginV2(db, false);
			    		}
			    		createV3Tables(db);
			    		upgradeTrackV3(db);
			    		db.setTransactionSuccessful();
			    	}
					// upgradeV4 runs on both paths. For older files it runs while the transaction
					// opened above is still open, because endTransaction comes in the finally
					// block.
					upgradeV4(db);
		    	}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();		    		
		    	}
		    	finally
		    	{
		    		try
		    		{
			    		if (db.inTransaction() && useTransaction)
			    		{
				    		db.endTransaction();
			    		}
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
				break;
		}
    }
    
    /**
     * Rebuilds driver in four steps: copy the rows to tmp_driver, drop driver, recreate it with
     * login_id, uid and last_update, then copy the rows back by column position. Rows keep their
     * _id, so tracks still point at them. The copy-back select lists _id, null login_id, null uid,
     * email, first_name, last_name, company and null last_update, so adding or reordering columns
     * in the new definition means changing that select. The sync column is added later by
     * upgradeV4.
     */
    public void upgradeV2Driver(SQLiteDatabase db)
    {
    	StringBuilder sbCreateSql = new StringBuilder(512);
    	sbCreateSql.append("create table tmp_driver(");
    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
    	sbCreateSql.append("email text not null on conflict fail,");
    	sbCreateSql.append("first_name text not null on conflict fail,");
    	sbCreateSql.append("last_name text not null on conflict fail,");
    	sbCreateSql.append("company text)");
    	db.execSQL(sbCreateSql.toString());
    	db.execSQL("insert into tmp_driver select _id,email,first_name,last_name,company from driver");
		db.execSQL("pragma foreign_keys=off");
		db.execSQL("drop table driver");
		sbCreateSql = new StringBuilder(512);
    	sbCreateSql.append("create table driver(");
    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
    	sbCreateSql.append("login_id integer,");
    	sbCreateSql.append("uid text,");
    	sbCreateSql.append("email text not null on conflict fail,");
    	sbCreateSql.append("first_name text not null on conflict fail,");
    	sbCreateSql.append("last_name text not null on conflict fail,");
    	sbCreateSql.append("company text,");
    	sbCreateSql.append("last_update integer,");
    	sbCreateSql.append("foreign key(login_id) references login(_id) on delete cascade)");
		db.execSQL(sbCreateSql.toString());
		db.execSQL("insert into driver select _id,null,null,email,first_name,last_name,company,null from tmp_driver");
		db.execSQL("drop table tmp_driver");
		db.execSQL("pragma foreign_keys=on");
    }
    
    /**
     * Same copy, drop, recreate and copy-back sequence for car. Rows come back as _id, null
     * login_id, null uid, sign, name and null last_update, keeping their _id values for the tracks
     * that reference them.
     */
    public void upgradeV2Car(SQLiteDatabase db)
    {
    	StringBuilder sbCreateSql = new StringBuilder(256);
    	sbCreateSql.append("create table tmp_car(");
    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
    	sbCreateSql.append("sign text not null on conflict fail,");
    	sbCreateSql.append("name text not null on conflict fail)");
    	db.execSQL(sbCreateSql.toString());
    	db.execSQL("insert into tmp_car select _id,sign,name from car");
		db.execSQL("pragma foreign_keys=off");
		db.execSQL("drop table car");
		sbCreateSql = new StringBuilder(512);
    	sbCreateSql.append("create table car(");
    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
    	sbCreateSql.append("login_id integer,");
    	sbCreateSql.append("uid text,");
    	sbCreateSql.append("sign text not null on conflict fail,");
    	sbCreateSql.append("name text not null on conflict fail,");
    	sbCreateSql.append("last_update integer,");
    	sbCreateSql.append("foreign key(login_id) references login(_id) on delete cascade)");
		db.execSQL(sbCreateSql.toString());
		db.execSQL("insert into car select _id,null,null,sign,name,null from tmp_car");
		db.execSQL("drop table tmp_car");
		db.execSQL("pragma foreign_keys=on");
    }
    
    /**
     * Adds customer_id and track_type to track with the same copy-and-recreate pattern. The first
     * insert maps old rows to a null customer_id and type 0 (company). The copy back uses select
     * *, which depends on tmp_track and track declaring identical columns in identical order. A
     * leftover tmp_track is dropped first so the create does not fail on it.
     */
    public void upgradeTrackV3(SQLiteDatabase db)
    {   	
    	db.execSQL("drop table if exists tmp_track");
    	StringBuilder sbCreateSql = new StringBuilder(640);
    	sbCreateSql.append("create table tmp_track(");
    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
    	sbCreateSql.append("driver_id not null on conflict fail,");
    	sbCreateSql.append("car_id not null on conflict fail,");
    	sbCreateSql.append("customer_id integer,");
    	sbCreateSql.append("start_pos integer,");
    	sbCreateSql.append("start_time integer not null on conflict fail,");
    	sbCreateSql.append("start_pic_path text,");
    	sbCreateSql.append("end_pos integer,");
    	sbCreateSql.append("end_time integer,");
    	sbCreateSql.append("end_pic_path text,");
    	sbCreateSql.append("exported inteter not null default 0,");
    	sbCreateSql.append("distance real not null default 0,");
    	sbCreateSql.append("track_type integer not null default 0,");
    	sbCreateSql.append("foreign key(driver_id) references driver(_id) on delete cascade,");
    	sbCreateSql.append("foreign key(car_id) references car(_id) on delete cascade,");
    	sbCreateSql.append("foreign key(customer_id) references customer(_id) on delete cascade)");
    	db.execSQL(sbCreateSql.toString());
    	// The old track is expected to have exactly these eleven columns; the null and the 0 fill
    	// the two columns added in version 3.
    	db.execSQL("insert into tmp_track select _id,driver_id,car_id,null,start_pos,start_time,start_pic_path,end_pos,end_time,end_pic_path,exported,distance,0 from track");	
		db.execSQL("pragma foreign_keys=off");
		db.execSQL("drop table track");
		sbCreateSql = new StringBuilder(640);
    	sbCreateSql.append("create table track(");
    	sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
    	sbCreateSql.append("driver_id not null on conflict fail,");
    	sbCreateSql.append("car_id not null on conflict fail,");
    	sbCreateSql.append("customer_id integer,");
    	sbCreateSql.append("start_pos integer,");
    	sbCreateSql.append("start_time integer not null on conflict fail,");
    	sbCreateSql.append("start_pic_path text,");
    	sbCreateSql.append("end_pos integer,");
    	sbCreateSql.append("end_time integer,");
    	sbCreateSql.append("end_pic_path text,");
    	sbCreateSql.append("exported inteter not null default 0,");
    	sbCreateSql.append("distance real not null default 0,");
    	sbCreateSql.append("track_type integer not null default 0,");
    	sbCreateSql.append("foreign key(driver_id) references driver(_id) on delete cascade,");
    	sbCreateSql.append("foreign key(car_id) references car(_id) on delete cascade,");
    	sbCreateSql.append("foreign key(customer_id) references customer(_id) on delete cascade)");
    	db.execSQL(sbCreateSql.toString());
    	db.execSQL("insert into track select * from tmp_track");
    	db.execSQL("drop table tmp_track");
		db.execSQL("pragma foreign_keys=on");
    }
    
    /**
     * Adds the sync flag to driver, car and customer with default 0, so existing rows read as not
     * synced. These columns are declared without a type, unlike the integer sync columns that
     * onCreate and createV3Tables create.
     */
    private void upgradeV4(SQLiteDatabase db)
    {
    	db.execSQL("alter table driver add sync not null default 0");
    	db.execSQL("alter table car add sync not null default 0");
    	db.execSQL("alter table customer add sync not null default 0");
    }
    
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.execSQL("pragma foreign_keys=on");
    	return db;
    }
	
    /**
     * Replaces a param by deleting every row with that name and, when the value is non-null,
     * inserting one new row; a null value therefore just deletes the param. With transact true it
     * runs in its own transaction, nested into the caller's if one is open; with false it joins
     * whatever the caller has. It returns false when an exception is caught.
     */
    public boolean setParamVal(String param, String value, boolean transact)
	{
    	boolean ret = false;
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
    		if (transact)
    		{
    			db.beginTransaction();
    		}
    		db.delete(PARAM_TABLE_NAME, PARAM_COL_NAME + "=?", new String[] {param});
    		if (value == null)
    		{
    			ret = true;
    			if (transact)
    			{
    				db.setTransactionSuccessful();
    			}
    			// Returning from inside try still reaches finally, which ends the transaction
    			// already marked successful.
    			return ret;
    		}
    		ContentValues cv = new ContentValues(2);    	
	    	cv.put(PARAM_COL_NAME, param);
	    	cv.put(PARAM_COL_VALUE, value);
	        db.insertOrThrow(PARAM_TABLE_NAME, null, cv);
	        if (transact)
    		{
	        	db.setTransactionSuccessful();
    		}
	        ret = true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (transact)
    		{
    			db.endTransaction();
    		}
    	}
    	return ret;
	}
    
    /**
     * Uses its own transaction. Inside a caller's transaction Android nests it, so nothing commits
     * until the outer endTransaction.
     */
    public boolean setParamVal(String param, String value)
    {
    	return setParamVal(param, value, true);
    }
    
    /**
     * Returns the first stored value for the name as text, or null when no row exists. Callers
     * such as startTrack parse the result, so a missing param shows up there as a
     * NumberFormatException from parseLong(null).
     */
    public String getParamVal(String param)
    {
    	SQLiteDatabase db = getReadableDatabase();
		Cursor results = db.query(PARAM_TABLE_NAME, new String[] { PARAM_COL_VALUE }, PARAM_COL_NAME + "=?", new String[] {param}, null, null, null);
		String value = null;
		if (results.moveToFirst())
		{
			value = results.getString(results.getColumnIndex(PARAM_COL_VALUE));
		}
		results.close();
    	return value;
    }
    
	/**
	 * Builds a position uid as the MD5 string of the device id, timestamp and activity, plus, when
	 * a location exists, latitude and longitude to at most six decimals and altitude to at most
	 * two, joined with no separators. The dot separator is forced so that the text, and the hash,
	 * do not depend on the device locale. For example, id A, timestamp 1000, activity fuelling,
	 * latitude 48.1486, longitude 17.1077 and altitude 140.256 give
	 * "A1000fuelling48.148617.1077140.26". The # patterns drop trailing zeros, so 48.10
	 * contributes "48.1".
	 */
	public static String getPosUid(String phoneId, Position pos)
	{
		StringBuilder sbToHash = new StringBuilder(128);
		sbToHash.append(phoneId);
		sbToHash.append(pos.getTimestamp());
		sbToHash.append(pos.getActivity());
		DecimalFormatSymbols ds = new DecimalFormatSymbols(Locale.getDefault());
    	ds.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.######", ds);
		if (pos.getLoc() != null)
		{
			sbToHash.append(df.format(pos.getLatY()));
			sbToHash.append(df.format(pos.getLongX()));
			DecimalFormat altFormat = new DecimalFormat("0.##", ds);	    	
			sbToHash.append(altFormat.format(pos.getAltZ()));
		}
		return GlobalUtils.getMD5HashString(sbToHash.toString());
	}
	
	/**
	 * Returns a cursor of the current login's tracks, newest start first; the caller closes it.
	 * Each row has the driver display name, car as "name (sign)", customer company, distance,
	 * exported flag and fuel sum. The login filter applies to driver and car rows, and a missing
	 * login param compares their login_id with null. A filter argument of -1 or below is skipped:
	 * trackType 1 with the rest at -1 adds only " and t.track_type=1". Inner joins drop tracks
	 * whose driver or car row is gone; the left join keeps tracks without a customer, with company
	 * null.
	 */
	public Cursor getTracks(int trackType, long customerId, long ownerId, long carId)
	{
		SQLiteDatabase db = getReadableDatabase();		
		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
		Long currLoginId = null;
		if (cursor.moveToFirst())
		{
			try
			{
				currLoginId = Long.parseLong(cursor.getString(0));
			}
			catch (Exception e) { }
		}
		cursor.close();
		StringBuilder rawQuery = new StringBuilder(512);
		rawQuery.append("select " + "t." + TRACK_COL_ID + "," + "t." + TRACK_COL_START_TIME + "," + "t." + TRACK_COL_END_TIME + "," + "t." + TRACK_COL_TYPE + "," + "cu." + CUSTOMER_COL_COMPANY);
		rawQuery.append(",d." + DRIVER_COL_FIRST_NAME + "||' '||d." + DRIVER_COL_LAST_NAME + " as driver");
		rawQuery.append(",c." + CAR_COL_NAME + "||' ('||c." + CAR_COL_SIGN + "||')' as car,t.distance,t." + TRACK_COL_EXPORTED + ",");
		// The correlated subquery sums the pos_value rows named fuel across this track's
		// positions. SQLite's sum converts numeric text such as "40.5" and returns null when there
		// are no rows.
		rawQuery.append("(select sum(" + POS_VALUE_COL_VALUE + ") from " + POS_VALUE_TABLE_NAME + " pv inner join " + POS_TABLE_NAME + " p on p." + POS_COL_ID + "=pv." + POS_VALUE_COL_POS_ID + " where t." + TRACK_COL_ID + "=p." + POS_COL_TRACK_ID + " and pv." + POS_VALUE_COL_NAME + "='fuel') as fuel ");
		rawQuery.append("from " + TRACK_TABLE_NAME + " t ");
		rawQuery.append("inner join " + DRIVER_TABLE_NAME + " d on t." + TRACK_COL_DRIVER_ID + "=d." + DRIVER_COL_ID + " ");
		rawQuery.append("inner join " + CAR_TABLE_NAME + " c on t." + TRACK_COL_CAR_ID + "=c." + CAR_COL_ID + " ");
		rawQuery.append("left outer join " + CUSTOMER_TABLE_NAME + " cu on t." + TRACK_COL_CUSTOMER_ID + "=cu." + CUSTOMER_COL_ID + " ");
		rawQuery.append("where d." + DRIVER_COL_LOGIN_ID);
		// currLoginId is appended as a number, so login 3 gives d.login_id=3, and the same for
		// c.login_id below.
		rawQuery.append(currLoginId == null ? " is null" : "="+currLoginId);
		rawQuery.append(" and c." + CAR_COL_LOGIN_ID);
		rawQuery.append(currLoginId == null ? " is null" : "="+currLoginId);
		if (trackType > -1)
		{
			rawQuery.append(" and t." + TRACK_COL_TYPE + "=" + String.valueOf(trackType));
		}
		if (customerId > -1)
		{
			rawQuery.append(" and t." + TRACK_COL_CUSTOMER_ID + "=" + String.valueOf(customerId));
		}
		if (ownerId > -1)
		{
			rawQuery.append(" and t." + TRACK_COL_DRIVER_ID + "=" + String.valueOf(ownerId));
		}
		if (carId > -1)
		{
			rawQuery.append(" and t." + TRACK_COL_CAR_ID + "=" + String.valueOf(carId));
		}
		rawQuery.append(" order by t." + TRACK_COL_START_TIME + " desc");
		return db.rawQuery(rawQuery.toString(), null);
	}
	
	/**
	 * Deletes the tracks whose selection value is true and collects their picture paths, from
	 * positions and from the tracks' start and end columns. It then commits, removes those keys
	 * from the selection and deletes the files; positions and values go with the tracks by
	 * cascade. For {3=true, 7=false, 9=true}, tracks 3 and 9 are deleted and key 7 stays in the
	 * map. With no true entry the id list is empty, deleteCharAt(-1) throws, and the method
	 * returns false having deleted nothing.
	 */
	public boolean deleteTracks(Hashtable<Long, Boolean> trackSelection)
	{
		if (trackSelection == null)
		{
			return true;
		}
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.beginTransaction();
			
			List<Long> trackIds = new ArrayList<Long>(trackSelection.size());
			StringBuilder sbIds;
			for (long key : trackSelection.keySet())
	    	{
				if (trackSelection.get(key))
	    		{
	    			trackIds.add(key);
	    		}
	    	}
	    			
	    	sbIds = new StringBuilder(trackIds.size()*3);
	    	for (long id : trackIds)
			{
				sbIds.append(id + ",");
			}
	    	sbIds.deleteCharAt(sbIds.length()-1);
	    	
			// get tracks files to delete
			Cursor cur = db.rawQuery("select " + POS_COL_PIC_PATH + " from " + POS_TABLE_NAME + " where " + POS_COL_TRACK_ID + " in(" + sbIds.toString() + ") and " + POS_COL_PIC_PATH + " is not null", null);
			List<String> toDelete = new ArrayList<String>(cur.getCount() + trackIds.size() * 2);
			while (cur.moveToNext())
			{
				toDelete.add(cur.getString(0));
			}
			cur.close();
			cur = db.rawQuery("select " + TRACK_COL_START_PIC_PATH + "," + TRACK_COL_END_PIC_PATH + " from " + TRACK_TABLE_NAME + " where " + TRACK_COL_ID + " in(" + sbIds.toString() + ")", null);
			String tmp;
			while (cur.moveToNext())
			{
				tmp = cur.getString(0);
				if (tmp != null)
				{
					toDelete.add(tmp);
				}
				tmp = cur.getString(1);
				if (tmp != null)
				{
					toDelete.add(tmp);
				}
			}
			cur.close();
			
	    	db.delete(TRACK_TABLE_NAME, String.format("%s in (%s)", TRACK_COL_ID, sbIds.toString()), null);
			
			// Files are deleted after the transaction is marked successful but before
			// endTransaction commits it. The result of File.delete is ignored.
			db.setTransactionSuccessful();
			// Keys leave the caller's selection only after success is marked, so an earlier
			// failure leaves the selection as it was.
			for (long key : trackIds)
	    	{
				trackSelection.remove(key);
	    	}
			for (String fName : toDelete)
	    	{
    			File file = new File(fName);
    			file.delete();
    		} 
		}
		catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
		finally
    	{
    		db.endTransaction();
    	}
		return true;
	}
	
	/**
	 * Same as the selection version, but takes ids already joined with commas, such as "3,9", and
	 * places them into the SQL text as written. Null or empty input returns true with nothing
	 * done.
	 */
	public boolean deleteTracks(String ids)
	{
		if (ids == null || ids.length() == 0)
		{
			return true;
		}
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.beginTransaction();
			
			// get tracks files to delete
			Cursor cur = db.rawQuery("select " + POS_COL_PIC_PATH + " from " + POS_TABLE_NAME + " where " + POS_COL_TRACK_ID + " in(" + ids + ") and " + POS_COL_PIC_PATH + " is not null", null);
			List<String> toDelete;
			if (cur.moveToFirst())
			{
				toDelete = new ArrayList<String>(cur.getCount());
				do
				{
					toDelete.add(cur.getString(0));
				}
				while (cur.moveToNext());
			}
			else
			{
				toDelete = new ArrayList<String>();
			}
			cur.close();
			cur = db.rawQuery("select " + TRACK_COL_START_PIC_PATH + "," + TRACK_COL_END_PIC_PATH + " from " + TRACK_TABLE_NAME + " where " + TRACK_COL_ID + " in(" + ids + ")", null);
			String tmp;
			while (cur.moveToNext())
			{
				tmp = cur.getString(0);
				if (tmp != null)
				{
					toDelete.add(tmp);
				}
				tmp = cur.getString(1);
				if (tmp != null)
				{
					toDelete.add(tmp);
				}
			}
			cur.close();
			
	    	db.delete(TRACK_TABLE_NAME, String.format("%s in (%s)", TRACK_COL_ID, ids), null);
			
			db.setTransactionSuccessful();
			for (String fName : toDelete)
	    	{
    			File file = new File(fName);
    			file.delete();
    		} 
		}
		catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
		finally
    	{
    		db.endTransaction();
    	}
		return true;
	}
	
	/**
	 * Sets exported=1 on the listed tracks in one statement. ids is a comma-separated list placed
	 * into the SQL text as written; null or empty input returns true.
	 */
	public boolean setTracksExported(String ids)
	{
		if (ids == null || ids.length() == 0)
		{
			return true;
		}
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.beginTransaction();
			db.execSQL("update " + TRACK_TABLE_NAME + " set " + TRACK_COL_EXPORTED + "=1 where " + TRACK_COL_ID + " in (" + ids + ")");
			db.setTransactionSuccessful();
		}
		catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
		finally
    	{
    		db.endTransaction();
    	}
		return true;
	}
	
	/**
	 * Returns one row for each position of each listed track. Each row carries the track's
	 * distance and type, the position's fields under pos_ aliases, and the coordinates of the
	 * track's start and end positions repeated on every row. Ordering by track id, then position
	 * id, lets a reader spot a new track when track_id changes. Tracks without positions produce
	 * no rows because the position join is inner; a missing start or end position gives null
	 * start_ or end_ columns.
	 */
	public Cursor getExportTracks(String ids) throws Exception
	{
		SQLiteDatabase db = getReadableDatabase();
    	StringBuilder sbQuery = new StringBuilder(512);
    	sbQuery.append("select a." + TRACK_COL_ID + " as track_id,a.distance as distance,a." + TRACK_COL_TYPE); 
    	sbQuery.append(",b." + POS_COL_ID + " as pos_id,b." + POS_COL_UID + " as pos_uid,b." + POS_COL_LAT_Y + " as pos_lat,b." + POS_COL_LONG_X + " as pos_long,b." + POS_COL_ALT_Z + " as pos_alt,b." + POS_COL_DIST + " as pos_dist,b." + POS_COL_SPEED + " as pos_speed");
    	sbQuery.append(",c." + POS_COL_LAT_Y + " as start_lat,c." + POS_COL_LONG_X + " as start_long,c." + POS_COL_ALT_Z + " as start_alt," + TRACK_COL_START_TIME);
    	sbQuery.append(",d." + POS_COL_LAT_Y + " as end_lat,d." + POS_COL_LONG_X + " as end_long,d." + POS_COL_ALT_Z + " as end_alt," + TRACK_COL_END_TIME);
    	sbQuery.append(",b." + POS_COL_TIMESTAMP + " as pos_time,b." + POS_COL_ACTIVITY + " as pos_activity,b." + POS_COL_NOTE + " as pos_note,b." + POS_COL_PIC_PATH + " as pos_pic_path");
    	sbQuery.append(" from " + TRACK_TABLE_NAME + " a ");
    	sbQuery.append("inner join " + POS_TABLE_NAME + " b on a." + TRACK_COL_ID + "=b." + POS_COL_TRACK_ID + " ");
    	sbQuery.append("left outer join " + POS_TABLE_NAME + " c on a." + TRACK_COL_START_POS + "=c." + POS_COL_ID + " ");
    	sbQuery.append("left outer join " + POS_TABLE_NAME + " d on a." + TRACK_COL_END_POS + "=d." + POS_COL_ID);  	
    	sbQuery.append(" where a." + TRACK_COL_ID + " in (");
    	sbQuery.append(ids);
    	sbQuery.append(") order by a." + TRACK_COL_ID + ",b." + POS_COL_ID);
    	return db.rawQuery(sbQuery.toString(), null);
	}
    
    /**
     * Returns name, type and value of every pos_value row of one position; the caller closes the
     * cursor.
     */
    public Cursor getPosValues(long posId) throws Exception
    {
    	SQLiteDatabase db = this.getReadableDatabase();
    	return db.rawQuery("select " + POS_VALUE_COL_NAME + "," + POS_VALUE_COL_TYPE + "," + POS_VALUE_COL_VALUE + " from " + POS_VALUE_TABLE_NAME + " where " + POS_VALUE_COL_POS_ID + "=" + String.valueOf(posId), null);    	
    }
    
    /**
     * Folds a track's positions into one hash. It starts with the MD5 of the start-time text,
     * then, for each position in _id order, replaces it with MD5(previous + position uid). With
     * startTime 1000 and positions p1 and p2, the result is MD5(MD5(MD5("1000") + p1) + p2).
     * Adding, removing or reordering positions, or changing a uid, changes the result.
     */
    public String getTrackUid(long id, long startTime) throws Exception
    {
    	SQLiteDatabase db = this.getReadableDatabase();
    	String uid = GlobalUtils.getMD5HashString(String.valueOf(startTime));
    	Cursor cur = db.rawQuery("select " + POS_COL_UID + " from " + POS_TABLE_NAME + " where " + POS_COL_TRACK_ID + "=? order by " + POS_COL_ID, new String[] { String.valueOf(id) });
    	while (cur.moveToNext())
    	{
    		uid = GlobalUtils.getMD5HashString(uid + cur.getString(0));
    	}
    	cur.close();
    	return uid;
    }
    
    /**
     * Seeds a hash with the fixed label text, the device id and head, then folds in getTrackUid of
     * each listed track in the order the query returns them. The result is one check value over
     * the whole export, and a different head or device id changes it.
     */
    public String getExportCheck(String ids, long head) throws Exception
    {
    	String check = GlobalUtils.getMD5HashString("EMIS Tracker " + phoneId + " " + String.valueOf(head));
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cur = db.rawQuery("select " + TRACK_COL_ID + "," + TRACK_COL_START_TIME + " from " + TRACK_TABLE_NAME + " where " + TRACK_COL_ID + " in(" + ids + ")", null);
    	while (cur.moveToNext())
    	{
    		check = GlobalUtils.getMD5HashString(check + getTrackUid(cur.getLong(0), cur.getLong(1)));
    	}
    	cur.close();
    	return check;
    }
    
    /**
     * Returns a cursor over the driver row with that _id, empty when there is none, or null if the
     * query throws. The caller closes it, as getCurrDriverEmail does.
     */
    public Cursor getOwner(long id) 
    {
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor;
    	try
    	{
	    	cursor = db.rawQuery("select " + DRIVER_COL_ID + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_EMAIL + 
	    			"," + DRIVER_COL_COMPANY + " from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_ID + "=?", new String[] {String.valueOf(id)});
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		cursor = null;
    	}
    	return cursor;
    }
    
    /**
     * Returns _id, name and sign of one car, or null if the query throws; the caller closes it.
     */
    public Cursor getCar(long id) 
    {
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor;
    	try
    	{
	    	cursor = db.rawQuery("select " + CAR_COL_ID + "," + CAR_COL_NAME + "," + CAR_COL_SIGN + " from " + CAR_TABLE_NAME + " where " + CAR_COL_ID + "=?", new String[] {String.valueOf(id)});
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		cursor = null;
    	}
    	return cursor;
    }
    
    /**
     * Lists the current login's drivers as _id, sync and disp_name, where disp_name is "first
     * last" plus " (company)" when company is set. When a login is current, drivers with a null
     * login_id are first assigned to it, which is why the writable database is used. Without a
     * current login, it lists only drivers whose login_id is null.
     */
    public Cursor getDrivers()
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
	    	Long currLoginId = null;
    		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
	    	if (currLoginId != null)
	    	{
		    	// The id is bound as text, and the INTEGER affinity of login_id stores it back as
		    	// a number.
		    	db.execSQL("update " + DRIVER_TABLE_NAME + " set " + DRIVER_COL_LOGIN_ID + "=? where " + DRIVER_COL_LOGIN_ID + " is null", new Object[] {String.valueOf(currLoginId)});
		    	cursor = db.rawQuery("select _id," + DRIVER_COL_SYNC + "," + DRIVER_COL_FIRST_NAME + "||' '||" + DRIVER_COL_LAST_NAME + "||case when " + DRIVER_COL_COMPANY + " is not null then ' ('||" + DRIVER_COL_COMPANY + "||')' else '' end as disp_name" + " from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_LOGIN_ID + "=? order by " + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME, new String[] {String.valueOf(currLoginId)});
	    	}
	    	else 
	    	{
	    		cursor = db.rawQuery("select _id," + DRIVER_COL_SYNC + "," + DRIVER_COL_FIRST_NAME + "||' '||" + DRIVER_COL_LAST_NAME + "||case when " + DRIVER_COL_COMPANY + " is not null then ' ('||" + DRIVER_COL_COMPANY + "||')' else '' end as disp_name" + " from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_LOGIN_ID + " is null order by " + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME, null);
	    	}
	    	return cursor;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Builds a picker list that starts with synthetic action rows: -3 for add, plus -2 for update
     * and -1 for delete when ownerId > 0. Each is labelled "- prefix type -" from resources. The
     * compound select orders by last_name, first_name, _id; the synthetic rows have null names and
     * SQLite sorts nulls first, so they come out as -3, -2, -1 before the real drivers.
     */
    public Cursor getDrivers(long ownerId)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	String typeStr = ctx.getString(R.string.preferences_menu_suffix_owner);
    	try
    	{
    		Long currLoginId = null;
    		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
    		// Localized labels are spliced into the SQL inside single quotes, and each part ends
    		// with union so the driver select can be appended.
    		String rawQuery = "select -3 as _id,'- " + ctx.getString(R.string.preferences_menu_prefix_add) + " " + typeStr + " -' as name,null as " + DRIVER_COL_COMPANY + ",null as " + DRIVER_COL_FIRST_NAME + ",null as " + DRIVER_COL_LAST_NAME + " union ";
    		if (ownerId > 0)
    		{
	    		rawQuery += "select -2 as _id,'- " + ctx.getString(R.string.preferences_menu_prefix_update) + " " + typeStr + " -' as name,null as " + DRIVER_COL_COMPANY + ",null as " +
	    				DRIVER_COL_FIRST_NAME + ",null as " + DRIVER_COL_LAST_NAME + " union ";
	    		rawQuery += "select -1 as _id,'- " + ctx.getString(R.string.preferences_menu_prefix_delete) + " " + typeStr + " -' as name,null as " + DRIVER_COL_COMPANY + ",null as " +
	    				DRIVER_COL_FIRST_NAME + ",null as " + DRIVER_COL_LAST_NAME + " union ";
    		}
	    	if (currLoginId != null)
	    	{
		    	db.execSQL("update " + DRIVER_TABLE_NAME + " set " + DRIVER_COL_LOGIN_ID + "=? where " + DRIVER_COL_LOGIN_ID + " is null", new Object[] {String.valueOf(currLoginId)});
		    	cursor = db.rawQuery(rawQuery + "select " + DRIVER_COL_ID + "," + DRIVER_COL_FIRST_NAME + "||' '||" + DRIVER_COL_LAST_NAME + " as name," + DRIVER_COL_COMPANY + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + 
	    				" from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_LOGIN_ID + "=? order by " + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_ID, new String[] {String.valueOf(currLoginId)});
	    	}
	    	else 
	    	{    		
	    		cursor = db.rawQuery(rawQuery + "select " + DRIVER_COL_ID + "," + DRIVER_COL_FIRST_NAME + "||' '||" + DRIVER_COL_LAST_NAME + " as name," + DRIVER_COL_COMPANY + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + 
	    				" from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_LOGIN_ID + " is null order by " + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_ID, null);
	    	}    	
	    	return cursor;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Same picker pattern for cars, but the synthetic label goes in the sign column and the order
     * is sign, name, _id. The labels therefore sort by their text among the real signs; a label
     * starting with "-" comes before signs starting with a digit or letter, since "-" has a lower
     * character code.
     */
    public Cursor getCars(long carId)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	String typeStr = ctx.getString(R.string.preferences_menu_suffix_car);
    	try
    	{
    		Long currLoginId = null;
    		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
    		String rawQuery = "select -3 as _id,'- " + ctx.getString(R.string.preferences_menu_prefix_add) + " " + typeStr + " -' as " + CAR_COL_SIGN + ",null as " + CAR_COL_NAME + " union ";
    		if (carId > 0)
    		{
	    		rawQuery += "select -2 as _id,'- " + ctx.getString(R.string.preferences_menu_prefix_update) + " " + typeStr + " -' as " + CAR_COL_SIGN + ",null as " +
	    				CAR_COL_NAME + " union ";
	    		rawQuery += "select -1 as _id,'- " + ctx.getString(R.string.preferences_menu_prefix_delete) + " " + typeStr + " -' as " + CAR_COL_SIGN + ",null as " +
	    				CAR_COL_NAME + " union ";
    		}
	    	if (currLoginId != null)
	    	{
		    	db.execSQL("update " + CAR_TABLE_NAME + " set " + CAR_COL_LOGIN_ID + "=? where " + CAR_COL_LOGIN_ID + " is null", new Object[] {String.valueOf(currLoginId)});
		    	cursor = db.rawQuery(rawQuery + "select " + CAR_COL_ID + "," + CAR_COL_SIGN + "," + CAR_COL_NAME + 
	    				" from " + CAR_TABLE_NAME + " where " + CAR_COL_LOGIN_ID + "=? order by " + CAR_COL_SIGN + "," + CAR_COL_NAME + "," + CAR_COL_ID, new String[] {String.valueOf(currLoginId)});
	    	}
	    	else 
	    	{
	    		cursor = db.rawQuery(rawQuery + "select " + CAR_COL_ID + "," + CAR_COL_SIGN + "," + CAR_COL_NAME + 
	    				" from " + CAR_TABLE_NAME + " where " + CAR_COL_LOGIN_ID + " is null order by " + CAR_COL_SIGN + "," + CAR_COL_NAME + "," + CAR_COL_ID, null);
	    	}
	    	return cursor;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Lists logins ordered by email, as _id, email and an unnamed null column.
     */
    public Cursor getLogins(long loginId) 
    {
    	SQLiteDatabase db = getWritableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		cursor = db.rawQuery("select " + LOGIN_COL_ID + "," + LOGIN_COL_EMAIL + ",null from " + LOGIN_TABLE_NAME + " order by " + LOGIN_COL_EMAIL, null);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return cursor;
    }
    
    /**
     * Selects one login's drivers for sync. With head set, it keeps only rows never stamped or
     * stamped after head's milliseconds. With a non-empty uid list, it skips rows whose uid is in
     * the list, while rows with a null uid pass that test. Each uid is quoted with inner quotes
     * doubled, so ["a", "b'c"] becomes ('a','b''c'). loginId and head go into the SQL text as
     * numbers.
     */
    public Cursor getDrivers(SQLiteDatabase db, long loginId, Date head, List<String> deletedOrNotSync)
    {
    	StringBuilder sbDeleted = null;
    	if (deletedOrNotSync != null && deletedOrNotSync.size() > 0)
    	{
    		sbDeleted = new StringBuilder(deletedOrNotSync.size() * 35 + 2);
    		sbDeleted.append("(");
    		for (String current : deletedOrNotSync)
    		{
    			sbDeleted.append("'" + String.valueOf(current).replace("'", "''") + "',");
    		}
    		sbDeleted.deleteCharAt(sbDeleted.length() - 1);
    		sbDeleted.append(")");
    	}
    	StringBuilder sbQuery = new StringBuilder(512);
    	sbQuery.append("select " + DRIVER_COL_ID + "," + DRIVER_COL_LOGIN_ID + "," + DRIVER_COL_UID + "," + DRIVER_COL_EMAIL + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_COMPANY + "," + DRIVER_COL_LAST_UPDATE + "," + DRIVER_COL_SYNC + 
    			" from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_LOGIN_ID + "=" + String.valueOf(loginId));
    	String sbAdditional = "";
    	if (head != null)
    	{
    		sbAdditional += " and (" + DRIVER_COL_LAST_UPDATE + " is null or " + DRIVER_COL_LAST_UPDATE + ">" + String.valueOf(head.getTime()) + ")";
    	}
    	if (sbDeleted != null)
    	{
    		sbAdditional += " and (" + DRIVER_COL_UID + " is null or " + DRIVER_COL_UID + " not in " + sbDeleted.toString() + ")";
    	}
    	sbQuery.append(sbAdditional);
    	return db.rawQuery(sbQuery.toString(), null);
    }
    
    /**
     * Same head and uid filters as getDrivers(db, ...), applied to car rows.
     */
    public Cursor getCars(SQLiteDatabase db, long loginId, Date head, List<String> deletedOrNotSync)
    {
    	StringBuilder sbDeleted = null;
    	if (deletedOrNotSync != null && deletedOrNotSync.size() > 0)
    	{
    		sbDeleted = new StringBuilder(deletedOrNotSync.size() * 35 + 2);
    		sbDeleted.append("(");
    		for (String current : deletedOrNotSync)
    		{
    			sbDeleted.append("'" + String.valueOf(current).replace("'", "''") + "',");
    		}
    		sbDeleted.deleteCharAt(sbDeleted.length() - 1);
    		sbDeleted.append(")");
    	}
    	StringBuilder sbQuery = new StringBuilder(512);
    	sbQuery.append("select " + CAR_COL_ID + "," + CAR_COL_LOGIN_ID + "," + CAR_COL_UID + "," + CAR_COL_SIGN + "," + CAR_COL_NAME + "," + CAR_COL_LAST_UPDATE + "," + CAR_COL_SYNC + " from " + CAR_TABLE_NAME + " where " + CAR_COL_LOGIN_ID + "=" + String.valueOf(loginId)); 
    	String sbAdditional = "";
    	if (head != null)
    	{
    		sbAdditional += " and (" + CAR_COL_LAST_UPDATE + " is null or " + CAR_COL_LAST_UPDATE + ">" + String.valueOf(head.getTime()) + ")";
    	}
    	if (sbDeleted != null)
    	{
    		sbAdditional += " and (" + CAR_COL_UID + " is null or " + CAR_COL_UID + " not in " + sbDeleted.toString() + ")";
    	}
    	sbQuery.append(sbAdditional);
    	return db.rawQuery(sbQuery.toString(), null);
    }
    
    /**
     * Same head and uid filters, applied to customer rows, returning the customer columns used for
     * sync.
     */
    public Cursor getCustomers(SQLiteDatabase db, long loginId, Date head, List<String> deletedOrNotSync)
    {
    	StringBuilder sbDeleted = null;
    	if (deletedOrNotSync != null && deletedOrNotSync.size() > 0)
    	{
    		sbDeleted = new StringBuilder(deletedOrNotSync.size() * 35 + 2);
    		sbDeleted.append("(");
    		for (String current : deletedOrNotSync)
    		{
    			sbDeleted.append("'" + String.valueOf(current).replace("'", "''") + "',");
    		}
    		sbDeleted.deleteCharAt(sbDeleted.length() - 1);
    		sbDeleted.append(")");
    	}
    	StringBuilder sbQuery = new StringBuilder(512);
    	sbQuery.append("select " + CUSTOMER_COL_ID + "," + CUSTOMER_COL_LOGIN_ID + "," + CUSTOMER_COL_UID + "," + CUSTOMER_COL_COMPANY + "," + CUSTOMER_COL_FIRST_NAME + "," + CUSTOMER_COL_LAST_NAME + "," + CUSTOMER_COL_STREET + "," + CUSTOMER_COL_CITY + "," + CUSTOMER_COL_ZIP + "," + CUSTOMER_COL_ICO + "," + CUSTOMER_COL_VAT + "," + CUSTOMER_COL_PHONE + "," + CUSTOMER_COL_EMAIL + "," + CUSTOMER_COL_URL + "," + CUSTOMER_COL_LAST_UPDATE + "," + CUSTOMER_COL_SYNC + 
    			" from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_LOGIN_ID + "=" + String.valueOf(loginId)); 
    	String sbAdditional = "";
    	if (head != null)
    	{
    		sbAdditional += " and (" + CUSTOMER_COL_LAST_UPDATE + " is null or " + CUSTOMER_COL_LAST_UPDATE + ">" + String.valueOf(head.getTime()) + ")";
    	}
    	if (sbDeleted != null)
    	{
    		sbAdditional += " and (" + CUSTOMER_COL_UID + " is null or " + CUSTOMER_COL_UID + " not in " + sbDeleted.toString() + ")";
    	}
    	sbQuery.append(sbAdditional);
    	return db.rawQuery(sbQuery.toString(), null);
    }
    
    /**
     * Finds the stored driver matching an incoming one: by uid, or, for rows still without a uid,
     * by email within the driver's login. SQL gives and precedence over or, so the condition reads
     * uid=? or (uid is null and email=? and login_id=?). The first matching row becomes the
     * result, and null is returned when none matches. A null uid or email in the bind array makes
     * Android's bind throw IllegalArgumentException, which the catch turns into a null result.
     */
    public Driver getDbDriver(SQLiteDatabase db, Driver driver)
    {
    	Cursor cursor = null;
    	Driver result = null;
    	try
    	{
    		cursor = db.rawQuery("select " + DRIVER_COL_ID + "," + DRIVER_COL_LOGIN_ID + "," + DRIVER_COL_UID + "," + DRIVER_COL_EMAIL + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_COMPANY + "," + DRIVER_COL_LAST_UPDATE + "," + DRIVER_COL_SYNC + " from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_UID + "=? or " +
    				DRIVER_COL_UID + " is null and " + DRIVER_COL_EMAIL + "=? and " + DRIVER_COL_LOGIN_ID + "=?", new String[] { driver.uid, driver.email, String.valueOf(driver.loginId) });
    		if (cursor.moveToFirst())
    		{
    			result = new Driver(cursor);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
    	return result;
    }
    
    /**
     * Same match for cars, using sign as the fallback key for rows without a uid.
     */
    public Car getDbCar(SQLiteDatabase db, Car car)
    {
    	Cursor cursor = null;
    	Car result = null;
    	try
    	{
    		cursor = db.rawQuery("select " + CAR_COL_ID + "," + CAR_COL_LOGIN_ID + "," + CAR_COL_UID + "," + CAR_COL_SIGN + "," + CAR_COL_NAME + "," + CAR_COL_LAST_UPDATE + "," + CAR_COL_SYNC + " from " + CAR_TABLE_NAME + " where " + CAR_COL_UID + "=? " +
    				"or " + CAR_COL_UID + " is null and " + CAR_COL_SIGN + "=? and " + CAR_COL_LOGIN_ID + "=?",
    				new String[] { car.uid, car.sign, String.valueOf(car.loginId) });
    		if (cursor.moveToFirst())
    		{
    			result = new Car(cursor);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
    	return result;
    }
    
    /**
     * Same match for customers, using company as the fallback key for rows without a uid.
     */
    public Customer getDbCustomer(SQLiteDatabase db, Customer customer)
    {
    	Cursor cursor = null;
    	Customer result = null;
    	try
    	{
    		cursor = db.rawQuery("select " + CUSTOMER_COL_ID + "," + CUSTOMER_COL_LOGIN_ID + "," + CUSTOMER_COL_UID + "," + CUSTOMER_COL_COMPANY + "," + CUSTOMER_COL_FIRST_NAME + "," + CUSTOMER_COL_LAST_NAME + "," + CUSTOMER_COL_STREET + "," + CUSTOMER_COL_CITY + "," + CUSTOMER_COL_ZIP + "," + CUSTOMER_COL_ICO + "," + CUSTOMER_COL_VAT + "," + CUSTOMER_COL_PHONE + "," + CUSTOMER_COL_EMAIL + "," + CUSTOMER_COL_URL + "," + CUSTOMER_COL_LAST_UPDATE + "," + CUSTOMER_COL_SYNC + " from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_UID + "=? " +
    				"or " + CUSTOMER_COL_UID + " is null and " + CUSTOMER_COL_COMPANY + "=? and " + CUSTOMER_COL_LOGIN_ID + "=?",
    				new String[] { customer.uid, customer.company, String.valueOf(customer.loginId) });
    		if (cursor.moveToFirst())
    		{
    			result = new Customer(cursor);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
    	return result;
    }
    
    /**
     * Lists the current login's cars as _id, sync and disp_name "sign (name)". As getDrivers()
     * does for drivers, it first assigns cars with a null login_id to the current login.
     */
    public Cursor getCars()
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
	    	Long currLoginId = null;
    		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
	    	if (currLoginId != null)
	    	{
		    	db.execSQL("update " + CAR_TABLE_NAME + " set " + CAR_COL_LOGIN_ID + "=? where " + CAR_COL_LOGIN_ID + " is null", new Object[] {String.valueOf(currLoginId)});
		    	cursor = db.rawQuery("select _id," + CAR_COL_SYNC + "," + CAR_COL_SIGN + "||' ('||" + CAR_COL_NAME + "||')' as disp_name" + " from " + CAR_TABLE_NAME + " where " + CAR_COL_LOGIN_ID + "=? order by " + CAR_COL_SIGN + "," + CAR_COL_NAME, new String[] {String.valueOf(currLoginId)});
	    	}
	    	else 
	    	{
	    		cursor = db.rawQuery("select _id," + CAR_COL_SYNC + "," + CAR_COL_SIGN + "||' ('||" + CAR_COL_NAME + "||')' as disp_name" + " from " + CAR_TABLE_NAME + " where " + CAR_COL_LOGIN_ID + " is null order by " + CAR_COL_SIGN + "," + CAR_COL_NAME, null);
	    	}
	    	return cursor;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Returns logins with the same first three column names as getDrivers() and getCars(): _id,
     * sync fixed at 0, and disp_name holding the email, plus a null column.
     */
    public Cursor getLogins()
    {
    	SQLiteDatabase db = getWritableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		cursor = db.rawQuery("select " + LOGIN_COL_ID + ",0 as " + DRIVER_COL_SYNC + "," + LOGIN_COL_EMAIL + " as disp_name" + ",null"
    				+ " from " + LOGIN_TABLE_NAME + " order by " + LOGIN_COL_EMAIL, null);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return cursor;
    }
    
    /**
     * Inserts a driver for the current login and, in one transaction, makes it the current driver
     * param; returns its id or -1. Empty strings become null, so an empty first name, last name or
     * email hits a not null column, the insert throws, and -1 comes back. Without a current login,
     * the row gets no uid or last_update and a null login_id, which getDrivers() later assigns to
     * a login.
     */
    public long insertDriver(String firstName, String lastName, String email, String company)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
	    	ContentValues cv = new ContentValues(7);    	
	    	Long currLoginId = null;
	    	try
	    	{
	    		currLoginId = Long.parseLong(getParamVal(Params.PARAM_CURR_LOGIN_ID));
	    	}
	    	catch (Exception e) { }
	    	cv.put(DRIVER_COL_LOGIN_ID, currLoginId);
	    	if (currLoginId != null)
	    	{
	    		// The uid hashes the device id, a type tag, the email and the current
	    		// milliseconds, so inserting the same email twice gives different uids.
	    		cv.put(DRIVER_COL_UID, GlobalUtils.getMD5HashString(phoneId + "_" + "Driver" + email + String.valueOf(System.currentTimeMillis())));
	    	}
	    	// Keeps null, maps "" to null, and leaves other text unchanged.
	    	cv.put(DRIVER_COL_FIRST_NAME, firstName == null || firstName.length() != 0 ? firstName : null);
	    	cv.put(DRIVER_COL_LAST_NAME, lastName == null || lastName.length() != 0 ? lastName : null);
	    	cv.put(DRIVER_COL_EMAIL, email == null || email.length() != 0 ? email : null);
	    	cv.put(DRIVER_COL_COMPANY, company == null || company.length() != 0 ? company : null);
	    	if (currLoginId != null)
	    	{
	    		cv.put(DRIVER_COL_LAST_UPDATE, System.currentTimeMillis());
	    	}
		    db.beginTransaction();
			long id = db.insertOrThrow(DRIVER_TABLE_NAME, null, cv);
			setParamVal(Params.PARAM_DRIVER, String.valueOf(id));
	    	db.setTransactionSuccessful();
	    	return id;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return -1;
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    }
    
    /**
     * Inserts a driver received through sync as given, including its uid and sync flag. It opens
     * no transaction and throws on a constraint failure.
     */
    public long insertDriver(SQLiteDatabase db, Driver driver)
    {
    	ContentValues cv = new ContentValues(7);    	
    	cv.put(DRIVER_COL_LOGIN_ID, driver.getLoginId());
    	cv.put(DRIVER_COL_UID, driver.getUid());
    	cv.put(DRIVER_COL_EMAIL, driver.getEmail());
    	cv.put(DRIVER_COL_FIRST_NAME, driver.getFirstName());
    	cv.put(DRIVER_COL_LAST_NAME, driver.getLastName());
    	cv.put(DRIVER_COL_COMPANY, driver.getCompany());
    	if (driver.getLastUpdate() != null)
    	{
    		cv.put(DRIVER_COL_LAST_UPDATE, driver.getLastUpdate().getTime());
    	}
    	cv.put(DRIVER_COL_SYNC, driver.isSync() ? 1 : 0);
		return db.insertOrThrow(DRIVER_TABLE_NAME, null, cv);
    }
    
    /**
     * Inserts a car received through sync and writes the new row id into car.id; throws on a
     * constraint failure.
     */
    public void insertCar(SQLiteDatabase db, Car car)
    {
    	ContentValues cv = new ContentValues(5);   
    	cv.put(CAR_COL_LOGIN_ID, car.getLoginId());
    	cv.put(CAR_COL_UID, car.getUid());
    	cv.put(CAR_COL_SIGN, car.getSign());
    	cv.put(CAR_COL_NAME, car.getName());
    	if (car.getLastUpdate() != null)
    	{    		
    		cv.put(CAR_COL_LAST_UPDATE, car.getLastUpdate().getTime());
    	}
    	cv.put(CAR_COL_SYNC, car.isSync() ? 1 : 0);
    	car.id = db.insertOrThrow(CAR_TABLE_NAME, null, cv);
    }
    
    /**
     * Car counterpart of insertDriver(first, last, email, company). A blank name or sign becomes
     * null and fails the not null constraint, the uid is generated only under a current login, and
     * the new id becomes the current car param.
     */
    public long insertCar(String name, String sign)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
	    	ContentValues cv = new ContentValues(5);   
	    	Long currLoginId = null;
	    	try
	    	{
	    		currLoginId = Long.parseLong(getParamVal(Params.PARAM_CURR_LOGIN_ID));
	    	}
	    	catch (Exception e) { }
	    	cv.put(CAR_COL_LOGIN_ID, currLoginId);
	    	if (currLoginId != null)
	    	{
	    		cv.put(CAR_COL_UID, GlobalUtils.getMD5HashString(phoneId + "_" + "Car" + sign + String.valueOf(System.currentTimeMillis())));
	    	}
	    	cv.put(CAR_COL_NAME, name == null || name.length() != 0 ? name : null);
	    	cv.put(CAR_COL_SIGN, sign == null || sign.length() != 0 ? sign : null);
	    	if (currLoginId != null)
	    	{
	    		cv.put(CAR_COL_LAST_UPDATE, System.currentTimeMillis());
	    	}
	    	db.beginTransaction();
			long id = db.insertOrThrow(CAR_TABLE_NAME, null, cv);
			setParamVal(Params.PARAM_CAR, String.valueOf(id));
	    	db.setTransactionSuccessful();
	    	return id;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return -1;
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    }
    
    /**
     * Inserts a customer received through sync as given and returns its row id; throws on a
     * constraint failure.
     */
    public long insertCustomer(SQLiteDatabase db, Customer customer)
    {
    	ContentValues cv = new ContentValues(14);    	
    	cv.put(CUSTOMER_COL_LOGIN_ID, customer.getLoginId());
    	cv.put(CUSTOMER_COL_UID, customer.getUid());
    	cv.put(CUSTOMER_COL_COMPANY, customer.getCompany());
    	cv.put(CUSTOMER_COL_FIRST_NAME, customer.getFirstName());
    	cv.put(CUSTOMER_COL_LAST_NAME, customer.getLastName());
    	cv.put(CUSTOMER_COL_STREET, customer.getStreet());
    	cv.put(CUSTOMER_COL_CITY, customer.getCity());
    	cv.put(CUSTOMER_COL_ZIP, customer.getZip());
    	cv.put(CUSTOMER_COL_ICO, customer.getIco());
    	cv.put(CUSTOMER_COL_VAT, customer.getVat());
    	cv.put(CUSTOMER_COL_PHONE, customer.getPhone());
    	cv.put(CUSTOMER_COL_EMAIL, customer.getEmail());
    	cv.put(CUSTOMER_COL_URL, customer.getUrl());
    	if (customer.getLastUpdate() != null)
    	{
    		cv.put(CUSTOMER_COL_LAST_UPDATE, customer.getLastUpdate().getTime());
    	}
    	cv.put(CUSTOMER_COL_SYNC, customer.isSync() ? 1 : 0);
    	return db.insertOrThrow(CUSTOMER_TABLE_NAME, null, cv);
    }
    
    /**
     * Saves a local driver edit. It resets sync to 0 and, only while a login is current, stamps
     * last_update, which getDrivers(db, ...) compares with the sync head. Names and email are
     * written as given; only an empty company becomes null. It returns false when the update
     * throws, and true otherwise, including when no row has that id.
     */
    public boolean updateDriver(long id, String firstName, String lastName, String email, String company)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	Long currLoginId = null;
    	try
    	{
    		currLoginId = Long.parseLong(getParamVal(Params.PARAM_CURR_LOGIN_ID));
    	}
    	catch (Exception e) { } 
    	try
    	{
    		ContentValues cv = new ContentValues(5);    	
	    	cv.put(DRIVER_COL_FIRST_NAME, firstName);
	    	cv.put(DRIVER_COL_LAST_NAME, lastName);
	    	cv.put(DRIVER_COL_EMAIL, email);
	    	cv.put(DRIVER_COL_COMPANY, company == null || company.length() != 0 ? company : null);
	    	cv.put(DRIVER_COL_SYNC, 0);
	    	if (currLoginId != null)
	    	{
	    		cv.put(DRIVER_COL_LAST_UPDATE, System.currentTimeMillis());
	    	}
	    	db.update(DRIVER_TABLE_NAME, cv, DRIVER_COL_ID + "=?", new String[] {String.valueOf(id)});
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Applies incoming data to a driver. The uid is replaced only when one is given, last_update
     * is the given date or otherwise the current time, and sync is written as 1 or 0.
     */
    public void updateDriver(SQLiteDatabase db, long id, String uid, String firstName, String lastName, String email, String company, Date lastUpdate, boolean sync)
    {
    	ContentValues cv = new ContentValues(7);   
    	if (uid != null)
    	{
    		cv.put(DRIVER_COL_UID, uid);
    	}
    	cv.put(DRIVER_COL_FIRST_NAME, firstName);
    	cv.put(DRIVER_COL_LAST_NAME, lastName);
    	cv.put(DRIVER_COL_EMAIL, email);
    	cv.put(DRIVER_COL_COMPANY, company);
    	cv.put(DRIVER_COL_LAST_UPDATE, System.currentTimeMillis());
    	if (lastUpdate != null)
    	{
    		cv.put(DRIVER_COL_LAST_UPDATE, lastUpdate.getTime());
    	}
    	cv.put(DRIVER_COL_SYNC, sync ? 1 : 0);
    	db.update(DRIVER_TABLE_NAME, cv, DRIVER_COL_ID + "=?", new String[] {String.valueOf(id)});
    }
    
    /**
     * Applies incoming data to a car. Unlike updateDriver(db, ...), it writes the uid even when
     * null and leaves last_update unchanged when no date is given.
     */
    public void updateCar(SQLiteDatabase db, long id, String uid, String name, String sign, Date lastUpdate, boolean sync)
    {
    	ContentValues cv = new ContentValues(4);    	
    	cv.put(CAR_COL_UID, uid);
    	cv.put(CAR_COL_SIGN, sign);
    	cv.put(CAR_COL_NAME, name);
    	if (lastUpdate != null)
    	{
    		cv.put(CAR_COL_LAST_UPDATE, lastUpdate.getTime());
    	}
    	cv.put(CAR_COL_SYNC, sync ? 1 : 0);
    	db.update(CAR_TABLE_NAME, cv, CAR_COL_ID + "=?", new String[] {String.valueOf(id)});
    }
    
    /**
     * Sets the uid, and last_update when given, on each driver row with that email; no login
     * filter is applied.
     */
    public void updateDriverUid(SQLiteDatabase db, String email, String uid, Date lastUpdate)
    {
    	ContentValues cv = new ContentValues(lastUpdate == null ? 1 : 2);    	
    	cv.put(DRIVER_COL_UID, uid);
    	if (lastUpdate != null)
    	{
    		cv.put(DRIVER_COL_LAST_UPDATE, lastUpdate.getTime());
    	}
    	db.update(DRIVER_TABLE_NAME, cv, DRIVER_COL_EMAIL + "=?", new String[] {email});
    	
    }
    
    /**
     * Sets the uid, and last_update when given, on each car row with that sign, with no login
     * filter.
     */
    public void updateCarUid(SQLiteDatabase db, String sign, String uid, Date lastUpdate)
    {
    	ContentValues cv = new ContentValues(lastUpdate == null ? 1 : 2);    	
    	cv.put(CAR_COL_UID, uid);
    	if (lastUpdate != null)
    	{
    		cv.put(CAR_COL_LAST_UPDATE, lastUpdate.getTime());
    	}
    	db.update(CAR_TABLE_NAME, cv, CAR_COL_SIGN + "=?", new String[] {sign});
    }
    
    /**
     * Sets the uid, and last_update when given, on each customer row with that company name, with
     * no login filter.
     */
    public void updateCustomerUid(SQLiteDatabase db, String company, String uid, Date lastUpdate)
    {
    	ContentValues cv = new ContentValues(lastUpdate == null ? 1 :2);    	
    	cv.put(CUSTOMER_COL_UID, uid);
    	if (lastUpdate != null)
    	{
    		cv.put(CUSTOMER_COL_LAST_UPDATE, lastUpdate.getTime());
    	}
    	db.update(CUSTOMER_TABLE_NAME, cv, CUSTOMER_COL_COMPANY + "=?", new String[] {company});
    }
    
    /**
     * Saves a local car edit: writes name and sign as given, resets sync to 0, and stamps
     * last_update only while a login is current.
     */
    public boolean updateCar(long id, String name, String sign)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	Long currLoginId = null;
    	try
    	{
    		currLoginId = Long.parseLong(getParamVal(Params.PARAM_CURR_LOGIN_ID));
    	}
    	catch (Exception e) { } 
    	try
    	{
    		ContentValues cv = new ContentValues(3);    	
	    	cv.put(CAR_COL_NAME, name);
	    	cv.put(CAR_COL_SIGN, sign);
	    	cv.put(CAR_COL_SYNC, 0);
	    	if (currLoginId != null)
	    	{
	    		cv.put(CAR_COL_LAST_UPDATE, System.currentTimeMillis());
	    	}
	    	db.update(CAR_TABLE_NAME, cv, CAR_COL_ID + "=?", new String[] {String.valueOf(id)});
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Deletes one driver, which cascades to that driver's tracks and positions. In the same
     * transaction it deletes the current driver param, whether or not that param named this
     * driver.
     */
    public boolean deleteOnwer(long ownerId)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
			db.beginTransaction();
			db.delete(DRIVER_TABLE_NAME, DRIVER_COL_ID + "=?", new String[] {String.valueOf(ownerId)});
			setParamVal(Params.PARAM_DRIVER, null);
	    	db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Deletes one car, cascading to its tracks, and deletes the current car param in the same
     * transaction.
     */
    public boolean deleteCar(long carId)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
			db.beginTransaction();
			db.delete(CAR_TABLE_NAME, CAR_COL_ID + "=?", new String[] {String.valueOf(carId)});
			setParamVal(Params.PARAM_CAR, null);
	    	db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Removes the car, driver or customer rows whose uid is listed. For cars and drivers, it then
     * deletes the current selection param if the selected id no longer exists. Example: type car,
     * current car 5 with uid x, uids [x]: the row is deleted, the count returns 0 and the car
     * param is deleted. Unknown types and null or empty input return without change. Nothing here
     * runs in a transaction, and cascades remove the tracks of deleted rows.
     */
    public void deleteItems(String[] uids, int type)
    {
    	if (uids == null || uids.length == 0)
		{
			return;
		}
    	String tableName = null;
    	String currIdParamName = null;
    	long currIdParamValue = -1;
    	// type: 1 = car, 2 = driver, 3 = customer
    	switch (type)
    	{
    		case WSHttpClient.TYPE_CAR:
    			tableName = CAR_TABLE_NAME;
    			currIdParamName = Params.PARAM_CAR;
    			currIdParamValue = Params.getCarId(this);
    			break;
			case WSHttpClient.TYPE_DRIVER:
				tableName = DRIVER_TABLE_NAME;
				currIdParamName = Params.PARAM_DRIVER;
				currIdParamValue = Params.getDriverId(this);
				break;
			case WSHttpClient.TYPE_CUSTOMER:
				tableName = CUSTOMER_TABLE_NAME;
				break;
			default:
				return;
    	}
		SQLiteDatabase db = getWritableDatabase();
		StringBuilder sbUids = new StringBuilder();
		for (String uid : uids)
		{
			sbUids.append("'" + String.valueOf(uid).replace("'", "''") + "',");
		}
		sbUids.deleteCharAt(sbUids.length() - 1);
		db.delete(tableName, "uid in(" + sbUids.toString() + ")", null);
		if (type != WSHttpClient.TYPE_CUSTOMER)
    	{
    		// count(*) returns one row even when nothing matches, so moveToFirst succeeds and
    		// getInt(0) reads 0 or 1.
    		Cursor cursor = db.rawQuery("select count(*) from " + tableName + " where _id=?", new String[] {String.valueOf(currIdParamValue)});
    		cursor.moveToFirst();
    		if (cursor.getInt(0) == 0)
    		{
    			setParamVal(currIdParamName, null);
    		}
    		cursor.close();
    	}
    }
    
    /**
     * Returns the listed uids that none of the selected tracks reference through their car, driver
     * or customer column, or null when none remain. A null or empty uid list gives null; with no
     * selected tracks the list comes back unchanged. Example: uids [a, b, c], and tracks 4 and 5
     * both use the car with uid b. The join returns b twice: the first pass removes it, the second
     * finds it gone, and [a, c] is returned.
     */
    public String[] getTrackUidsToDelete(String[] updateUids, int type, Long[] selectedTrackIds)
    {
		if (updateUids == null || updateUids.length == 0)
		{
			return null;
		}
		if (selectedTrackIds == null || selectedTrackIds.length == 0)
		{
			return updateUids;
		}
		StringBuilder sb = new StringBuilder();
		for (String uid : updateUids)
		{
			sb.append("'" + String.valueOf(uid).replace("'", "''") + "',");
		}
		sb.deleteCharAt(sb.length() - 1);
		String uidsClause = sb.toString();
		sb.setLength(0);
		for (long trackId : selectedTrackIds)
		{
			sb.append(trackId);
			sb.append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		String trackIdsClause = sb.toString();
    	String tableName;
    	String updateCol;
    	// type: 1 = car, 2 = driver, 3 = customer
    	switch (type)
    	{
			case WSHttpClient.TYPE_CAR:
				tableName = CAR_TABLE_NAME;
				updateCol = TRACK_COL_CAR_ID;
				break;
			case WSHttpClient.TYPE_DRIVER:
				tableName = DRIVER_TABLE_NAME;
				updateCol = TRACK_COL_DRIVER_ID;
				break;
			case WSHttpClient.TYPE_CUSTOMER:
				tableName = CUSTOMER_TABLE_NAME;
				updateCol = TRACK_COL_CUSTOMER_ID;
				break;
			default:
				return null;
    	}
		SQLiteDatabase db = getReadableDatabase();
		sb.setLength(0);
		// Joins each selected track to the row it references and keeps the rows whose uid is in
		// the list.
		sb.append("select o.uid as uid from " + TRACK_TABLE_NAME + " t inner join " + tableName + " o on t." + updateCol + "=o._id where t." + TRACK_COL_ID + " in (" +
				trackIdsClause + ") and o.uid in (" + uidsClause + ")");
		Cursor cursor = db.rawQuery(sb.toString(), null);
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return updateUids;
		}
		// The list is copied into a LinkedList because Arrays.asList returns a fixed-size list
		// whose remove throws UnsupportedOperationException.
		List<String> uidsList = new LinkedList<String>(Arrays.asList(updateUids));
		do
		{
			String uid = cursor.getString(0);
			if (uidsList.contains(uid))
			{
				uidsList.remove(uid);
			}
		}
		while (cursor.moveToNext());
		cursor.close();
		if (uidsList.size() == 0)
		{
			updateUids = null;
		}
		else
		{
			updateUids = new String[uidsList.size()];
			uidsList.toArray(updateUids);
		}
		return updateUids;
    }
    
    /**
     * Deletes a login, which cascades to its drivers, cars and customers and from them to their
     * tracks. In the same transaction it clears the driver, car and current-login params.
     */
    public boolean deleteLogin(long loginId)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
			db.beginTransaction();
			db.delete(LOGIN_TABLE_NAME, LOGIN_COL_ID + "=?", new String[] {String.valueOf(loginId)});
			setParamVal(Params.PARAM_DRIVER, null);
			setParamVal(Params.PARAM_CAR, null);
			setParamVal(Params.PARAM_CURR_LOGIN_ID, null);
	    	db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Returns "first last", with " (company)" appended when set, or the choose-driver prompt when
     * the id matches no row or the query throws.
     */
    public String getOwnerDisplayedValue(long ownerId)
	{
		SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
	    	cursor = db.rawQuery("select " + DRIVER_COL_FIRST_NAME + "||' '||" + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_COMPANY + "" + 
	    			" from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_ID + "=?", new String[] {String.valueOf(ownerId)});
	    	if (cursor.moveToFirst())
	    	{
	    		String label = cursor.getString(0);
	    		String comp = cursor.getString(1);
	    		if (comp != null)
	    		{
	    			label += " (" + comp + ")";
	    		}
	    		return label;
	    	}
	    	else
	    	{
	    		return ctx.getResources().getString(R.string.preferences_choose_driver);
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return ctx.getResources().getString(R.string.preferences_choose_driver);
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
	}
	
	/**
	 * Returns "sign (name)" for the car, or the choose-car prompt when no row matches or the query
	 * throws.
	 */
	public String getCarDisplayedValue(long carId)
	{
		SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
	    	cursor = db.rawQuery("select " + CAR_COL_SIGN + "||' ('||" + CAR_COL_NAME + "||')'" + 
	    			" from " + CAR_TABLE_NAME + " where " + CAR_COL_ID + "=?", new String[] {String.valueOf(carId)});
		    if (cursor.moveToFirst())
	    	{
	    		return cursor.getString(0);
	    	}
	    	else
	    	{
	    		return ctx.getResources().getString(R.string.preferences_choose_car);
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return ctx.getResources().getString(R.string.preferences_choose_car);
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
	}
	
	/**
	 * Reports whether another driver in the same login scope already has this email; the scope is
	 * login_id null when no login is current. id excludes the driver being edited, so an id that
	 * matches no row counts every driver in scope with that email. Errors return false.
	 */
	public boolean isEmailUsed(String email, long id)
	{
		SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		Long currLoginId = null;
    		cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
    		if (currLoginId == null)
    		{
    			cursor = db.rawQuery("select count(*) from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_EMAIL + "=? and " + DRIVER_COL_ID + "!=? and " + DRIVER_COL_LOGIN_ID + " is null", new String[] {email, String.valueOf(id)});
    		}
    		else
    		{
		    	cursor = db.rawQuery("select count(*) from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_EMAIL + "=? and " + DRIVER_COL_ID + "!=? and " + DRIVER_COL_LOGIN_ID + "=?", new String[] {email, String.valueOf(id), String.valueOf(currLoginId)});
    		}    		
    		if (cursor.moveToFirst())
    		{
    			return cursor.getInt(0) > 0;
    		}
    		return false;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
	}
	
	/**
	 * Same check for car signs within the current login scope.
	 */
	public boolean isSignUsed(String sign, long id)
	{
		SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		Long currLoginId = null;
    		cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
    		if (currLoginId == null)
    		{
    			cursor = db.rawQuery("select count(*) from " + CAR_TABLE_NAME + " where " + CAR_COL_SIGN + "=? and " + CAR_COL_ID + "!=? and " + CAR_COL_LOGIN_ID + " is null", new String[] {sign, String.valueOf(id)});
    		}
    		else
    		{
		    	cursor = db.rawQuery("select count(*) from " + CAR_TABLE_NAME + " where " + CAR_COL_SIGN + "=? and " + CAR_COL_ID + "!=? and " + CAR_COL_LOGIN_ID + "=?", new String[] {sign, String.valueOf(id), String.valueOf(currLoginId)});
    		}    		
    		if (cursor.moveToFirst())
    		{
    			return cursor.getInt(0) > 0;
    		}
    		return false;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
	}
	
	/**
	 * Writes the track's driver and car as two empty XML elements in UTF-8, for example <driver
	 * uid="u1" email="e" firstname="f" lastname="l" company="c"/><car uid="u2" name="n"
	 * sign="s"/>. Text fields pass through GlobalUtils.escapeXml, but uids are written as stored,
	 * and String.format prints a null uid as "null". The company attribute appears only when
	 * company is non-null, and an element is left out when the driver or car row is missing. The
	 * text goes out in one write after both queries.
	 */
	public void exportDriverCar(long trackId, OutputStream os)
	{
		SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		StringBuilder sbExport = new StringBuilder(512);
    		cursor = db.rawQuery("select a." + DRIVER_COL_UID + " as " + DRIVER_COL_UID + "," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_EMAIL + "," + DRIVER_COL_COMPANY +
	    			" from " + DRIVER_TABLE_NAME + " a inner join " + TRACK_TABLE_NAME + " b on a." + DRIVER_COL_ID + "=b." + TRACK_COL_DRIVER_ID + " where b." + TRACK_COL_ID + "=?", new String[] {String.valueOf(trackId)});
    		if (cursor.moveToFirst())
    		{
    			sbExport.append(String.format("<driver uid=\"%s\" email=\"%s\" firstname=\"%s\" lastname=\"%s\"",
    					cursor.getString(cursor.getColumnIndex(DRIVER_COL_UID)),
    					GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(DRIVER_COL_EMAIL))),
    					GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(DRIVER_COL_FIRST_NAME))),
    					GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(DRIVER_COL_LAST_NAME)))));
    			if (!cursor.isNull(cursor.getColumnIndex(DRIVER_COL_COMPANY)))
    			{
    				sbExport.append(" company=\"" + GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(DRIVER_COL_COMPANY))) + "\"");
    			}
    			sbExport.append("/>");
    		}
    		cursor.close();
    		cursor = db.rawQuery("select a." + CAR_COL_UID + " as " + CAR_COL_UID + "," + CAR_COL_NAME + "," + CAR_COL_SIGN +
	    			" from " + CAR_TABLE_NAME + " a inner join " + TRACK_TABLE_NAME + " b on a." + CAR_COL_ID + "=b." + TRACK_COL_CAR_ID + " where b." + TRACK_COL_ID + "=?", new String[] {String.valueOf(trackId)});
    		if (cursor.moveToFirst())
    		{
    			sbExport.append(String.format("<car uid=\"%s\" name=\"%s\" sign=\"%s\"/>",
    					cursor.getString(cursor.getColumnIndex(CAR_COL_UID)),
    					GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CAR_COL_NAME))),
    					GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CAR_COL_SIGN)))));
    		}
    		cursor.close();
    		os.write(sbExport.toString().getBytes(Charset.forName("UTF-8")));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
	}
	
	/**
	 * Writes one <customer> element for the track's customer. It has uid and company, then an
	 * attribute for each non-null optional column; zip and ico are read with getInt and written
	 * with %d. Nothing is written when the track has no customer.
	 */
	public void exportCustomer(long trackID, OutputStream os)
	{
		SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		StringBuilder sb = new StringBuilder();
    		cursor = db.rawQuery("select c." + CUSTOMER_COL_UID + ",c." + CUSTOMER_COL_COMPANY + ",c." + CUSTOMER_COL_FIRST_NAME + ",c." + CUSTOMER_COL_LAST_NAME + ",c." + CUSTOMER_COL_STREET + ",c." + CUSTOMER_COL_CITY +
    				",c." + CUSTOMER_COL_ZIP + ",c." + CUSTOMER_COL_ICO + ",c." + CUSTOMER_COL_VAT + ",c." + CUSTOMER_COL_EMAIL + ",c." + CUSTOMER_COL_PHONE + ",c." + CUSTOMER_COL_URL +
    				" from " + CUSTOMER_TABLE_NAME + " c inner join " + TRACK_TABLE_NAME +
	    			" t on t." + TRACK_COL_CUSTOMER_ID + "=c." + CUSTOMER_COL_ID + " where t." + TRACK_COL_ID + "=?", new String[] {String.valueOf(trackID)});
	    			if (cursor.moveToFirst())
	    			{
	    				sb.append(String.format("<customer uid=\"%s\" company=\"%s\"%s%s%s%s%s%s%s%s%s%s/>",
	    						cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_UID)),
	    						GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_COMPANY))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_FIRST_NAME)) ? "" : String.format(" FirstName=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_FIRST_NAME)))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_LAST_NAME)) ? "" : String.format(" LastName=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_LAST_NAME)))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_STREET)) ? "" : String.format(" street=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_STREET)))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_CITY)) ? "" : String.format(" city=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_CITY)))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_ZIP)) ? "" : String.format(" zip=\"%d\"", cursor.getInt(cursor.getColumnIndex(CUSTOMER_COL_ZIP))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_ICO)) ? "" : String.format(" ico=\"%d\"", cursor.getInt(cursor.getColumnIndex(CUSTOMER_COL_ICO))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_VAT)) ? "" : String.format(" vat=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_VAT)))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_PHONE)) ? "" : String.format(" phone=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_PHONE)))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_EMAIL)) ? "" : String.format(" email=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_EMAIL)))),
	    						cursor.isNull(cursor.getColumnIndex(CUSTOMER_COL_URL)) ? "" : String.format(" url=\"%s\"", GlobalUtils.escapeXml(cursor.getString(cursor.getColumnIndex(CUSTOMER_COL_URL))))));
	    				os.write(sb.toString().getBytes(Charset.forName("UTF-8")));
	    			}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
	}
    
    /**
     * Reads the current driver param and returns that driver's email. It returns null when the
     * param is missing (parseLong(null) throws and is caught), when the driver row is gone, or
     * when the query fails.
     */
    public String getCurrDriverEmail()
    {
    	Cursor cursor = null;
    	try
    	{
    		long currDriverId = Long.parseLong(getParamVal(Params.PARAM_DRIVER));
    		cursor = getOwner(currDriverId);
	    	if (cursor.moveToFirst())
	    	{
	    		return cursor.getString(cursor.getColumnIndex(DRIVER_COL_EMAIL));
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
    	return null;
    }
    
    /**
     * Same lookup for the current car param, returning its sign or null.
     */
    public String getCurrCarSign()
    {
    	Cursor cursor = null;
    	try
    	{
    		long currCarId = Long.parseLong(getParamVal(Params.PARAM_CAR));
    		cursor = getCar(currCarId);
	    	if (cursor.moveToFirst())
	    	{
	    		return cursor.getString(cursor.getColumnIndex(CAR_COL_SIGN));
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
    	return null;
    }
    
    /**
     * Adds delta to the stored track distance and returns the new total, or -1 when the track is
     * missing or an error occurs. For example, a stored 12.5 plus a delta of 0.25 writes and
     * returns 12.75. The read and the write are separate statements with no transaction, and the
     * sum is computed as a float.
     */
    public float updateTrackDistance(long trackId, float delta)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		cursor = db.rawQuery("select distance from " + TRACK_TABLE_NAME + " where " + TRACK_COL_ID + "=?", new String[] {String.valueOf(trackId)});
    		if (cursor.moveToFirst())
	    	{
	    		float dist = cursor.getFloat(0) + delta;
	    		db.execSQL("update " + TRACK_TABLE_NAME + " set distance=? where " + TRACK_COL_ID + "=?", new String[] {String.valueOf(dist), String.valueOf(trackId)});
	    		return dist;
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    	}
    	return -1f;
    }
    
    /**
     * Lists the emails of the login's drivers that have no uid yet. Returns null if the query
     * throws; the caller closes the cursor.
     */
    public Cursor getEmailsForNullUids(SQLiteDatabase db, long loginId)
    {
    	SQLiteDatabase dbe = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		cursor = dbe.rawQuery("select " + DRIVER_COL_EMAIL + " from " + DRIVER_TABLE_NAME + " where " + DRIVER_COL_UID + " is null and " + DRIVER_COL_LOGIN_ID + "=?", new String[] {String.valueOf(loginId)});
    	}
    	catch (Exception e) { }
    	return cursor;
    }
    
    /**
     * Lists the signs of the login's cars that have no uid yet, or returns null if the query
     * throws.
     */
    public Cursor getSignsForNullUids(SQLiteDatabase db, long loginId)
    {
    	SQLiteDatabase dbe = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		cursor = dbe.rawQuery("select " + CAR_COL_SIGN + " from " + CAR_TABLE_NAME + " where " + CAR_COL_UID + " is null and " + CAR_COL_LOGIN_ID + "=?", new String[] {String.valueOf(loginId)});
    	}
    	catch (Exception e) { }
    	return cursor;
    }
    
    /**
     * Lists the company names of the login's customers without a uid, or returns null if the query
     * throws.
     */
    public Cursor getCompaniesForNullUids(SQLiteDatabase db, long loginId)
    {
    	SQLiteDatabase dbe = getReadableDatabase();
    	Cursor cursor = null;
    	try
    	{
    		cursor = dbe.rawQuery("select " + CUSTOMER_COL_COMPANY + " from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_UID + " is null and " + CUSTOMER_COL_LOGIN_ID + "=?", new String[] {String.valueOf(loginId)});
    	}
    	catch (Exception e) { }
    	return cursor;
    }
    
    /**
     * Finds or creates the local login for a server account and makes it current. Matching tries
     * the server id first, then the email; a match is updated with the given email, hash and
     * server id, and otherwise a new row is inserted. When the current login changes between two
     * existing logins, the driver and car params are deleted; coming from no login keeps them.
     * Drivers and cars with a null login_id are then assigned to this login, and customers too
     * when removeEmpties is true. It opens no transaction and lets exceptions propagate.
     */
    public long processLogin(String email, String pwdHash, Integer srvUsrId, SQLiteDatabase db, boolean removeEmpties)
    {
    	// A null db means a normal call. transformLoginV2 passes the upgrade's db instead, since
    	// getWritableDatabase cannot be called from within onUpgrade.
    	if (db == null)
    	{
    		db = getWritableDatabase();
    	}
    	long prevLoginId = -1;
    	long currLoginId = -1;
    	Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
		if (cursor.moveToFirst())
		{
			try
			{
				prevLoginId = Long.parseLong(cursor.getString(0));
			}
			catch (Exception e) { }
		}
		cursor.close();
		//find user - first by srvUsrId, if that fails by email
		if (srvUsrId != null)
		{
			cursor = db.rawQuery("select " + LOGIN_COL_ID + " from " + LOGIN_TABLE_NAME + " where " + LOGIN_COL_SERVER_ID + "=?", new String[] {String.valueOf(srvUsrId)});
			if (cursor.moveToFirst())
			{
				currLoginId = cursor.getLong(0);
				db.execSQL("update " + LOGIN_TABLE_NAME + " set " + LOGIN_COL_EMAIL + "=?," + LOGIN_COL_PWD + "=?," + LOGIN_COL_SERVER_ID + "=? where " + LOGIN_COL_ID + "=?", new Object[] {email, pwdHash, srvUsrId, currLoginId});		
			}
			cursor.close();
		}
		if (currLoginId < 0)
		{
			cursor = db.rawQuery("select " + LOGIN_COL_ID + " from " + LOGIN_TABLE_NAME + " where " + LOGIN_COL_EMAIL + "=?", new String[] {email});
			if (cursor.moveToFirst())
			{
				currLoginId = cursor.getLong(0);
				// The update binds srvUsrId as given, so a match by email with a null server id
				// also stores null in server_id.
				db.execSQL("update " + LOGIN_TABLE_NAME + " set " + LOGIN_COL_EMAIL + "=?," + LOGIN_COL_PWD + "=?," + LOGIN_COL_SERVER_ID + "=? where " + LOGIN_COL_ID + "=?", new Object[] {email, pwdHash, srvUsrId, currLoginId});		
			}
			cursor.close();
		}		
		if (currLoginId < 0)
		{
			ContentValues cv = new ContentValues(3);
			cv.put(LOGIN_COL_EMAIL, email);
			cv.put(LOGIN_COL_PWD, pwdHash);
			cv.put(LOGIN_COL_SERVER_ID, srvUsrId);
			currLoginId = db.insertOrThrow(LOGIN_TABLE_NAME, null, cv);
		}
    	// Example: previous login 2, and the server id matches login 3. The param becomes "3" and,
    	// since both ids are positive and differ, the driver and car params are deleted.
    	setParamVal(db, Params.PARAM_CURR_LOGIN_ID, String.valueOf(currLoginId));
		if (currLoginId != prevLoginId)
		{
			if (currLoginId > 0 && prevLoginId > 0)
			{
				setParamVal(db, Params.PARAM_DRIVER, null);
				setParamVal(db, Params.PARAM_CAR, null);
			}
		}
		db.execSQL("update " + DRIVER_TABLE_NAME + " set " + DRIVER_COL_LOGIN_ID + "=? where " + DRIVER_COL_LOGIN_ID + " is null", new Object[] {currLoginId});
		db.execSQL("update " + CAR_TABLE_NAME + " set " + CAR_COL_LOGIN_ID + "=? where " + CAR_COL_LOGIN_ID + " is null", new Object[] {currLoginId});
		if (removeEmpties)
		{
			db.execSQL("update " + CUSTOMER_TABLE_NAME + " set " + CUSTOMER_COL_LOGIN_ID + "=? where " + CUSTOMER_COL_LOGIN_ID + " is null", new Object[] {currLoginId});
		}
		return currLoginId;
    }
    
    /**
     * Returns the email of the login whose _id equals the current-login param, or null. The join
     * compares the integer _id with param_value and relies on the NUMERIC affinity of the param
     * columns.
     */
    public String getCurrLoginEmail()
    {
    	SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + LOGIN_COL_EMAIL + " from " + LOGIN_TABLE_NAME + " l inner join " + PARAM_TABLE_NAME + " p on l." + LOGIN_COL_ID + "=p." + PARAM_COL_VALUE + " and p." + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
		String email = null;
		if (cursor.moveToFirst())
		{
			email = cursor.getString(0);
		}
		cursor.close();
		return email;
    }
    
    /**
     * Same join as getCurrLoginEmail, returning the stored password hash instead.
     */
    public String getCurrLoginPwdHash()
    {
    	SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + LOGIN_COL_PWD + " from " + LOGIN_TABLE_NAME + " l inner join " + PARAM_TABLE_NAME + " p on l." + LOGIN_COL_ID + "=p." + PARAM_COL_VALUE + " and p." + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    	String pwdHash = null;
		if (cursor.moveToFirst())
		{
			pwdHash = cursor.getString(0);
		}
		cursor.close();
		return pwdHash;
    }
    
    /**
     * Moves credentials kept in the params sk.caldatec.tracker.Login and Pwd into the login table. A
     * login is made only when both are present. If either is missing, both params are removed;
     * when both exist, the params are left in place.
     */
    public void transformLoginV2(SQLiteDatabase db, boolean removeEmpties)
    {
    	// The two names are literals in the SQL but are compared with Params.PARAM_LOGIN and
    	// Params.PARAM_PWD below, so those constants must equal them.
    	Cursor cursor = db.rawQuery("select " + PARAM_COL_NAME + "," + PARAM_COL_VALUE +
    			" from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + " in('sk.caldatec.tracker.Login','sk.caldatec.tracker.Pwd')", null);
		String tmp;
		String email = null;
		String pwdHash = null;
		while (cursor.moveToNext())
		{
			tmp = cursor.getString(0);
			if (tmp.equals(Params.PARAM_LOGIN))
	    	{
	    		email = cursor.getString(1);
	    	}
	    	else if (tmp.equals(Params.PARAM_PWD))
	    	{
	    		pwdHash = cursor.getString(1);
	    	}
		}
		cursor.close();
		if (email != null && pwdHash != null)
		{
			// removeEmpties is passed on, so it decides whether processLogin also assigns
			// customers with a null login.
			processLogin(email, pwdHash, null, db, removeEmpties);
		}
		if (email == null || pwdHash == null)
		{
			setParamVal(db, Params.PARAM_LOGIN, null);
			setParamVal(db, Params.PARAM_PWD, null);
		}
    }
    
    /**
     * Stores a param on a given database without opening a transaction, which lets upgrade code
     * use it. A null value deletes the rows of that name; a null param binds null, and name = NULL
     * matches no row, so nothing is deleted. Otherwise it counts the matching rows, then updates
     * every match or inserts one. Values are bound as text.
     */
    public void setParamVal(SQLiteDatabase db, String param, String value)
	{
    	if (db == null)
    	{
    		db = getWritableDatabase();
    	}
    	if (param == null || value == null)
    	{
    		db.execSQL("delete from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new Object[] {param});
    		return;
    	}
		Cursor cursor = db.rawQuery("select count(*) from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] {param});
		// count(*) returns one row even with no match, so moveToFirst succeeds and getInt(0) reads
		// the count.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		if (count > 0)
		{
			db.execSQL("update " + PARAM_TABLE_NAME + " set " + PARAM_COL_VALUE + "=?" + " where " + PARAM_COL_NAME + "=?", new String[] {value, param});
		}
		else
		{
			db.execSQL("insert into " + PARAM_TABLE_NAME + "(" + PARAM_COL_NAME + "," + PARAM_COL_VALUE + ") values(?,?)", new String[] {param, value});
		}
	}
    
    /**
     * Checks credentials against stored logins: a row whose email and hash both match becomes the
     * current login. If it differs from a previous positive login id, the driver and car params
     * are deleted. Returns RESULT_AUTH_CLIENT_OK on a match and RESULT_AUTH_ERROR otherwise,
     * including when an exception is swallowed.
     */
    public int performClientAuth(String email, String pwdHash)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	int ret = TestAuthTask.RESULT_AUTH_ERROR;
    	try
    	{
    		long loginId = -1;
			long prevLoginId = -1;
    		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
	    	if (cursor.moveToFirst())
			{
				try
				{
					prevLoginId = Long.parseLong(cursor.getString(0));
				}
				catch (Exception e) { }
			}
	    	cursor.close();
	    	
	    	cursor = db.rawQuery("select " + LOGIN_COL_ID + " from " + LOGIN_TABLE_NAME + " where " + LOGIN_COL_EMAIL + "=? and " + LOGIN_COL_PWD + "=?", new String[] {email, pwdHash});
			if (cursor.moveToFirst())
			{
				loginId = cursor.getLong(0);
			}
			cursor.close();
			if (loginId > 0)
			{
				setParamVal(db, Params.PARAM_CURR_LOGIN_ID, String.valueOf(loginId));
				if (loginId > 0 && loginId != prevLoginId)
				{
					if (prevLoginId > 0)
					{					
						setParamVal(db, Params.PARAM_DRIVER, null);
						setParamVal(db, Params.PARAM_CAR, null);
					}
				}
				ret = TestAuthTask.RESULT_AUTH_CLIENT_OK;
			}
    	}
    	catch (Exception e) { }
    	return ret;
    }
    
    /**
     * Creates the customer table. onCreate calls it before creating track, and the upgrades to
     * versions 3 and 4 call it before upgradeTrackV3. company is the only required text column;
     * zip and ico are integers, which exportCustomer writes with %d.
     */
    public void createV3Tables(SQLiteDatabase db)
    {
    	StringBuilder sbCreateSql = new StringBuilder(512);
		sbCreateSql.append("create table customer(");
		sbCreateSql.append("_id integer not null on conflict fail primary key autoincrement,");
		sbCreateSql.append("login_id integer,");
		sbCreateSql.append("uid text,");
		sbCreateSql.append("company text not null on conflict fail,");
		sbCreateSql.append("first_name text,");
		sbCreateSql.append("last_name text,");
		sbCreateSql.append("street text,");
		sbCreateSql.append("city text,");
		sbCreateSql.append("zip integer,");
		sbCreateSql.append("ico integer,");
		sbCreateSql.append("vat text,");
		sbCreateSql.append("phone text,");
		sbCreateSql.append("email text,");
		sbCreateSql.append("url text,");
		sbCreateSql.append("last_update integer,");
		sbCreateSql.append("sync integer not null default 0,");
		sbCreateSql.append("foreign key(login_id) references login(_id) on delete cascade)");
		db.execSQL(sbCreateSql.toString());
    }
    
    /**
     * Inserts a customer for the current login and returns its id, or -1 on failure. Unlike
     * insertDriver and insertCar, it opens no transaction and sets no selection param. Fields are
     * written as given, so only a null company fails the not null constraint.
     */
    public long insertCustomer(String company, String firstName, String lastName, String street, String city, Integer zip, Integer ico, String vat, String phone, String email, String url)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
	    	ContentValues cv = new ContentValues(13);    	
	    	Long currLoginId = null;
	    	try
	    	{
	    		currLoginId = Long.parseLong(getParamVal(Params.PARAM_CURR_LOGIN_ID));
	    	}
	    	catch (Exception e) { }
	    	cv.put(CUSTOMER_COL_LOGIN_ID, currLoginId);
	    	if (currLoginId != null)
	    	{
	    		// The uid hashes the device id, "_Customer", the company name and the current
	    		// milliseconds.
	    		cv.put(CUSTOMER_COL_UID, GlobalUtils.getMD5HashString(phoneId + "_Customer" + company + String.valueOf(System.currentTimeMillis())));
	    	}
	    	cv.put(CUSTOMER_COL_COMPANY, company);
	    	cv.put(CUSTOMER_COL_FIRST_NAME, firstName);
	    	cv.put(CUSTOMER_COL_LAST_NAME, lastName);
	    	cv.put(CUSTOMER_COL_STREET, street);
	    	cv.put(CUSTOMER_COL_CITY, city);
	    	cv.put(CUSTOMER_COL_ZIP, zip);
	    	cv.put(CUSTOMER_COL_ICO, ico);
	    	cv.put(CUSTOMER_COL_VAT, vat);
	    	cv.put(CUSTOMER_COL_PHONE, phone);
	    	cv.put(CUSTOMER_COL_EMAIL, email);
	    	cv.put(CUSTOMER_COL_URL, url);
	    	if (currLoginId != null)
	    	{
	    		cv.put(CUSTOMER_COL_LAST_UPDATE, System.currentTimeMillis());
	    	}
			return db.insertOrThrow(CUSTOMER_TABLE_NAME, null, cv);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return -1;
    	}
    }
    
    /**
     * Saves a local customer edit: writes every field as given, resets sync to 0, and stamps
     * last_update only while a login is current. Returns false only when the update throws.
     */
    public boolean updateCustomer(long id, String company, String firstName, String lastName, String street, String city, Integer zip, Integer ico, String vat, String phone, String email, String url)
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
    		ContentValues cv = new ContentValues(12);    
    		Long currLoginId = null;
	    	try
	    	{
	    		currLoginId = Long.parseLong(getParamVal(Params.PARAM_CURR_LOGIN_ID));
	    	}
	    	catch (Exception e) { }
	    	cv.put(CUSTOMER_COL_COMPANY, company);
	    	cv.put(CUSTOMER_COL_FIRST_NAME, firstName);
	    	cv.put(CUSTOMER_COL_LAST_NAME, lastName);
	    	cv.put(CUSTOMER_COL_STREET, street);
	    	cv.put(CUSTOMER_COL_CITY, city);
	    	cv.put(CUSTOMER_COL_ZIP, zip);
	    	cv.put(CUSTOMER_COL_ICO, ico);
	    	cv.put(CUSTOMER_COL_VAT, vat);
	    	cv.put(CUSTOMER_COL_PHONE, phone);
	    	cv.put(CUSTOMER_COL_EMAIL, email);
	    	cv.put(CUSTOMER_COL_URL, url);
	    	if (currLoginId != null)
	    	{
	    		cv.put(CUSTOMER_COL_LAST_UPDATE, System.currentTimeMillis());
	    	}
	    	cv.put(CUSTOMER_COL_SYNC, 0);
			db.update(CUSTOMER_TABLE_NAME, cv, CUSTOMER_COL_ID + "=?", new String[] {String.valueOf(id)});
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Applies incoming data to a customer. The uid is replaced only when one is given and
     * last_update only when a date is given; Android binds the boolean sync as 1 or 0.
     */
    public void updateCustomer(SQLiteDatabase db, long id, String uid, String company, String firstName, String lastName, String street, String city, Integer zip, Integer ico, String vat, String phone, String email, String url, Date lastUpdate, boolean sync)
    {
    	ContentValues cv = new ContentValues(13); 
    	if (uid != null)
    	{
    		cv.put(CUSTOMER_COL_UID, uid);
    	}
    	cv.put(CUSTOMER_COL_COMPANY, company);
    	cv.put(CUSTOMER_COL_FIRST_NAME, firstName);
    	cv.put(CUSTOMER_COL_LAST_NAME, lastName);
    	cv.put(CUSTOMER_COL_STREET, street);
    	cv.put(CUSTOMER_COL_CITY, city);
    	cv.put(CUSTOMER_COL_ZIP, zip);
    	cv.put(CUSTOMER_COL_ICO, ico);
    	cv.put(CUSTOMER_COL_VAT, vat);
    	cv.put(CUSTOMER_COL_PHONE, phone);
    	cv.put(CUSTOMER_COL_EMAIL, email);
    	cv.put(CUSTOMER_COL_URL, url);
    	if (lastUpdate != null)
    	{
    		cv.put(CUSTOMER_COL_LAST_UPDATE, lastUpdate.getTime());
    	}
    	cv.put(CUSTOMER_COL_SYNC, sync);
		db.update(CUSTOMER_TABLE_NAME, cv, CUSTOMER_COL_ID + "=?", new String[] {String.valueOf(id)});
    }
    
    /**
     * Lists the current login's customers after assigning those with a null login_id to it. The
     * order by uses DRIVER_COL_ constants whose values, company, last_name and first_name, are
     * also customer column names.
     */
    public Cursor getCustomers()
    {
    	SQLiteDatabase db = getWritableDatabase();
    	try
    	{
	    	Long currLoginId = null;
    		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
	    	if (currLoginId != null)
	    	{
		    	db.execSQL("update " + CUSTOMER_TABLE_NAME + " set " + CUSTOMER_COL_LOGIN_ID + "=? where " + CUSTOMER_COL_LOGIN_ID + " is null", new Object[] {String.valueOf(currLoginId)});
		    	cursor = db.rawQuery("select " + CUSTOMER_COL_ID + "," + CUSTOMER_COL_COMPANY + "," + CUSTOMER_COL_FIRST_NAME + "," + CUSTOMER_COL_LAST_NAME + "," + CUSTOMER_COL_PHONE + "," + CUSTOMER_COL_UID + "," + CUSTOMER_COL_LAST_UPDATE +
		    			" from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_LOGIN_ID + "=? order by " + DRIVER_COL_COMPANY + "," + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME, new String[] {String.valueOf(currLoginId)});
	    	}
	    	else 
	    	{
	    		cursor = db.rawQuery("select " + CUSTOMER_COL_ID + "," + CUSTOMER_COL_COMPANY + "," + CUSTOMER_COL_FIRST_NAME + "," + CUSTOMER_COL_LAST_NAME + "," + CUSTOMER_COL_PHONE + "," + CUSTOMER_COL_UID + "," + CUSTOMER_COL_LAST_UPDATE +
	    			" from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_LOGIN_ID + " is null order by " + DRIVER_COL_COMPANY + "," + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME, null);
	    	}
	    	return cursor;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Returns a choice list: a synthetic -1 row labelled with choiceEmptyCust, followed by the
     * login's customers, all ordered by company, so the label sorts by its text among the company
     * names. The ctx parameter shadows the field. Customers with a null login are first assigned
     * to the current login.
     */
    public Cursor getCustomersForDlg(Context ctx)
    {
    	SQLiteDatabase db = getReadableDatabase();
    	try
    	{
	    	Long currLoginId = null;
    		Cursor cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
	    	if (currLoginId != null)
	    	{
		    	db.execSQL("update " + CUSTOMER_TABLE_NAME + " set " + CUSTOMER_COL_LOGIN_ID + "=? where " + CUSTOMER_COL_LOGIN_ID + " is null", new Object[] {String.valueOf(currLoginId)});
		    	cursor = db.rawQuery("select -1 as " + CUSTOMER_COL_ID + ",'" + ctx.getString(R.string.choiceEmptyCust) + "' as " + CUSTOMER_COL_COMPANY + " union select " +
		    			CUSTOMER_COL_ID + "," + CUSTOMER_COL_COMPANY + " from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_LOGIN_ID + "=? order by " + DRIVER_COL_COMPANY, 
		    			new String[] {String.valueOf(currLoginId)});
	    	}
	    	else 
	    	{
	    		cursor = db.rawQuery("select -1 as " + CUSTOMER_COL_ID + ",'" + ctx.getString(R.string.choiceEmptyCust) + "' as " + CUSTOMER_COL_COMPANY + " union select " +
	    				CUSTOMER_COL_ID + "," + CUSTOMER_COL_COMPANY + " from  " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_LOGIN_ID + " is null order by " + DRIVER_COL_COMPANY, null);
	    	}
	    	return cursor;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Returns a cursor over one customer's fields, or null if the query throws; the caller closes
     * it.
     */
    public Cursor getCustomer(long id)
    {
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor;
    	try
    	{
	    	cursor = db.rawQuery("select " + CUSTOMER_COL_ID + "," + CUSTOMER_COL_COMPANY + "," + CUSTOMER_COL_FIRST_NAME + "," + CUSTOMER_COL_LAST_NAME + "," + CUSTOMER_COL_STREET + "," + CUSTOMER_COL_CITY + "," + CUSTOMER_COL_ZIP + 
	    			"," + CUSTOMER_COL_ICO + "," + CUSTOMER_COL_VAT + "," + CUSTOMER_COL_PHONE + "," + CUSTOMER_COL_EMAIL + "," + CUSTOMER_COL_URL +  
	    			" from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_ID + "=?", new String[] {String.valueOf(id)});
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		cursor = null;
    	}
    	return cursor;
    }
    
    /**
     * Deletes the selected customers in one transaction and, after marking success, removes their
     * keys from the selection. Because track.customer_id cascades on delete, each track linked to
     * a deleted customer is deleted too, with its positions. With no true entry the id list is
     * empty, deleteCharAt(-1) throws, and the method returns false.
     */
    public boolean deleteCustomers(Hashtable<Long, Boolean> selectionHash)
	{
		if (selectionHash == null)
		{
			return true;
		}
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.beginTransaction();
			StringBuilder sbIds = new StringBuilder(256);
			final List<Long> ids = new ArrayList<Long>(selectionHash.size());
			for (long key : selectionHash.keySet())
	    	{
				if (selectionHash.get(key))
				{
					ids.add(key);
					sbIds.append(String.format("%d,", key));
				}
	    	}
			sbIds.deleteCharAt(sbIds.length() - 1);
			db.delete(CUSTOMER_TABLE_NAME, String.format("%s in (%s)", CUSTOMER_COL_ID, sbIds.toString()), null);
			db.setTransactionSuccessful();
			for (long key : ids)
	    	{
				selectionHash.remove(key);
	    	}
		}
		catch (Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
		finally
    	{
    		db.endTransaction();
    	}
		return true;
	}
	
	/**
	 * Builds a filter list: a -1 row with the choose-customer prompt, plus the login's customers,
	 * or the null-login ones when no login is current, ordered by company. Unlike getCustomers(),
	 * it does not assign rows to the login. Exceptions are swallowed silently.
	 */
	public Cursor getFilterCustomers(Context ctx)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		Long currLoginId = null;
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
    		if (currLoginId == null)
    		{
		    	cursor = db.rawQuery("select -1 as " + CUSTOMER_COL_ID + ",'" + ctx.getString(R.string.choiceChooseCustomer) + "'" +
		    			" as " + CUSTOMER_COL_COMPANY +
		    			" union select " + CUSTOMER_COL_ID + "," + CUSTOMER_COL_COMPANY + " from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_LOGIN_ID + " is null order by " + CUSTOMER_COL_COMPANY, null);
	    	}
    		else
    		{
    			cursor = db.rawQuery("select -1 as " + CUSTOMER_COL_ID + ",'" + ctx.getString(R.string.choiceChooseCustomer) + "'" +
    	    			" as " + CUSTOMER_COL_COMPANY +
    	    			" union select " + CUSTOMER_COL_ID + "," + CUSTOMER_COL_COMPANY + " from " + CUSTOMER_TABLE_NAME + " where " + CUSTOMER_COL_LOGIN_ID + "=? order by " + CUSTOMER_COL_COMPANY, 
    	    			new String[] {String.valueOf(currLoginId)});
    		}
		}
		catch (Exception e)
		{
		}
		return cursor;
	}
	
	/**
	 * Driver filter list: the -1 prompt row has null names, so ordering by last_name, first_name
	 * puts it first, followed by "first last" entries from the login scope.
	 */
	public Cursor getFilterDrivers(Context ctx)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		Long currLoginId = null;
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
    		if (currLoginId == null)
    		{
		    	cursor = db.rawQuery("select -1 as " + DRIVER_COL_ID + ",'" + ctx.getString(R.string.choiceChooseDriver) + "'" +
		    			" as name,null as " + DRIVER_COL_FIRST_NAME + ",null as " + DRIVER_COL_LAST_NAME + 
		    			" union select " + DRIVER_COL_ID + "," + DRIVER_COL_FIRST_NAME + "||' '||" + DRIVER_COL_LAST_NAME + " as name," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + " from " + DRIVER_TABLE_NAME + 
		    			" where " + DRIVER_COL_LOGIN_ID + " is null order by " + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME, null);
    		}
    		else
    		{
    			cursor = db.rawQuery("select -1 as " + DRIVER_COL_ID + ",'" + ctx.getString(R.string.choiceChooseDriver) + "'" +
    	    			" as name,null as " + DRIVER_COL_FIRST_NAME + ",null as " + DRIVER_COL_LAST_NAME + 
    	    			" union select " + DRIVER_COL_ID + "," + DRIVER_COL_FIRST_NAME + "||' '||" + DRIVER_COL_LAST_NAME + " as name," + DRIVER_COL_FIRST_NAME + "," + DRIVER_COL_LAST_NAME + " from " + DRIVER_TABLE_NAME + 
    	    			" where " + DRIVER_COL_LOGIN_ID + "=? order by " + DRIVER_COL_LAST_NAME + "," + DRIVER_COL_FIRST_NAME, 
    	    			new String[] {String.valueOf(currLoginId)});
    		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Car filter list: the compound select is ordered by the name column, which holds "name
	 * (sign)" for real rows, so the -1 prompt sorts by its text among them.
	 */
	public Cursor getFilterCars(Context ctx)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("select " + PARAM_COL_VALUE + " from " + PARAM_TABLE_NAME + " where " + PARAM_COL_NAME + "=?", new String[] { Params.PARAM_CURR_LOGIN_ID });
    		Long currLoginId = null;
    		if (cursor.moveToFirst())
    		{
    			try
    			{
    				currLoginId = Long.parseLong(cursor.getString(0));
    			}
    			catch (Exception e) { }
    		}
    		cursor.close();
    		if (currLoginId == null)
    		{
		    	cursor = db.rawQuery("select -1 as " + CAR_COL_ID + ",'" + ctx.getString(R.string.choiceChooseCar) + "'" +
		    			" as " + CAR_COL_NAME +
		    			" union select " + CAR_COL_ID + "," + CAR_COL_NAME + "||' ('||" + CAR_COL_SIGN + "||')'" + " as " + CAR_COL_NAME + " from " + CAR_TABLE_NAME + " where " + CAR_COL_LOGIN_ID + " is null order by " + CAR_COL_NAME, null);
	    	}
    		else
    		{
    			cursor = db.rawQuery("select -1 as " + CAR_COL_ID + ",'" + ctx.getString(R.string.choiceChooseCar) + "'" +
    	    			" as " + CAR_COL_NAME +
    	    			" union select " + CAR_COL_ID + "," + CAR_COL_NAME + "||' ('||" + CAR_COL_SIGN + "||')'" + " as " + CAR_COL_NAME + " from " + CAR_TABLE_NAME + " where " + CAR_COL_LOGIN_ID + "=? order by " + CAR_COL_NAME, 
    	    			new String[] {String.valueOf(currLoginId)});
    		}
		}
		catch (Exception e)
		{
		}
		return cursor;
	}
}
