package sk.caldatec.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

// synchronizácia áut autoarchívu
public class CarsSync {
	protected Car[] cars; // autoarchív
	
	// konštruktor - načítanie áut zo SOAP objektu zo servera
	public CarsSync(long loginId, SoapObject data) {
		// A null or empty response leaves cars null. getSoapObject and syncCars then return null.
		if ((data==null)||(data.getPropertyCount()==0)) {
			cars = null;
			return;
		}

		// vytvorenie poľa áut zo SOAP objektu
		cars = new Car[data.getPropertyCount()];
		for (int i=0; i<cars.length; i++)
			cars[i] = new Car(loginId, (SoapObject)data.getProperty(i));
	}
	
	// konštruktor načítania autoarchívu na odoslanie pre synchronizácie na server
	public CarsSync(DatabaseHelper db, SQLiteDatabase sqlDb, long loginId, Date lastSync, 
		List<String> dontSyncUids) {
		Cursor data = null;
    	try {
    		// načítanie kurzora áut
    		data = db.getCars(sqlDb, loginId, lastSync, dontSyncUids);
    		// The count check comes next. The loop below relies on row 0 being current.
    		data.moveToFirst();

    		if (data.getCount()==0) {
    			cars = null;
    			return;
    		}
    		
    		// vytvorenie pola áut podľa výsledku kurzora
	    	cars = new Car[data.getCount()];
			for (int i=0; ;i++) {
				cars[i] = new Car(data);
				if (!data.moveToNext())
					break;
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if ((data!=null)&&(!data.isClosed()))
    			data.close();
    	}
	}

	// SOAP objekt na synchronizáciu
	public SoapObject getSoapObject() {
		if (cars==null)
			return null;
		
		// vytvorenie SOAP objektu z autoarchívneho objektu
    	SoapObject so;
    	so = new SoapObject("http://soap-service.example/", "cars");
    	for (Car c: cars)
    		c.appendSoapObject(so);
    	return so;
	}
	
	// synchronizácia autoarchívu do lokálnej databázy
	public List<String> syncCars(SQLiteDatabase sqlDb, DatabaseHelper db) throws Exception {
		// The caller gets null, not an empty list, when there are no cars.
		if (cars==null) // bez áut nie je zoznam uid vylúčených zo synchronizácie
			return null;
		
		List<String> dontSyncUids = new ArrayList<String>(cars.length);
		for (Car car: cars) // zmenené autá sa pridajú do zoznamu vylúčených zo synchronizácie
			car.sync(db, sqlDb, dontSyncUids); // synchronizácia autoarchívnych áut
		return dontSyncUids;
	}
	
	// nastavenie vysynchronizovaných záznamov
	public void setCarsSynchronized(SQLiteDatabase db) {
		// The guard also keeps an empty list from producing "uid in)", because deleteCharAt would
		// otherwise remove the "(".
		if ((cars==null)||(cars.length==0))
			return;
		
		// zloženie zoznamu uid áut pre where v update
		StringBuilder builder = new StringBuilder();
		builder.append("uid in(");
		for (Car car: cars)
            builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(car.uid))+",");
        // Drops the trailing comma, so 'a','b', becomes 'a','b'.
        builder.deleteCharAt(builder.length() - 1);
        builder.append(")");
        
        // vyupdatovanie
        ContentValues values = new ContentValues();
        // Only the sync flag is set. Other columns keep their values.
        values.put("sync", 1);
		db.update("car", values, builder.toString(), null);
	}
	
	// getter
	public Car[] getCars() {
		return cars;
	}
}
