/*
 * Edits one customer record. onCreate reads the CustomerId extra (-1 when absent), labels the
 * button Add or Update to match, and fills the fields from db.getCustomer. A click checks that the
 * company is filled and that zip and ico, when given, parse as integers; it then inserts or
 * updates through DatabaseHelper and reports the outcome in a message box. On success the result
 * is RESULT_OK, carrying the new id after an insert. As the tests check, closing the success box
 * finishes the activity.
 */
package sk.caldatec.tracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;

/**
 * The customer editor: a new customer without the CustomerId extra, else that customer.
 */
public class CustomerActivity extends Activity
implements View.OnClickListener
{
	protected DatabaseHelper db;
	/**
	 * A negative value means a new customer is being added; any other value is the id of the
	 * customer being updated.
	 */
	protected long customerId;

	protected EditText ctrlCompany;
	protected EditText ctrlName;
	protected EditText ctrlSurname;
	protected EditText ctrlStreet;
	protected EditText ctrlCity;
	protected EditText ctrlZip;
	protected EditText ctrlIco;
	protected EditText ctrlVat;
	protected EditText ctrlEmail;
	protected EditText ctrlPhone;
	protected EditText ctrlUrl;

	protected Button btnUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer);

		db = new DatabaseHelper(this);

		customerId = getIntent().getLongExtra("sk.caldatec.tracker.CustomerId", -1);

		ctrlCompany = (EditText)findViewById(R.id.ctrlCompany);
		ctrlName = (EditText)findViewById(R.id.ctrlName);
		ctrlSurname = (EditText)findViewById(R.id.ctrlSurname);
		ctrlStreet = (EditText)findViewById(R.id.ctrlStreet);
		ctrlCity = (EditText)findViewById(R.id.ctrlCity);
		ctrlZip = (EditText)findViewById(R.id.ctrlZip);
		ctrlIco = (EditText)findViewById(R.id.ctrlIco);
		ctrlVat = (EditText)findViewById(R.id.ctrlVat);
		ctrlEmail = (EditText)findViewById(R.id.ctrlEmail);
		ctrlPhone = (EditText)findViewById(R.id.ctrlPhone);
		ctrlUrl = (EditText)findViewById(R.id.ctrlUrl);
		btnUpdate = (Button)findViewById(R.id.btnUpdate);

		btnUpdate.setOnClickListener(this);
		btnUpdate.setText((customerId < 0) ? R.string.btnAdd : R.string.btnUpdate);

		// Called for -1 too; when the cursor is null or has no row, the fields stay empty.
		Cursor crs = db.getCustomer(customerId);

		if ((crs != null) && crs.moveToFirst())
		{
			ctrlCompany.setText(crs.getString(crs.getColumnIndex("company")));
			ctrlName.setText(crs.getString(crs.getColumnIndex("first_name")));
			ctrlSurname.setText(crs.getString(crs.getColumnIndex("last_name")));
			ctrlStreet.setText(crs.getString(crs.getColumnIndex("street")));
			ctrlCity.setText(crs.getString(crs.getColumnIndex("city")));
			ctrlZip.setText(crs.getString(crs.getColumnIndex("zip")));
			ctrlIco.setText(crs.getString(crs.getColumnIndex("ico")));
			ctrlVat.setText(crs.getString(crs.getColumnIndex("vat")));
			ctrlEmail.setText(crs.getString(crs.getColumnIndex("email")));
			ctrlPhone.setText(crs.getString(crs.getColumnIndex("phone")));
			ctrlUrl.setText(crs.getString(crs.getColumnIndex("url")));
		}

		if (crs != null)
			crs.close();
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btnUpdate:
		{
			String company = ctrlCompany.getText().toString();
			String zipText = ctrlZip.getText().toString();
			String icoText = ctrlIco.getText().toString();
			// Integer rather than int, so an empty field reaches insertCustomer and updateCustomer
			// as null.
			Integer zip = null;
			Integer ico = null;

			// Holds one message per unparsable number; the capacity of 2 matches the two numeric
			// fields.
			List<String> wrong = new ArrayList<String>(2);

			// zip and ico are optional, but whole numbers when given
			try
			{
				// Integer.valueOf takes an optional sign and digits only. "81101" parses, while
				// "811 01", "1.5" and values beyond the int range such as "9999999999" throw and
				// add a message.
				if (zipText.length() > 0)
					zip = Integer.valueOf(zipText);
			}
			catch (NumberFormatException e)
			{
				wrong.add(getString(R.string.hintZip) + getString(R.string.wrong_number_suffix));
			}
			try
			{
				if (icoText.length() > 0)
					ico = Integer.valueOf(icoText);
			}
			catch (NumberFormatException e)
			{
				wrong.add(getString(R.string.hintIco) + getString(R.string.wrong_number_suffix));
			}

			// A missing company is reported alone, ahead of any number errors, which then show on
			// the next click once the company is filled.
			if (company.length() == 0)
			{
				GlobalUtils.messageBox(this,
						getString(R.string.required_fields_title),
						getString(R.string.required_fields_msg) + "\n" + getString(R.string.hintCompany),
						android.R.drawable.ic_dialog_alert);
			}
			else if (wrong.size() > 0)
			{
				// Joins the messages with newlines: when both numbers are wrong the text is the
				// zip hint and suffix, a newline, then the ico hint and suffix.
				String items = "";

				for (String item : wrong)
				{
					if (items.length() > 0)
						items += "\n";
					items += item;
				}

				GlobalUtils.messageBox(this,
						getString(R.string.required_fields_title),
						items,
						android.R.drawable.ic_dialog_alert);
			}
			else
			{
				String name = ctrlName.getText().toString();
				String surname = ctrlSurname.getText().toString();
				String street = ctrlStreet.getText().toString();
				String city = ctrlCity.getText().toString();
				String vat = ctrlVat.getText().toString();
				String phone = ctrlPhone.getText().toString();
				String email = ctrlEmail.getText().toString();
				String url = ctrlUrl.getText().toString();

				if (customerId < 0)
				{
					long id = db.insertCustomer(company, name, surname, street, city, zip, ico, vat, phone, email, url);

					// A negative id means the insert failed; no result is set and the editor stays
					// open.
					if (id < 0)
						GlobalUtils.messageBox(this, R.string.customer_insert_title,
								R.string.record_insert_err_msg,
								android.R.drawable.ic_dialog_alert);
					else
					{
						GlobalUtils.messageBox(this, R.string.customer_insert_title,
								R.string.record_insert_msg,
								android.R.drawable.ic_dialog_info, this);
						Intent intent = new Intent();
						// The new id goes back under the same extra key this editor reads, so a
						// caller can reopen the record with it.
						intent.putExtra("sk.caldatec.tracker.CustomerId", id);
						setResult(RESULT_OK, intent);
					}
				}
				else
				{
					boolean result = db.updateCustomer(customerId, company, name, surname, street, city, zip, ico, vat, phone, email, url);

					if (!result)
						GlobalUtils.messageBox(this, R.string.customer_update_title,
								R.string.record_update_err_msg,
								android.R.drawable.ic_dialog_alert);
					else
					{
						GlobalUtils.messageBox(this, R.string.customer_update_title,
								R.string.record_update_msg,
								android.R.drawable.ic_dialog_info, this);
						// An update returns no intent, since the caller already holds the id.
						setResult(RESULT_OK);
					}
				}
			}

			break;
		}
		} // end of switch
	}

	@Override
	protected void onDestroy()
	{
		// Closed here because the helper lives from onCreate to onDestroy.
		db.close();

		super.onDestroy();
	}
}
