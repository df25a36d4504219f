/*
 * Holds fixed setting keys, web-service endpoints, date patterns and sizes, plus typed readers for
 * settings that DatabaseHelper stores as strings. Each reader fetches one value with getParamVal,
 * parses it, and uses a default when the value is missing or unparseable or the lookup throws.
 * Several readers also write that default back through setParamVal, so later reads find it stored.
 * A static Hashtable keeps process-wide string values in memory. decryptKey turns a bundled raw
 * resource into text by DES-decrypting it with a key derived from a hashed internal string.
 */
package sk.caldatec.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import sk.caldatec.tracker.EMISTrackerActivity;
import sk.caldatec.tracker.R;

public class Params {
	public static final String PORTAL_URL = "http://portal.example/tracker";
	
	/**
	 * The String PARAM_ constants are keys under which DatabaseHelper keeps values as text.
	 * Changing a key leaves values saved under the old key unreachable.
	 */
	public static final String PARAM_TRACK_TASK = "sk.caldatec.tracker.TrackTask"; // Aktivny track task
	public static final String PARAM_CURRENT_TRACK_ID = "sk.caldatec.CurrentTrackId"; // Aktualne zaznamenavana trasa
	public static final String PARAM_DRIVER = "sk.caldatec.tracker.CurrentOwner"; // Vybrany vodic
	public static final String PARAM_CAR = "sk.caldatec.tracker.CurrentCar"; // Vybrany auto
	public static final String PARAM_TRACK_START_TIME = "sk.caldatec.TrackStartTime"; // Cas a datum spustenia
	public static final String PARAM_POS_REC_INTERVAL = "sk.caldatec.ParamPosRecInterval"; // Interval zapisu pozicie
	public static final int PARAM_POS_SEND_INTERVAL = 60000; // Interval posielania pozicie
	public static final int PARAM_POS_DEFAULT_REC_INTERVAL = 5; // Interval zapisu pozicie v sekundach - DEFAULT
	public static final String PARAM_LOAD = "sk.caldatec.Load"; // Nakladka
	public static final String PARAM_UNLOAD = "sk.caldatec.Unload"; // Vykladka
	public static final String PARAM_BREAK = "sk.caldatec.Break"; // Zastavka
	public static final String PARAM_LOAD_AMOUNT = "sk.caldatec.tracker.LoadAmount"; // Mnozstvo pri nakladke
	public static final String PARAM_UNLOAD_AMOUNT = "sk.caldatec.tracker.UnloadAmount"; // Mnozstvo pri vykladke
	public static final String PARAM_TAKE_PHOTO = "sk.caldatec.tracker.TakePhoto"; // Fotit?
	public static final String PARAM_TRACK_PHOTO = "sk.caldatec.tracker.TrackPhoto"; // Foto zastavky
	public static final String PARAM_SEND_POS = "sk.caldatec.tracker.SendPos"; // Posielat pozicie na server po stlaceni akcie?
	public static final String PARAM_PWD = "sk.caldatec.tracker.Pwd"; // Heslo
	public static final String PARAM_EXPORT_PHOTO = "sk.caldatec.tracker.ExportPhoto"; // Exportovat fotky na server?
	public static final String PARAM_CAR_ID = "sk.caldatec.tracker.CarId"; // ID auta
	public static final String PARAM_DRIVER_ID = "sk.caldatec.tracker.DriverId"; // ID vodica
	public static final String PARAM_PHOTO_PATH = "sk.caldatec.tracker.PhotoPath"; // Cesta k poslednej fotke
	public static final String PARAM_POWER_CONFIRMATION = "sk.caldatec.tracker.PowerConfirmation"; // Nastavenie pre opytovanie
	public static final String PARAM_POWER_CURRENT_STATUS = "sk.caldatec.tracker.PowerCurrentStatus"; // Aktualny stav napajania
	public static final String PARAM_LAST_SYNC = "sk.caldatec.tracker.LastSync"; // Last sync Date
	public static final String PARAM_ERR_DIRTY_TRACK_FINISH = "sk.caldatec.tracker.DirtyTrackFinish"; // Bolo vypnute zariadenie pocas jazdy?
	public static final String PARAM_DELETE_EXPORTED = "sk.caldatec.tracker.DeleteExported"; // Vymazat exportovane jazdy?
	public static final String PARAM_BUY_CAR = "sk.caldatec.tracker.BuyCar"; // Kupit licenciu
	public static final String PARAM_NO_ADS = "sk.caldatec.tracker.NoAds"; // Bez reklam
	public static final String PARAM_LOGIN = "sk.caldatec.tracker.Login"; // Login pouzivatela
	public static final String PARAM_MAX_CARS = "sk.caldatec.tracker.MaxCars"; // Maximum povolenych aut
	public static final String PARAM_CURR_LOGIN_ID = "sk.caldatec.tracker.CurrLoginId"; // Last logged in user
	public static final String PARAM_DONT_SHOW_PORTAL_INFO = "sk.caldatec.tracker.DontShowPortalInfo"; // DO not show portal 
	
	/**
	 * This feeds the key derivation in decryptKey. Changing it changes the DES key, so the bundled
	 * resource no longer decrypts and decryptKey returns an empty string.
	 */
	private static final String INTERNAL_KEY = "INTERNAL_KEY_PLACEHOLDER";
	
	/**
	 * getMaxCars falls back to this when no stored limit parses.
	 */
	public static final int MAX_CARS = 2;

	public static final int PARAM_POWER_CONFIRMATION_TIMEOUT = 5000; // Cas pre potvrdenie z nastartovanim o napajani
	/**
	 * Evaluates to 3*4*1024 = 12288.
	 */
	public static final int PARAM_CHUNK_SIZE = 3*4*1024; // Velkost posielaneho chunku 
	
	public static final String WS_SERVER = "portal.example";
	public static final int SSL_PORT = 443;
	public static final String WS_URL_ROOT = "/tracker_test/import";
	/**
	 * The import and sync URLs are absolute, built from the plain http scheme, WS_SERVER and
	 * WS_URL_ROOT. WS_URL_BILLING holds only the path, so whoever uses it must supply the scheme
	 * and host.
	 */
	public static final String WS_URL_IMPORT = "http://" + WS_SERVER + WS_URL_ROOT + "/importsession.asmx";
	public static final String WS_URL_BILLING = WS_URL_ROOT + "/billing.asmx";
	public static final String WS_URL_SYNC = "http://" + WS_SERVER + WS_URL_ROOT + "/synch.asmx";
	public static final int WS_BUFFER_SIZE = 64*1024;
	public static final int WS_TIMEOUT = 30000;
	
	/**
	 * These are SimpleDateFormat-style patterns. The TZ variant adds the zone offset through Z
	 * (for example +0100), while SYNC_DATE_FORMAT has no offset and is read in whatever zone its
	 * formatter uses.
	 */
	public static final String SYNC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String SYNC_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final String EXPORT_DATE_FORMAT = "yyyy-MM-dd kk:mm:ss";
	public static final String EXPORT_FILE_DATE_FORMAT = "yyyy-MM-dd_kk-mm-ss";
	
	public static final String SKU_CAR = "car";
	public static final String TAG_BILLING = "Billing";
	
	
	/**
	 * Hashtable is synchronized, so concurrent setGlobal and getGlobal calls are serialized. It
	 * rejects null keys and values, so setGlobal with a null val throws NullPointerException
	 * instead of clearing the entry. Contents live only in memory for the life of the process.
	 */
	public static final Hashtable<String, String> globals = new Hashtable<String, String>(16);

	public static void setGlobal(String key, String val) {
		globals.put(key, val);
	}
	
	public static String getGlobal(String key) {
		// Returns null for a key that was never set.
		return globals.get(key);
	}

	/**
	 * Ziskaj recording interval
	 */
	public static int getRecInterval(DatabaseHelper db) {
		int res;
		try {
			res = Integer.parseInt(db.getParamVal(Params.PARAM_POS_REC_INTERVAL));
		} catch (Exception e) {
			// A missing value makes parseInt(null) throw, just as non-numeric text does, so both
			// cases land here. The default of 5 seconds is returned and also written back, so the
			// next call parses "5" directly.
			res = Params.PARAM_POS_DEFAULT_REC_INTERVAL;
			db.setParamVal(Params.PARAM_POS_REC_INTERVAL, String.valueOf(res));
		}
		return res;
	}

	/**
	 * Vrat boolean ci treba fotit pri nakladke a vykladke
	 */
	public static boolean getTakePhoto(DatabaseHelper db) {
		boolean res;
		try {
			// This pattern is shared by the boolean readers down to getExportPhoto. A null value
			// means the setting was never set, so true is stored and returned. Stored text goes
			// through Boolean.parseBoolean, which yields true only for "true" in any letter case,
			// so "yes" or "1" read as false. An exception returns true without storing anything.
			String acc = db.getParamVal(PARAM_TAKE_PHOTO);
			if (acc == null) {
				res = true;
				db.setParamVal(PARAM_TAKE_PHOTO, "true");
			} else {
				res = Boolean.parseBoolean(acc);
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Vrat boolean ci po stlaceni akcie spustit poslanie pozicie na server
	 */
	public static boolean getSendPos(DatabaseHelper db) {
		boolean res;
		try {
			String acc = db.getParamVal(PARAM_SEND_POS);
			if (acc == null) {
				res = true;
				db.setParamVal(PARAM_SEND_POS, "true");
			} else {
				res = Boolean.parseBoolean(acc);
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Vrat boolean ci pri nakladke pytat mnozstvo
	 */
	public static boolean getLoadAmount(DatabaseHelper db) {
		boolean res;
		try {
			String acc = db.getParamVal(PARAM_LOAD_AMOUNT);
			if (acc == null) {
				res = true;
				db.setParamVal(PARAM_LOAD_AMOUNT, "true");
			} else {
				res = Boolean.parseBoolean(acc);
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Vrat boolean ci pri vykladke pytat mnozstvo
	 */
	public static boolean getUnloadAmount(DatabaseHelper db) {
		boolean res;
		try {
			String acc = db.getParamVal(PARAM_UNLOAD_AMOUNT);
			if (acc == null) {
				res = true;
				db.setParamVal(PARAM_UNLOAD_AMOUNT, "true");
			} else {
				res = Boolean.parseBoolean(acc);
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Vrat boolean ci exportovat fotky na server
	 */
	public static boolean getExportPhoto(DatabaseHelper db) {
		boolean res;
		try {
			String acc = db.getParamVal(PARAM_EXPORT_PHOTO);
			if (acc == null) {
				res = true;
				db.setParamVal(PARAM_EXPORT_PHOTO, "true");
			} else {
				res = Boolean.parseBoolean(acc);
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Mazat exportovane jazdy?
	 * (Default: FALSE)
	 */
	public static boolean getDeleteExported(DatabaseHelper db) {
		boolean res;
		try {
			// Unlike the readers above, the default here is false, and false is both returned and
			// persisted.
			String acc = db.getParamVal(PARAM_DELETE_EXPORTED);
			if (acc == null) {
				res = false;
				db.setParamVal(PARAM_DELETE_EXPORTED, "false");
			} else {
				res = Boolean.parseBoolean(acc);
			}
		} catch (Exception e) {
			// On a database error this returns the default, false.
			res = false;
		}
		return res;
	}
	
	/**
	 * Ziskaj aktualneho vodica ID
	 */
	public static long getDriverId(DatabaseHelper db) {
		long res;
		try {
			// parseLong(null) throws, so an unset driver yields -1, exactly like a corrupt value.
			// Nothing is written back.
			res = Long.parseLong(db.getParamVal(Params.PARAM_DRIVER));
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}
	
	/**
	 * Ziskaj aktualne auto ID
	 */
	public static long getCarId(DatabaseHelper db) {
		long res;
		try {
			// As in getDriverId, -1 stands for both an unset and an unparseable car id.
			res = Long.parseLong(db.getParamVal(Params.PARAM_CAR));
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}
	
	/**
	 * Ziskaj potvrdzovaci flag pre napajanie 
	 */
	public static boolean getPowerConfirmation(DatabaseHelper db) {
		boolean res;
		try {
			// Boolean.parseBoolean(null) returns false, so an unset flag reads as false and is not
			// persisted.
			res = Boolean.parseBoolean(db.getParamVal(PARAM_POWER_CONFIRMATION));
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Ziskaj datum posledneho importu
	 */
	public static Date getLastSync(DatabaseHelper db) {
		Date d = null;
		try {
			String val = db.getParamVal(PARAM_LAST_SYNC);
			if (val != null) {
				// The value is epoch milliseconds as decimal text; for example, "0" gives the
				// epoch start. The result stays null when the value is unset or unparseable, so
				// callers must handle a null Date.
				d = new Date(Long.parseLong(val));
			}
		} catch (Exception e) {
		}
		return d;
	}
	
	/**
	 * Vrat maximalny pocet povolenych aut
	 */
	public static int getMaxCars(DatabaseHelper db) {
		int res; 
		try {
			// A stored numeric limit wins; otherwise MAX_CARS (2) is returned without being saved.
			res = Integer.parseInt(db.getParamVal(PARAM_MAX_CARS));
		} catch (Exception e) {
			res = MAX_CARS;
		}
		return res;
	}
	
	/**
	 * Mame no show portal info?
	 */
	public static boolean getDontShowPortalInfo(DatabaseHelper db) {
		boolean res;
		try {
			String acc = db.getParamVal(PARAM_DONT_SHOW_PORTAL_INFO);
			// A null value parses to false, so the portal info counts as shown until "true" is
			// stored.
			res = Boolean.parseBoolean(acc);
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Dekoduj kluc
	 */
	public static String decryptKey(Context ctx) {
		InputStream is = null;
		try {
			is = ctx.getResources().openRawResource(R.raw.billing);
			
			// The whole resource is buffered, up to 4096 bytes per read, until read signals end of
			// stream. This is needed because doFinal below decrypts the complete ciphertext in one
			// call.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			
			// The key material is the SHA hash string of INTERNAL_KEY, a fixed infix and the
			// canonical name of EMISTrackerActivity. Renaming or moving that class therefore
			// changes the key and breaks decryption. DESKeySpec uses only the first 8 bytes of the
			// hash string and throws if there are fewer.
			String hash = GlobalUtils.getSHAHashString(Params.INTERNAL_KEY + "_Tracker_PWD_" + EMISTrackerActivity.class.getCanonicalName());
			DESKeySpec desKeySpec = new DESKeySpec(hash.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(desKeySpec);
			
			// Plain "DES" takes the provider's default mode and padding, which must match how the
			// resource was encrypted.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			byte[] arr = out.toByteArray();
			// The plaintext bytes become text through the platform default charset.
			String res = new String(cipher.doFinal(arr));
			return res;
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
		// Any failure lands here and yields an empty string, whether it is a missing resource, a
		// wrong key or bad padding; the stream is closed in finally either way. Callers cannot
		// tell a failure from an empty plaintext.
		return "";
	}
}
