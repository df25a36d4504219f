package sk.caldatec.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

// entita auta
public class Car {
	protected long id;		// id auta v tabulke car
	protected Long loginId;	// id emis.Login v tabulke car
	protected String uid;	// id z externej db (guid), id použité pre synchronizáciu autoarchivu
	protected String sign;	// značka auta
	protected String name;	// názov auta
	protected Date lastUpdate; // posledná zmena záznamu
	protected boolean sync;	// true - záznam prešiel synchronizáciou

	// konštruktor načítania auta zo SOAP objektu
	public Car(long loginId, SoapObject data) {
		// An id of -1 marks a car that has no row in the local car table yet. sync starts true
		// because the data came from the server.
		id = -1;
		this.loginId = loginId;
		uid = GlobalUtils.parseString(data, "uid");
		sign = GlobalUtils.parseString(data, "sign");
		name = GlobalUtils.parseString(data, "name");
		lastUpdate = GlobalUtils.parseDate(data, "lastUpdate");
		sync = true;
	}
	
	// konštruktor načítania auta z databázového kurzora
	public Car(Cursor data) {
		id = data.getLong(data.getColumnIndex("_id"));
		// login_id can be NULL in the table, so it is kept as a Long instead of defaulting to 0.
		loginId = data.isNull(data.getColumnIndex("login_id"))?null:data.getLong(data.getColumnIndex("login_id"));
		uid = data.getString(data.getColumnIndex("uid"));
		sign = data.getString(data.getColumnIndex("sign"));
		name = data.getString(data.getColumnIndex("name"));
		if (!data.isNull(data.getColumnIndex("last_update")))
			lastUpdate = new Date(data.getLong(data.getColumnIndex("last_update")));
		else
			lastUpdate = null;
		// sync is stored as an integer. Any non-zero value counts as true.
		sync = data.getInt(data.getColumnIndex("sync"))==0?false:true; 
	}

	// vloží auto do SOAP objektu
	public void appendSoapObject(SoapObject cars) {
    	SoapObject car = new SoapObject("http://soap-service.example/", "Car");
		if (uid!=null)
			car.addProperty("uid", uid);
		car.addProperty("sign", sign);
		car.addProperty("name", name);
		if (lastUpdate!=null) {
			// The pattern writes local time with milliseconds and no zone offset.
			SimpleDateFormat df = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);
			car.addProperty("lastUpdate", df.format(lastUpdate));
		}
    	cars.addProperty("Car", car);
	}

	// synchronizácia auta - porovnanie a aktualizácia databázového záznamu
	public void sync(DatabaseHelper db, SQLiteDatabase sqlDb, List<String> dontSyncUids) {
		// A car unknown locally is inserted. A known car is overwritten only when its local
		// lastUpdate is missing or strictly older than the incoming one; an incoming car without
		// one is not newer. With equal timestamps nothing is written and the uid is not listed.
		Car dbCar = db.getDbCar(sqlDb, this);
		if (dbCar==null) {
			db.insertCar(sqlDb, this);
			sync = true;
			if (dontSyncUids!=null) // ak je zoznam zadaný, auto sa doň pridá ako už synchronizované
				dontSyncUids.add(uid);
		} else {
			id = dbCar.id; // the local row, as insertCar sets it for a new car
			if ((dbCar.lastUpdate==null)||
				(lastUpdate!=null && dbCar.lastUpdate.getTime()<lastUpdate.getTime())) {
				db.updateCar(sqlDb, dbCar.id, uid, name, sign, lastUpdate, sync);
				sync = true;
				if (dontSyncUids!=null) // ak je zoznam zadaný, auto sa doň pridá ako už synchronizované
					dontSyncUids.add(uid);
			}
		}
	}
	
	// gettery
	public Long getLoginId() {
		return loginId;
	}
	public String getUid() {
		return uid;
	}
	public String getSign() {
		return sign;
	}
	public String getName() {
		return name;
	}
	public Date getLastUpdate() {
		return lastUpdate;
	}
	public String getDispName() {
		// With sign "A" and name "B" this gives "A (B)". A null part prints as "null".
		return sign+" ("+name+")";
	}
	public boolean isSync() {
		return sync;
	}
}
