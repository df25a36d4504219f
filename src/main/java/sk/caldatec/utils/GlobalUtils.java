/*
 * Static helpers used across the app: alert dialogs, XML escaping, hex digests and the keys
 * derived from them, tolerant readers for SOAP properties, a login dialog and an ad view toggle.
 * getClientPKPwd builds on MD5 and getWSKey on SHA-1; each interleaves two strings character by
 * character and hashes the result. The SOAP readers turn missing, empty or unparsable values into
 * a default or null instead of failing, except the int readers, which let a bad number throw.
 */
package sk.caldatec.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

import sk.caldatec.tracker.R;

/**
 * Global utilities
 */
public class GlobalUtils {

	public static void messageBox(Context animActivity, String title, String msg, int icon)
	{
    	final AlertDialog.Builder mbDlg = new AlertDialog.Builder(animActivity);
    	mbDlg.setTitle(title);
    	mbDlg.setIcon(icon);
    	mbDlg.setMessage(msg);    	
    	mbDlg.setNegativeButton(R.string.btnOk, null);
    	mbDlg.show();
	}
	
	public static void messageBox(Context animActivity, int title, int msg, int icon)
	{
    	final AlertDialog.Builder mbDlg = new AlertDialog.Builder(animActivity);
    	mbDlg.setTitle(animActivity.getResources().getText(title));
    	mbDlg.setIcon(icon);
    	mbDlg.setMessage(animActivity.getResources().getText(msg));    	
    	mbDlg.setNegativeButton(R.string.btnOk, null);
    	mbDlg.show();
	}
	
	/**
	 * Pressing OK also finishes the given activity; the other two variants only close the dialog.
	 */
	public static void messageBox(Context animActivity, int title, int msg, int icon, final Activity activity)
	{
    	final AlertDialog.Builder mbDlg = new AlertDialog.Builder(animActivity);
    	mbDlg.setTitle(animActivity.getResources().getText(title));
    	mbDlg.setIcon(icon);
    	mbDlg.setMessage(animActivity.getResources().getText(msg));    	
    	mbDlg.setNegativeButton(R.string.btnOk, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
    	mbDlg.show();
	}
	
    public static String escapeXml(String str)
    {
    	if(str == null)
    		return "";
    	
    	String escaped = str;    	
    	// & must be replaced first, otherwise the & of the entities added below would itself
    	// become &amp;.
    	escaped = escaped.replace("&", "&amp;");
    	escaped = escaped.replace("<", "&lt;");
    	escaped = escaped.replace(">", "&gt;");
    	escaped = escaped.replace("'", "&apos;");
    	escaped = escaped.replace("\"", "&quot;");		
    	return escaped;
    }
    
	public static String getMD5HashString(String str)
	{
		try
		{
			MessageDigest digegst = MessageDigest.getInstance("MD5");
			
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			digegst.update(str.getBytes());
			 
			byte[] newpassbytesamreq = digegst.digest();
			 
			BigInteger bigIntegersamreq = new BigInteger(1,newpassbytesamreq);
			 
			// BigInteger drops leading zeros, so a digest starting with byte 0x0a prints only 31
			// digits; the loop pads it back to 32. A null input ends in the catch and returns
			// null.
			String strhashedreq = bigIntegersamreq.toString(16);
			 
			while(strhashedreq.length() < 32){
				strhashedreq = "0"+strhashedreq;
			}
				        				
			return strhashedreq;			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String getSHAHashString(String str)
	{
		try
		{
			MessageDigest digegst = MessageDigest.getInstance("SHA1");
			
			digegst.update(str.getBytes());
			 
			byte[] newpassbytesamreq = digegst.digest();
			 
			BigInteger bigIntegersamreq = new BigInteger(1,newpassbytesamreq);
			 
			String strhashedreq = bigIntegersamreq.toString(16);
			 
			// Padded to 40 digits, the hex length of a SHA-1 digest.
			while(strhashedreq.length() < 40){
				strhashedreq = "0"+strhashedreq;
			}
				        				
			return strhashedreq;			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static char[] getClientPKPwd(String androidId, String email)
	{
		String aid = getMD5HashString(androidId);
		String mail = getMD5HashString(email);
		
		StringBuilder pwd = new StringBuilder(64);		
		// Both hashes are 32 characters, so this interleaves them into 64: aid "ab..." and mail
		// "cd..." give "acbd...", which is hashed again to 32 hex characters. Both arguments must
		// be non-null.
		for(int i = 0; i < aid.length() && i < mail.length(); ++i)
		{
			if(i < aid.length())
				pwd.append(aid.charAt(i));
			
			if(i < mail.length())
				pwd.append(mail.charAt(i));
		}				
				
		String pass = getMD5HashString(pwd.toString());
		return pass.toCharArray();
	}
	
	public static String getWSKey(String email, String password)
	{
		String mail = getSHAHashString(email);
		String pwd = password;
		
		StringBuilder key = new StringBuilder(80);
		// Runs to the end of the longer string and appends its remainder alone, so mail "ab" and
		// password "xyz" would give "axbyz". The password is mixed in unhashed and must be
		// non-null.
		for(int i = 0; i < mail.length() || i < pwd.length(); ++i)
		{
			if(i < mail.length())
				key.append(mail.charAt(i));
			
			if(i < pwd.length())
				key.append(pwd.charAt(i));
		}
		
		return getSHAHashString(key.toString());
	}
	
	public static int parseInt(SoapObject so, String key)
	{
		int iRes = 0;		
		if(so != null)
		{
			// A missing key yields "0" and so 0, but a value that is not a number throws
			// NumberFormatException to the caller.
			String value = so.getPropertySafelyAsString(key, "0");
			if(value != null)
				iRes = Integer.parseInt(value);
		}		
		return iRes;
	}
	
	public static int parseInt(SoapObject so, String key, int def)
	{
		int iRes = def;		
		if(so != null)
		{
			String value = so.getPropertySafelyAsString(key, String.valueOf(def));
			if(value != null)
				iRes = Integer.parseInt(value);
		}		
		return iRes;
	}
	
	public static Integer parseInteger(SoapObject so, String key)
	{
		Integer iRes = null;
		try
		{
			if(so != null)
			{
				// Null on a missing key and, through the empty catch, on a non-numeric value.
				String value = so.getPropertySafelyAsString(key, null);
				if(value != null)
					iRes = Integer.parseInt(value);
			}
		}
		catch(Exception ex)
		{
		}
		
		return iRes;
	}
	
	public static Boolean parseBool(SoapObject so, String key)
	{
		Boolean bRes = null;
		try
		{
			if(so != null)
			{
				String value = so.getPropertySafelyAsString(key, null);
				// Only "true", in any letter case, gives TRUE; any other present value gives
				// FALSE.
				if(value != null)					
					bRes = Boolean.parseBoolean(value);
			}
		}
		catch(Exception ex)
		{
		}
		
		return bRes;
	}
	
	public static String parseString(SoapObject so, String key)
	{
		String sRes = null;		
		if(so != null)		
			sRes = so.getPropertySafelyAsString(key, "");
		
		// An empty value is reported as null, so callers need to check only for null.
		if(sRes != null && sRes.length() <= 0)
			sRes = null;
		
		return sRes;
	}	
	
	public static Date parseDate(SoapObject so, String key)
	{
		Date res = null;		
		if(so != null)
		{
			String value = so.getPropertySafelyAsString(key, "");
			if(value != null && value.length() != 0)
			{				
				SimpleDateFormat sdf = new SimpleDateFormat(Params.SYNC_DATE_FORMAT);				
				try
				{
					// A value not in the sync format is ignored, and the result stays null.
					res = sdf.parse(value);
				}
				catch(Exception e)
				{
				}
			}
		}
		return res;
	}
	
	public static void showLoginDlg(final Activity activity, String defaultEmail, final android.view.View.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{		
	    	final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    	
	    	final View layout = inflater.inflate(R.layout.dlg_login, (ViewGroup)activity.findViewById(R.id.dlg_login_layout));
	    	
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(activity);	    	
	    	builder.setTitle(R.string.titleLogin);	    	
	    	builder.setView(layout);
	    			    			    	
	    	final EditText ctrlEmail = (EditText)layout.findViewById(R.id.ctrlEmail);
	    	ctrlEmail.setText(defaultEmail);	    	
	    	
	    	builder.setPositiveButton(R.string.btnOk, null);
	    	builder.setNegativeButton(R.string.btnCancel, null);
	    	
	    	final AlertDialog dlg = builder.create();
	    	// The OK listener is attached in onShow because getButton returns no button before the
	    	// dialog is shown; replacing the button's handler this way keeps the dialog open on OK
	    	// until okListener closes it.
	    	dlg.setOnShowListener(new DialogInterface.OnShowListener() {				
				@Override
				public void onShow(DialogInterface dialog) {
					Button okButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);	                
	                okButton.setOnClickListener(okListener);						
				}
			});
	    	dlg.setOnCancelListener(cancelListener);
	    	dlg.show();		    	
	}
	
	public static void showAdView(DatabaseHelper db, View adView, int visibility)
	{
		if(adView != null)
		{
			boolean removeAds = false;
			try
			{
				String removeAdsS = db.getParamVal("sk.caldatec.tracker.NoAds");
				// A missing or unreadable parameter leaves removeAds false, so the view takes the
				// requested visibility; only "true" hides it.
				removeAds = Boolean.parseBoolean(removeAdsS);
			}
			catch(Exception ex) {}
			
			adView.setVisibility(removeAds ? View.GONE : visibility);
		}		
	}	
}
