package sk.caldatec.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

// entita zákazníckeho kontaktu
public class Customer {
	protected long id;				// id zákazníckeho kontaktu v tabulke customer
	protected Long loginId;			// id emis.Login v tabulke customer
	protected String uid;			// id z externej db (guid), id použité pre synchronizáciu kontaktov
	/**
	 * appendSoapObject sends company even when it is null, unlike the optional fields.
	 */
	protected String company;		// [povinné] meno kontaktu, resp. názov firmy
	protected String firstName;		// krstné meno kontaktu
	protected String lastName;		// priezvisko kontaktu
	protected String phone;			// telefón
	protected String email;			// email
	protected String url;			// web-stránka
	protected String street;		// ulica a číslo domu
	protected String city;			// mesto
	protected Integer zip;			// PSČ
	protected Integer ico;			// IČO kontaktu, pri SZČO
	protected String vat;			// DIČ kontaktu
	protected Date lastUpdate; 		// posledná zmena záznamu
	protected boolean sync;			// true - záznam prešiel synchronizáciou
	
	// konštruktor načítania kontaktu zo SOAP objektu
	public Customer(long loginId, SoapObject data) {
		// An id of -1 marks a contact with no local row yet. sync is true because it came from the
		// server.
		id = -1;
		this.loginId = loginId;
		uid = GlobalUtils.parseString(data, "uid");
		company = GlobalUtils.parseString(data, "company");
		firstName = GlobalUtils.parseString(data, "firstName");
		lastName = GlobalUtils.parseString(data, "lastName");
		street = GlobalUtils.parseString(data, "street");
		city = GlobalUtils.parseString(data, "city");
		// zip and ico stay Integer so a missing value remains null instead of 0.
		zip = GlobalUtils.parseInteger(data, "zip");
		ico = GlobalUtils.parseInteger(data, "ico");
		vat = GlobalUtils.parseString(data, "vat");
		phone = GlobalUtils.parseString(data, "phone");
		email = GlobalUtils.parseString(data, "email");
		url = GlobalUtils.parseString(data, "url");
		lastUpdate = GlobalUtils.parseDate(data, "lastUpdate");
		sync = true;
	}
	
	// konštruktor načítania kontaktu z databázového kurzora
	public Customer(Cursor data) {
		id = data.getLong(data.getColumnIndex("_id"));
		loginId = data.isNull(data.getColumnIndex("login_id"))?null:
			data.getLong(data.getColumnIndex("login_id"));
		uid = data.getString(data.getColumnIndex("uid"));
		company = data.getString(data.getColumnIndex("company"));
		firstName = data.getString(data.getColumnIndex("first_name"));
		lastName = data.getString(data.getColumnIndex("last_name"));
		street = data.getString(data.getColumnIndex("street"));
		city = data.getString(data.getColumnIndex("city"));
		// A NULL column gives null, so appendSoapObject later leaves the field out.
		zip = data.isNull(data.getColumnIndex("zip"))?null:
			data.getInt(data.getColumnIndex("zip"));
		ico = data.isNull(data.getColumnIndex("ico"))?null:
			data.getInt(data.getColumnIndex("ico"));
		vat = data.getString(data.getColumnIndex("vat"));
		phone = data.getString(data.getColumnIndex("phone"));
		email = data.getString(data.getColumnIndex("email"));
		url = data.getString(data.getColumnIndex("url"));
		if (!data.isNull(data.getColumnIndex("last_update")))
			lastUpdate = new Date(data.getLong(data.getColumnIndex("last_update")));
		else
			lastUpdate = null;
		// Any non-zero sync value counts as true.
		sync = data.getInt(data.getColumnIndex("sync"))==0?false:true;
	}
	
	// vloží kontakt do SOAP objektu
	public void appendSoapObject(SoapObject customers) {
	    	SoapObject customer = new SoapObject("http://soap-service.example/", "Customer");
		// Optional fields are left out entirely when null instead of being sent empty.
		if (uid!=null)
			customer.addProperty("uid", uid);
		customer.addProperty("company", company);
		if (firstName!=null)
			customer.addProperty("firstName", firstName);
		if (lastName!=null)
			customer.addProperty("lastName", lastName);
		if (street!=null)
			customer.addProperty("street", street);
		if (city!=null)
			customer.addProperty("city", city);
		if (zip!=null)
			customer.addProperty("zip", zip);
		if (ico!=null)
			customer.addProperty("ico", ico);
		if (vat!=null)
			customer.addProperty("vat", vat);
		if (phone!=null)
			customer.addProperty("phone", phone);
		if (email!=null)
			customer.addProperty("email", email);
		if (url!=null)
			customer.addProperty("url", url);
		if (lastUpdate!=null) {
			// The pattern writes local time with milliseconds and no zone offset.
			SimpleDateFormat df = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);
			customer.addProperty("lastUpdate", df.format(lastUpdate));
		}
	    	customers.addProperty("Customer", customer);
	}
	
	// synchronizácia kontaktu - porovnanie a aktualizácia databázového záznamu
	public void sync(DatabaseHelper db, SQLiteDatabase sqlDb, List<String> dontSyncUids) {
		// Unlike Car.sync, dontSyncUids must not be null here, because every insert or update adds
		// the uid.
		Customer dbCustomer = db.getDbCustomer(sqlDb, this);
		if (dbCustomer==null) {
			db.insertCustomer(sqlDb, this);
			sync = true;
			dontSyncUids.add(uid);
		} else {
			// An update happens only when the local timestamp is missing or strictly older than the
			// incoming one, which must be given. Equal timestamps leave the row and the list unchanged.
			if ((dbCustomer.lastUpdate==null)||
				(lastUpdate!=null && dbCustomer.lastUpdate.getTime()<lastUpdate.getTime())) {
				// The local row keeps its own id. All other shown fields take the incoming values.
				db.updateCustomer(sqlDb, dbCustomer.id, uid, company, firstName, 
						lastName, street, city, zip, ico, vat, phone, 
						email, url, lastUpdate, sync);
				sync = true;
				dontSyncUids.add(uid);
			}
		}
	}

	// gettery
	public long getId() {
		return id;
	}
	public Long getLoginId() {
		return loginId;
	}
	public String getUid() {
		return uid;
	}
	public String getCompany() {
		return company;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getStreet() {
		return street;
	}
	public String getCity() {
		return city;
	}
	public Integer getZip() {
		return zip;
	}
	public Integer getIco() {
		return ico;
	}
	public String getVat() {
		return vat;
	}
	public String getPhone() {
		return phone;
	}
	public String getEmail() {
		return email;
	}
	public String getUrl() {
		return url;
	}
	public Date getLastUpdate() {
		return lastUpdate;
	}
	public boolean isSync() {
		return sync;
	}
}
