/*
 * Lets the user add a new driver or edit an existing one: first name, surname, e-mail and company.
 * onCreate reads the driver id from the intent and fills the fields from the matching database
 * row. When there is no row, it offers the first device account name that is a valid, unused
 * e-mail. onClick requires name, surname and e-mail, checks the e-mail format with checkMail and
 * its uniqueness in the database, then inserts or updates and sets the result. The DatabaseHelper
 * lives from onCreate to onDestroy.
 */
package sk.caldatec.tracker;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import sk.caldatec.utils.Params;

public class PreferencesDriverActivity extends Activity
implements View.OnClickListener
{
	protected DatabaseHelper db;
	protected long ownerId;

	protected EditText ctrlName;
	protected EditText ctrlSurname;
	protected EditText ctrlEmail;
	protected EditText ctrlCompany;

	protected Button btnUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_owner);

		db = new DatabaseHelper(this);

		// Is -1 when no id is passed; a negative id selects add mode here and in onClick.
		ownerId = getIntent().getLongExtra(Params.PARAM_DRIVER_ID, -1);

		ctrlName = (EditText)findViewById(R.id.ctrlName);
		ctrlSurname = (EditText)findViewById(R.id.ctrlSurname);
		ctrlEmail = (EditText)findViewById(R.id.ctrlEmail);
		ctrlCompany = (EditText)findViewById(R.id.ctrlCompany);
		btnUpdate = (Button)findViewById(R.id.btnUpdate);

		btnUpdate.setOnClickListener(this);
		btnUpdate.setText((ownerId < 0) ? R.string.btnAdd : R.string.btnUpdate);

		Cursor crs = db.getOwner(ownerId);

		if ((crs != null) && crs.moveToFirst())
		{
			ctrlName.setText(
					crs.getString(crs.getColumnIndex("first_name"))
			);
			ctrlSurname.setText(
					crs.getString(crs.getColumnIndex("last_name"))
			);
			ctrlEmail.setText(
					crs.getString(crs.getColumnIndex("email"))
			);
			ctrlCompany.setText(
					crs.getString(crs.getColumnIndex("company"))
			);
		}
		else
		{
			// Runs when the cursor is null or has no row, which includes add mode. The loop stops
			// at the first account that passes checkMail and is not reported as used, so the field
			// stays empty when none qualifies.
			AccountManager accMgr;
			Account[] accs;

			accMgr = AccountManager.get(this);
			accs = accMgr.getAccounts();

			// predvolime emailovu adresu podla prihlasenia 
			// v mobile alebo emulatore
			for (Account acc : accs)
			{
				if (checkMail(acc.name) &&
						!db.isEmailUsed(acc.name, ownerId))
				{
					ctrlEmail.setText(acc.name);
					break;
				}
			}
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
			String name;
			String surname;
			String email;
			String company;

			// namo pridame postupne jednotlive chybajuce polozky
			List<String> lst;
			// Company is optional, so at most three hints are collected.
			lst = new ArrayList<String>(3);

			name = ctrlName.getText().toString();
			surname = ctrlSurname.getText().toString();
			email = ctrlEmail.getText().toString();
			company = ctrlCompany.getText().toString();

			if (name.length() == 0)
				lst.add(getString(R.string.hintName));
			if (surname.length() == 0)
				lst.add(getString(R.string.hintSurname));
			if (email.length() == 0)
				lst.add(getString(R.string.hintEmail));

			// zobrazime chybove hlasenie
			if (lst.size() > 0)
			{
				String items = "";

				for (String item : lst)
				{
					if (items.length() > 0)
						items += "\n";
					items += item;
				}

				GlobalUtils.messageBox(this,
						getString(R.string.required_fields_title),
						getString(R.string.required_fields_msg) + "\n" + items,
						android.R.drawable.ic_dialog_alert);
			}
			else if (!checkMail(ctrlEmail.getText().toString()))
			{
				// Format is checked before uniqueness, so isEmailUsed only ever gets a well-formed
				// address.
				GlobalUtils.messageBox(this,
						getString(R.string.required_fields_title), 
						getString(R.string.email_err_msg),
						android.R.drawable.ic_dialog_alert);
			}
			else if (db.isEmailUsed(ctrlEmail.getText().toString(), ownerId))
			{
				GlobalUtils.messageBox(this,
						getString(R.string.required_fields_title), 
						getString(R.string.email_used_err_msg),
						android.R.drawable.ic_dialog_alert);
			}
			else
			{
				if (ownerId < 0)
				{
					long id = db.insertDriver(name, surname, email, company);

					if (id < 0)
						GlobalUtils.messageBox(this, R.string.owner_insert_title,
								R.string.record_insert_err_msg,
								android.R.drawable.ic_dialog_alert);
					else
					{
						GlobalUtils.messageBox(this, R.string.owner_insert_title, 
								R.string.record_insert_msg,
								android.R.drawable.ic_dialog_info, this);
						// The new id goes back to the caller under the key that onCreate reads;
						// the update path below returns RESULT_OK without it.
						Intent intent = new Intent();
						intent.putExtra(Params.PARAM_DRIVER_ID, id);
						setResult(RESULT_OK, intent);
					}
				}
				else
				{
					boolean result;

					result = db.updateDriver(ownerId, name, surname, email,
							company);

					if (!result)
						GlobalUtils.messageBox(this, R.string.owner_update_title,
								R.string.record_update_err_msg,
								android.R.drawable.ic_dialog_alert);
					else
					{
						GlobalUtils.messageBox(this, R.string.owner_update_title,
								R.string.record_update_msg,
								android.R.drawable.ic_dialog_info, this);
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
		db.close();

		super.onDestroy();
	}

	protected static boolean checkMail(String mail)
	{
		boolean result;

		if (mail == null)
			result = false;
		else if (mail.length() == 0)
			result = false;
		else
			result = mail.matches("^\\w([-._\\w]*\\w)?@\\w[-._\\w]*\\w\\.\\w{2,}$");

		return result;
	}
}
