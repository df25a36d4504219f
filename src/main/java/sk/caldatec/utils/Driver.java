/*
 * Holds one driver record and converts it between three forms: a SOAP object from the server, a
 * row of the local driver table, and a SOAP element for upload. The SOAP constructor marks the
 * record as synced, while the cursor constructor copies the row's own flag. sync compares the
 * record with its local counterpart found by DatabaseHelper, inserts or updates it, and adds the
 * uid of every changed row to a list the caller owns.
 */
package sk.caldatec.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Driver data
 */
public class Driver {

	/**
	 * Stays -1 until the record is read from a database row, where it takes the row's _id.
	 */
	protected long id = -1;
	protected Long loginId;
	protected String uid;
	protected String email;
	protected String firstName;
	protected String lastName;
	protected String company;
	protected Date lastUpdate;
	protected boolean sync;
	
	/**
	 * Create from ksoap object
	 * @param login_id local db login_id
	 * @param soDriver ksoap object
	 */
	public Driver(long login_id, SoapObject soDriver)
	{
		loginId = login_id;
		uid = GlobalUtils.parseString(soDriver, "uid");
		email = GlobalUtils.parseString(soDriver, "email");
		firstName = GlobalUtils.parseString(soDriver, "firstName");
		lastName = GlobalUtils.parseString(soDriver, "lastName");
		company = GlobalUtils.parseString(soDriver, "company");
		
		// Keeps an empty company as null so appendSoapObject leaves it out.
		if(company != null && company.length() == 0)
			company = null;
					
		lastUpdate = GlobalUtils.parseDate(soDriver, "lastUpdate");
			
		sync = true;
	}
	
	/**
	 * Create from db cursor
	 * @param driversDb
	 */
	public Driver(Cursor driversDb)
	{		
		id = driversDb.getLong(driversDb.getColumnIndex("_id"));
		// login_id may be NULL in the table, which is why loginId is a Long rather than a long.
		loginId = (driversDb.isNull(driversDb.getColumnIndex("login_id")) ? null : Long.valueOf(driversDb.getLong(driversDb.getColumnIndex("login_id"))));
		uid = driversDb.getString(driversDb.getColumnIndex("uid"));
		email = driversDb.getString(driversDb.getColumnIndex("email"));
		firstName = driversDb.getString(driversDb.getColumnIndex("first_name"));
		lastName = driversDb.getString(driversDb.getColumnIndex("last_name"));
		company = driversDb.getString(driversDb.getColumnIndex("company"));
		// last_update is stored as epoch milliseconds; a NULL column gives a null date.
		if(!driversDb.isNull(driversDb.getColumnIndex("last_update")))
			lastUpdate = new Date(driversDb.getLong(driversDb.getColumnIndex("last_update")));
		else
			lastUpdate = null;
		sync = (driversDb.getInt(driversDb.getColumnIndex("sync")) != 0);
	}
	
	/**
	 * Append ksoap object
	 * @param soDrivers ksoap container
	 */
	public void appendSoapObject(SoapObject soDrivers)
	{
		SoapObject soDriver = new SoapObject("http://tracker-service.example/", "Driver");
		if(uid != null)
			soDriver.addProperty("uid", uid);
		// email and both names are always added, even when null, unlike uid, company and
		// lastUpdate.
		soDriver.addProperty("email", email);
		soDriver.addProperty("firstName", firstName);
		soDriver.addProperty("lastName", lastName);		
		if(company != null)
			soDriver.addProperty("company", company);
		
		if(lastUpdate != null)
		{
			// Uses the same format as GlobalUtils.parseDate, so dates written here can be read
			// back by it.
			SimpleDateFormat sdf = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);
			soDriver.addProperty("lastUpdate", sdf.format(lastUpdate));
		}
		
		soDrivers.addProperty("Driver", soDriver);
	}
	
	/**
	 * Sync to local DB
	 * @param db
	 * @param sqlDb
	 * @param dontSyncDrivers
	 */
	public void sync(DatabaseHelper db, SQLiteDatabase sqlDb, List<String> dontSyncDrivers)
	{
		Driver driverDb = db.getDbDriver(sqlDb, this);
		if(driverDb == null)
		{
			db.insertDriver(sqlDb, this);
			sync = true;
			dontSyncDrivers.add(uid);
		}
		else if(driverDb.lastUpdate == null || lastUpdate != null && driverDb.lastUpdate.getTime() < lastUpdate.getTime())
		{			
			// Passes the sync flag as it stands before the assignment below.
			db.updateDriver(sqlDb, driverDb.id, uid, firstName, lastName, email, company, lastUpdate, sync);
			sync = true;
			dontSyncDrivers.add(uid);									
		}
	}

	public Long getLoginId() { return loginId; }

	public String getUid() { return uid; }

	public String getEmail() { return email; }

	public String getFirstName() { return firstName; }

	public String getLastName() { return lastName; }

	public String getCompany() { return company; }

	public Date getLastUpdate() { return lastUpdate; }

	public boolean isSync() { return sync; }
	
	
}
