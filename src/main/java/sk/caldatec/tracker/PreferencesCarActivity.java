/*
 * Lets the user add a new car or edit an existing one by name and sign. onCreate reads the car id
 * from the launching intent and pre-fills both fields from the database when a row exists. onClick
 * checks the fields, asks the database whether the sign is already taken, then inserts or updates
 * and sets the activity result. The DatabaseHelper opened in onCreate is shared by both methods
 * and closed in onDestroy.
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
import sk.caldatec.utils.Params;

public class PreferencesCarActivity extends Activity
implements View.OnClickListener
{
	protected DatabaseHelper db;
	/**
	 * Is -1 when the intent carries no id; any negative value means add mode, which picks both the
	 * button label and insert over update in onClick.
	 */
	protected long carId;

	protected EditText ctrlName;
	protected EditText ctrlSign;

	protected Button btnUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_car);

		db = new DatabaseHelper(this);

		carId = getIntent().getLongExtra(Params.PARAM_CAR_ID, -1);

		ctrlName = (EditText)findViewById(R.id.ctrlName);
		ctrlSign = (EditText)findViewById(R.id.ctrlSign);
		btnUpdate = (Button)findViewById(R.id.btnUpdate);

		btnUpdate.setOnClickListener(this);
		btnUpdate.setText((carId < 0) ? R.string.btnAdd : R.string.btnUpdate);

		// Runs even for id -1; a null or empty cursor just leaves both fields blank.
		Cursor crs = db.getCar(carId);

		if ((crs != null) && crs.moveToFirst())
		{
			ctrlName.setText(crs.getString(crs.getColumnIndex("name")));
			ctrlSign.setText(crs.getString(crs.getColumnIndex("sign")));
		}

		// Closed whether or not a row was read, so the cursor never outlives onCreate.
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
			String sign;

			// namo pridame postupne jednotlive chybajuce polozky
			List<String> lst;
			lst = new ArrayList<String>(2);

			name = ctrlName.getText().toString();
			sign = ctrlSign.getText().toString();

			// Only zero length counts as missing, so a value of spaces passes.
			if (name.length() == 0)
				lst.add(getString(R.string.hintName));
			if (sign.length() == 0)
				lst.add(getString(R.string.hintSign));

			// zobrazime chybove hlasenie
			if (lst.size() > 0)
			{
				String items = "";

				// Joins the hints with newlines between them; with both fields empty the text is
				// the name hint, a newline, then the sign hint.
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
			else if (db.isSignUsed(ctrlSign.getText().toString(), carId))
			{
				// Reached only when both fields are filled, so this check never runs on an empty
				// sign.
				GlobalUtils.messageBox(this,
						getString(R.string.required_fields_title),
						getString(R.string.sign_used_err_msg),
						android.R.drawable.ic_dialog_alert);
			}
			else
			{
				if (carId < 0)
				{
					long id = db.insertCar(name, sign);

					if (id < 0)
						GlobalUtils.messageBox(this, R.string.car_insert_title,
								R.string.record_insert_err_msg,
								android.R.drawable.ic_dialog_alert);
					else
					{
						GlobalUtils.messageBox(this, R.string.car_insert_title, 
								R.string.record_insert_msg,
								android.R.drawable.ic_dialog_info, this);
						// Only the insert path returns the new id, under the same key the activity
						// reads on start; the update path sets RESULT_OK with no data.
						Intent intent = new Intent();
						intent.putExtra(Params.PARAM_CAR_ID, id);
						setResult(RESULT_OK, intent);
					}
				}
				else
				{
					boolean result;

					result = db.updateCar(carId, name, sign);

					if (!result)
						GlobalUtils.messageBox(this, R.string.car_update_title,
								R.string.record_update_err_msg,
								android.R.drawable.ic_dialog_alert);
					else
					{
						GlobalUtils.messageBox(this, R.string.car_update_title,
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
		// Pairs with the helper created in onCreate and runs before the superclass teardown.
		db.close();

		super.onDestroy();
	}
}
