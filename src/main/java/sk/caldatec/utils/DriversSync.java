/*
 * Carries a batch of Driver objects between the server and the local driver table. The SOAP
 * constructor builds it from a response, and syncDrivers applies each record locally and returns
 * the uids inserted or updated. The database constructor collects the rows chosen by
 * DatabaseHelper.getDrivers; getSoapObject packs them for upload, and setDriversSynchronized then
 * sets sync to 1 on those rows. An empty source leaves drivers null, never a zero-length array.
 */
package sk.caldatec.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Drivers sync container
 */
public class DriversSync {
	
	protected Driver[] drivers;
	
	/**
	 * Create from ksoap object
	 * @param loginId local db login_id
	 * @param soapDrivers ksoap object
	 */
	public DriversSync(long loginId, SoapObject soapDrivers)
	{
		if(soapDrivers == null || soapDrivers.getPropertyCount() == 0)
			drivers = null;
		else
		{
			// One Driver per property, in response order; each property must be a SoapObject.
			drivers = new Driver[soapDrivers.getPropertyCount()];
			for(int i = 0; i < drivers.length; ++i)
				drivers[i] = new Driver(loginId, (SoapObject)soapDrivers.getProperty(i));				
		}
	}
	
	/**
	 * Create from db
	 * @param db
	 * @param sqlDb
	 * @param loginId
	 * @param lastUpdate
	 * @param dontSyncDrivers
	 */
	public DriversSync(DatabaseHelper db, SQLiteDatabase sqlDb, long loginId, Date lastUpdate, List<String> dontSyncDrivers)
	{
		Cursor driversDb = null;
		try
		{
			driversDb = db.getDrivers(sqlDb, loginId, lastUpdate, dontSyncDrivers);
			// Positions on the first row so the do-while can read it before advancing; getCount
			// decides whether any row exists.
			driversDb.moveToFirst();
			
			if(driversDb.getCount() == 0)
				drivers = null;
			else
			{
				drivers = new Driver[driversDb.getCount()];
				int index = 0;
				do
				{
					drivers[index++] = new Driver(driversDb);
				} while(driversDb.moveToNext());								
			}
		}
		catch(Exception e)
		{
			// Errors are only printed; a null cursor leaves drivers null.
			e.printStackTrace();
		}
		finally
		{
			if(driversDb != null && !driversDb.isClosed())
				driversDb.close();
		}
	}

	/**
	 * Get sync object (web format)
	 * @return sync object
	 */
	public SoapObject getSoapObject()
	{				
		if(drivers == null)
			return null;
			
		SoapObject so = new SoapObject("http://tracker-service.example/", "drivers");
		
		for(Driver driver : drivers)
			driver.appendSoapObject(so);			
		
		return so;
	}
	
	/**
	 * Sync drivers
	 * @param sqlDb
	 * @param db
	 * @return list of driver uid that were added/updated and therefore will not be set as synced
	 * @throws Exception
	 */
	public List<String> syncDrivers(SQLiteDatabase sqlDb, DatabaseHelper db) throws Exception
	{
		if(drivers == null)
			return null;
		
		// Capacity covers every driver being inserted or updated.
		ArrayList<String> dontSyncDrivers = new ArrayList<String>(drivers.length);
		
		for(Driver driver : drivers)
			driver.sync(db, sqlDb, dontSyncDrivers);				
		
		return dontSyncDrivers;
	}
	
	/**
	 * Set all drivers as synchronized
	 * @param sqlDb
	 */
	public void setDriversSynchronized(SQLiteDatabase sqlDb)
	{
		if(drivers == null || drivers.length == 0)
			return;
		
		// uids are bound as arguments, one placeholder per driver
		String[] uidArgs = new String[drivers.length];
		StringBuilder uids = new StringBuilder();
		uids.append("uid in(");
		for(int i = 0; i < drivers.length; ++i)
		{
			uids.append("?,");
			uidArgs[i] = String.valueOf(drivers[i].getUid());
		}
		// Removes the comma after the last placeholder, so "uid in(?,?," becomes "uid in(?,?"
		// before ")" is added.
		uids.deleteCharAt(uids.length()-1);
		uids.append(")");
		
		ContentValues values = new ContentValues();
		values.put("sync", 1);
        sqlDb.update("driver", values, uids.toString(), uidArgs);
	}

	public Driver[] getDrivers() { return drivers; }	
}
