/*
 * Holds a batch of customers built either from a server SOAP response or from local database rows,
 * and moves it in the direction the sync needs. The SOAP-built batch goes through syncCustomers,
 * which lets each Customer update the local tables and collects the uids it changed. The
 * database-built batch goes through getSoapObject for sending and then setCustomersSynchronized to
 * flag those rows. An empty source always leaves customers null rather than a zero-length array,
 * so every method checks for null first.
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
 * Customers sync container
 */
public class CustomersSync {
	
	// app objects
	protected Customer[] customers;
	
	
	/**
	 * Create from ksoap object
	 * @param loginId local db login_id
	 * @param soapCustomers ksoap object
	 */
	public CustomersSync(long loginId, SoapObject soapCustomers)
	{						
		if(soapCustomers == null || soapCustomers.getPropertyCount() == 0)
			customers = null;
		else
		{
			// Each property of the container is taken as one customer SoapObject, in order; a
			// property of another type would fail the cast.
			customers = new Customer[soapCustomers.getPropertyCount()];
			for(int i = 0; i < customers.length; ++i)
			{
				customers[i] = new Customer(loginId, (SoapObject)soapCustomers.getProperty(i));				
			}
		}
	}
	
	/**
	 * Create from db cursor
	 * @param db
	 * @param sqlDb
	 * @param loginId
	 * @param lastUpdate
	 * @param dontSyncCustomers
	 */
	public CustomersSync(DatabaseHelper db, SQLiteDatabase sqlDb, long loginId, Date lastUpdate, List<String> dontSyncCustomers)
	{
		Cursor customersDb = null;
		try
		{
			customersDb = db.getCustomers(sqlDb, loginId, lastUpdate, dontSyncCustomers);
			// moveToFirst comes before the count check so the do-while below can read the first
			// row directly; the loop stops when moveToNext reports no further row, so index never
			// passes the count.
			customersDb.moveToFirst();
			
			if(customersDb.getCount() == 0)
				customers = null;
			else
			{
				customers = new Customer[customersDb.getCount()];
				int index = 0;
				do
				{
					customers[index++] = new Customer(customersDb);
				} while(customersDb.moveToNext());								
			}
		}
		catch(Exception e)
		{
			// Any failure, including a null cursor from getCustomers, is only printed; customers
			// stays null if it happens before the array is allocated.
			e.printStackTrace();
		}
		finally
		{
			if(customersDb != null && !customersDb.isClosed())
				customersDb.close();
		}		
	}
	
	/**
	 * Get soap object
	 * @return ksoap representation of object data
	 */
	public SoapObject getSoapObject()
	{	
		if(customers == null)
			return null;
			
		SoapObject so = new SoapObject("http://tracker-service.example/", "customers");
		
		for(Customer customer : customers)
		{
			customer.appendSoapObject(so);
		}
		
		return so;
	}
	
	/**
	 * Sync customers
	 * @param sqlDb
	 * @param db
	 * @return list of customer uid that were added/updated and therefore will not be set as synced 
	 * @throws Exception
	 */
	public List<String> syncCustomers(SQLiteDatabase sqlDb, DatabaseHelper db) throws Exception
	{
		if(customers == null)
			return null;
		
		// Sized for the case where every customer is inserted or updated.
		ArrayList<String> dontSyncCustomers = new ArrayList<String>(customers.length);
		
		for(Customer customer : customers)
		{
			customer.sync(db, sqlDb, dontSyncCustomers);
		}
		
		return dontSyncCustomers;
	}
	
	/**
	 * Set all customers as synchronized
	 * @param sqlDb
	 */
	public void setCustomersSynchronized(SQLiteDatabase sqlDb)
	{
		if(customers == null || customers.length == 0)
			return;
		
		// uids are bound as arguments, one placeholder per customer
		String[] uidArgs = new String[customers.length];
		StringBuilder uids = new StringBuilder();
		uids.append("uid in(");
		for(int i = 0; i < customers.length; ++i)
		{
			uids.append("?,");
			uidArgs[i] = String.valueOf(customers[i].uid);
		}
		// For three customers the loop builds "uid in(?,?,?," and this drops the last comma before
		// the closing bracket is added.
		uids.deleteCharAt(uids.length()-1);
		uids.append(")");
		
		ContentValues values = new ContentValues();
		values.put("sync", 1);
        sqlDb.update("customer", values, uids.toString(), uidArgs);
	}
	
	/**
	 * Get customers array
	 * @return customers array
	 */
	public Customer[] getCustomers() { return customers; }

}
