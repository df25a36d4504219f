/*
 * Shows a settings list whose rows read and write named parameters through DatabaseHelper: logins,
 * drivers, cars, the recording interval, several on/off options and a version row.
 * PreferencesAdapter holds PreferencesElement rows built in onCreate and re-reads each keyed row
 * from the database on every notifyDataSetChanged, so views are rebuilt from stored values after
 * each change. Drop-down rows open a picker or a management dialog that starts child activities
 * with startActivityForResult. A RESULT_OK from a child sets showSyncQuestion, and Back then
 * offers a sync through TestAuthTask. An in-app billing helper is set up on creation, and buying
 * the "car" item runs a purchase flow followed by consumption through ConsumeTask.
 */
package sk.caldatec.tracker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import sk.caldatec.utils.billing.IabHelper;
import sk.caldatec.utils.billing.IabResult;
import sk.caldatec.utils.billing.Inventory;
import sk.caldatec.utils.billing.Purchase;
import sk.caldatec.utils.billing.SkuDetails;
import sk.caldatec.wsutils.ConsumeTask;
import sk.caldatec.wsutils.TestAuthTask;

public class PreferencesActivity extends ListActivity
{
	/**
	 * String resource ids used as the visible titles of the rows added in onCreate.
	 */
	public static final int HEADER_LOGIN = R.string.preferences_login;
	public static final int HEADER_DRIVER = R.string.preferences_driver;
	public static final int HEADER_CAR = R.string.preferences_car;
	public static final int HEADER_REC_INTERVAL = R.string.preferences_recording_interval;
	public static final int HEADER_TAKE_PHOTO = R.string.preferences_take_photo;
	public static final int HEADER_SEND_POS = R.string.preferences_send_pos;
	public static final int HEADER_LOAD_AMOUT = R.string.preferences_load_amount;
	public static final int HEADER_UNLOAD_AMOUT = R.string.preferences_unload_amount;
	public static final int HEADER_EXPORT_PHOTO = R.string.preferences_export_photo;
	public static final int HEADER_DELETE_EXPORTED = R.string.preferences_delete_exported;

	/**
	 * These keys are also the parameter names passed to db.getParamVal and db.setParamVal, so
	 * renaming one detaches the row from its stored value.
	 */
	public static final String KEY_LOGIN = "sk.caldatec.tracker.CurrLoginId";
	public static final String KEY_DRIVER = "sk.caldatec.tracker.CurrentOwner";
	public static final String KEY_CAR = "sk.caldatec.tracker.CurrentCar";
	public static final String KEY_REC_INTERVAL = "sk.caldatec.ParamPosRecInterval";
	public static final String KEY_TAKE_PHOTO = "sk.caldatec.tracker.TakePhoto";
	public static final String KEY_SEND_POS = "sk.caldatec.tracker.SendPos";
	public static final String KEY_LOAD_AMOUNT = "sk.caldatec.tracker.LoadAmount";
	public static final String KEY_UNLOAD_AMOUNT = "sk.caldatec.tracker.UnloadAmount";
	public static final String KEY_EXPORT_PHOTO = "sk.caldatec.tracker.ExportPhoto";
	public static final String KEY_DELETE_EXPORTED = "sk.caldatec.tracker.DeleteExported";

	/**
	 * Request codes for startActivityForResult. ACTION_BUY_CAR is also handed to the purchase flow
	 * so that onActivityResult can route the billing result to iabHelper.
	 */
	public static final int ACTION_INSERT = 0;
	public static final int ACTION_UPDATE = 1;
	public static final int ACTION_BUY_CAR = 2;

	protected DatabaseHelper db;
	protected PreferencesAdapter adapter;
	protected int recInterval;
	/**
	 * Copies of the selected driver and car ids, written by PreferencesElement.refresh on each
	 * adapter refresh.
	 */
	protected long ownerId;
	protected long carId;
	/**
	 * Filled from TelephonyManager.getDeviceId in onCreate.
	 */
	protected String phoneId;
	
	/**
	 * Set when an insert or update child activity returns RESULT_OK, and cleared once a sync has
	 * been started from the menu or the Back dialog.
	 */
	private boolean showSyncQuestion;
	private IabHelper iabHelper;
	/**
	 * Name of the first Google account on the device, or null when there is none, in which case
	 * buyCar passes an empty string.
	 */
	private String iabAccount;
	/**
	 * Records a purchase that was requested before billing setup finished. The setup callback runs
	 * buyCar and clears the flag, and a failed setup leaves it set without buying.
	 */
	private boolean pendingPurchase;
	/**
	 * True when the activity was started with the BuyCar extra. The consume callbacks then close
	 * the activity once the purchase is handled.
	 */
	private boolean finishPreferences;

	/**
	 * Adapter over a flat list of PreferencesElement rows. The row type picks both the layout and
	 * the behaviour in getView.
	 */
	protected class PreferencesAdapter extends BaseAdapter
	{
		/**
		 * These values are returned by getItemViewType, so they must stay between 0 and
		 * TYPE_MAX_COUNT - 1 as ListView requires.
		 */
		private static final int TYPE_SEPARATOR = 0;
		private static final int TYPE_DROPDOWN = 1;
		private static final int TYPE_CHECKBOX = 2;
		private static final int TYPE_STATIC = 3;
		private static final int TYPE_MAX_COUNT = TYPE_STATIC + 1;

		protected List<PreferencesElement> data;
		private LayoutInflater inflater;

		public PreferencesAdapter()
		{
			// TYPE_MAX_COUNT is only an initial capacity here, and the list grows as rows are
			// added.
			data = new ArrayList<PreferencesElement>(TYPE_MAX_COUNT);
			inflater = (LayoutInflater) PreferencesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position)
		{
			// The row type doubles as the view type id. getView inflates a fresh view each time,
			// so recycled views are not relied on.
			return getItem(position).type;
		}

		@Override
		public int getViewTypeCount()
		{
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public PreferencesElement getItem(int position)
		{
			return data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public void addDropDown(String key, String header)
		{
			// The list position passed as id is temporary, because the notifyDataSetChanged call
			// below runs refresh, which replaces it with the stored value for this key.
			data.add(new PreferencesElement(TYPE_DROPDOWN, key, header, data.size()));
			notifyDataSetChanged();
		}

		public void addSeparator(String header)
		{
			// Separator and static rows have a null key, so refresh leaves their id untouched, and
			// no notify is needed before setListAdapter.
			data.add(new PreferencesElement(TYPE_SEPARATOR, null, header, -1));
		}

		public void addStatic(String header, String value)
		{
			data.add(new PreferencesElement(TYPE_STATIC, null, header, value));
		}

		public void addCheckBox(String key, String header, int defaultVal)
		{
			// defaultVal is overwritten by the following refresh with the value from the matching
			// Params getter, so the stored parameter decides the shown state.
			data.add(new PreferencesElement(TYPE_CHECKBOX, key, header, defaultVal));
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Each row is re-read before the base class asks the list to redraw, so getView sees
			// current database values. This costs one parameter read per keyed row on every call.
			for (PreferencesElement element: data)
				element.refresh();
			super.notifyDataSetChanged();
		}

		/**
		 * Builds the login dialog. email pre-fills the address field, disableEmail locks that
		 * field, clientAuth is passed on to TestAuthTask, and showRegisterBtn reveals a button
		 * that opens RegisterActivity instead.
		 */
		protected void performLogin(String email, boolean disableEmail, boolean clientAuth, boolean showRegisterBtn)
		{
			final DialogInterface.OnShowListener onShowListener;
			final AlertDialog dlg;
			final View layout;
			final EditText ctrlEmail;
			final EditText ctrlPwd;
			final AlertDialog.Builder builder;
			final Intent registerActivity;

			layout = inflater.inflate(R.layout.dlg_login, (ViewGroup) PreferencesActivity.this.findViewById(R.id.dlg_login_layout));
			builder = new AlertDialog.Builder(PreferencesActivity.this);
			builder.setTitle(R.string.titleLogin);
			builder.setView(layout);
			registerActivity = new Intent(PreferencesActivity.this, RegisterActivity.class);
			ctrlEmail = (EditText) layout.findViewById(R.id.ctrlEmail);
			// Each key event copies the typed address into the register intent, so the
			// registration screen opens with the latest text.
			ctrlEmail.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					registerActivity.putExtra(Params.PARAM_LOGIN, ctrlEmail.getText().toString());
					return false;
				}
			});
			ctrlEmail.setEnabled(!disableEmail);
			ctrlPwd = (EditText) layout.findViewById(R.id.ctrlPwd);
			ctrlEmail.setText(email);

			// The real OK handler is attached in onShow, because getButton returns the button only
			// once the dialog is shown.
			builder.setPositiveButton(R.string.btnOk, null);
			builder.setNegativeButton(R.string.btnCancel, null);
			dlg = builder.create();

			if (showRegisterBtn)
			{
				final Button btnRegister = (Button) layout.findViewById(R.id.btnRegister);
				btnRegister.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dlg.dismiss();

						String pwd = ctrlPwd.getText().toString();

						// The password is forwarded only when something was typed. The login extra
						// is filled from the field here in case no key event ever copied it.
						if (pwd != null && pwd.length() > 0)
						{
							if (registerActivity.getStringExtra(Params.PARAM_LOGIN) == null)
								registerActivity.putExtra(Params.PARAM_LOGIN, ctrlEmail.getText().toString());

							registerActivity.putExtra(Params.PARAM_PWD, pwd);
						}

						// Sent as ACTION_INSERT, so a RESULT_OK from registration sets
						// showSyncQuestion in onActivityResult.
						startActivityForResult(registerActivity, ACTION_INSERT);
					}
				});
				btnRegister.setVisibility(View.VISIBLE);
			}
			onShowListener = new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					Button btnOk;

					btnOk = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
					btnOk.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TestAuthTask task;

							dlg.dismiss();
							// The password is hashed with getSHAHashString before it leaves the
							// dialog. The task is asked to sync once authentication succeeds.
							task = new TestAuthTask(PreferencesActivity.this, ctrlEmail.getText().toString(),
									GlobalUtils.getSHAHashString(ctrlPwd.getText().toString()), adapter);
							task.setPerformSync(true);
							task.setClientAuth(clientAuth);
							task.execute();
						}
					});
				}
			};
			dlg.setOnShowListener(onShowListener);
			dlg.show();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final PreferencesElement element = getItem(position);
			TextView header;

			switch (element.type)
			{
				case TYPE_SEPARATOR:
				{
					// A new view is inflated for every call, and the convertView argument is
					// ignored.
					convertView = inflater.inflate(R.layout.preferences_item_separator, null);
					header = (TextView) convertView.findViewById(R.id.ctrlHeader);
					header.setText(element.header);
					// Combined with isEnabled returning false for this type, separator rows cannot
					// be clicked or focused.
					convertView.setEnabled(false);
					convertView.setFocusable(false);
				}
				break;
				case TYPE_DROPDOWN:
				{
					convertView = inflater.inflate(R.layout.preferences_item_dropdown, null);
					header = (TextView) convertView.findViewById(R.id.ctrlHeader);
					header.setText(element.header);

					TextView value = (TextView) convertView.findViewById(R.id.ctrlValue);
					value.setText(element.getDisplayedValue());

					if (element.key != null)
					{
						ImageButton btnDropDown = (ImageButton) convertView.findViewById(R.id.btnDropDown);

						// The button must not take focus, or the list row around it would stop
						// receiving clicks.
						btnDropDown.setFocusable(false);
						if (element.key.equals(KEY_REC_INTERVAL))
						{
							btnDropDown.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									AlertDialog.Builder builder;
									String item;
									int interval;
									int selItem;
									String[] items;

									builder = new AlertDialog.Builder(PreferencesActivity.this);
									// The currently stored interval is looked up so the matching
									// entry can be pre-checked. selItem stays -1, meaning nothing
									// is checked, when no entry matches.
									interval = Params.getRecInterval(db);
									selItem = -1;
									items = getResources().getStringArray(R.array.preferences_intervals);
									// each entry starts with the interval in seconds, followed by a space
									for (int i = 0; i < items.length; i++)
									{
										// This relies on each entry containing a space. For an
										// entry such as "30 s", the prefix "30" is compared with
										// the stored interval, and a match stops the loop at that
										// index.
										item = items[i].substring(0, items[i].indexOf(' '));
										try
										{
											if (interval == Integer.parseInt(item))
											{
												selItem = i;
												break;
											}
										}
										catch (NumberFormatException e)
										{
										}
									}

									builder.setTitle(R.string.preferences_interval_title);
									builder.setSingleChoiceItems(R.array.preferences_intervals, selItem, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											try
											{
												// Only the numeric prefix is stored. The following
												// refresh parses it back into this row's id, which
												// getDisplayedValue formats.
												db.setParamVal(KEY_REC_INTERVAL, items[which].substring(0, items[which].indexOf(' ')));
												adapter.notifyDataSetChanged();
											}
											catch (NumberFormatException e)
											{
											}
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							});
						}
						else
						{
							btnDropDown.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Cursor data;
									AlertDialog dlg;
									int deleteTitle;
									Intent intent;
									LayoutInflater inflater;
									String paramId;
									View layout;
									String title;

									// Picks the cursor, title, editor activity, id extra name and
									// delete title for the row's kind. Any other key opens
									// nothing.
									if (element.key.equals(KEY_LOGIN))
									{
										data = db.getLogins();
										title = getString(R.string.preferences_login);
										intent = new Intent(PreferencesActivity.this, RegisterActivity.class);
										// Login editing passes no record id, so there is no extra
										// name.
										paramId = null;
										deleteTitle = R.string.login_delete_title;
									}
									else if (element.key.equals(KEY_CAR))
									{
										data = db.getCars();
										title = getString(R.string.preferences_car);
										intent = new Intent(PreferencesActivity.this, PreferencesCarActivity.class);
										paramId = Params.PARAM_CAR_ID;
										deleteTitle = R.string.car_delete_title;
									}
									else if (element.key.equals(KEY_DRIVER))
									{
										data = db.getDrivers();
										title = getString(R.string.preferences_driver);
										intent = new Intent(PreferencesActivity.this, PreferencesDriverActivity.class);
										paramId = Params.PARAM_DRIVER_ID;
										deleteTitle = R.string.owner_delete_title;
									}
									else
										return;
									final int maxCars;

									inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									layout = inflater.inflate(R.layout.dlg_manage_pref_item,
											(ViewGroup) PreferencesActivity.this.findViewById(R.id.layout_manage_pref_item));
									TextView ctrlNoRecords = (TextView) layout.findViewById(R.id.ctrlNoRecords);
									ImageButton btnAdd = (ImageButton) layout.findViewById(R.id.btnAdd);
									ImageButton btnUpdate = (ImageButton) layout.findViewById(R.id.btnUpdate);
									ImageButton btnDelete = (ImageButton) layout.findViewById(R.id.btnDelete);
									// A value of zero or less means no limit on the number of
									// cars, as the add handler checks maxCars > 0.
									maxCars = Params.getMaxCars(db);

									AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
									builder.setTitle(title);
									final ListView ctrlItems = (ListView) layout.findViewById(R.id.ctrlItems);
									// Binds the "sync" column to the icon and "disp_name" to the
									// text. SimpleCursorAdapter also needs an "_id" column, which
									// becomes the item id used for selection below.
									SimpleCursorAdapter adapter = new SimpleCursorAdapter(PreferencesActivity.this,
											R.layout.simple_list_item_single_choice, data, new String[] { "sync", "disp_name" },
											new int[] { R.id.ctrlIcon, android.R.id.text1 });

									// Hides the icon for logins and otherwise shows it only when
									// the sync column is non-zero. Returning false for other views
									// lets the default binding set the text.
									adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
									{
										@Override
										public boolean setViewValue(View view, Cursor cursor, int columnIndex)
										{
											boolean handled = false;

											if (view.getId() == R.id.ctrlIcon)
											{
												if (element.key.equals(KEY_LOGIN))
												{
													view.setVisibility(View.GONE);
													handled = true;
												}
												else
												{
													view.setVisibility(cursor.getInt(columnIndex) == 0 ? View.INVISIBLE : View.VISIBLE);
													handled = true;
												}
											}

											return handled;
										}
									});
									ctrlItems.setCacheColorHint(0x0);
									ctrlItems.setAdapter(adapter);
									ctrlItems.setItemsCanFocus(false);
									ctrlItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
									builder.setView(layout);

									final Intent finalIntent = intent;
									final String finalKey = paramId;
									final int finalDeleteTitle = deleteTitle;

									ctrlNoRecords.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
									// Update needs a selected record, except for logins, where it
									// opens an empty login dialog instead. Delete always needs a
									// selected record (id > 0).
									btnUpdate.setEnabled(element.id > 0 || element.key.equals(KEY_LOGIN));
									btnDelete.setEnabled(element.id > 0);
									dlg = builder.create();
									btnAdd.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											dlg.dismiss();
											// Trace: with maxCars 3 and three cars listed, the
											// user is offered the "car" purchase instead of the
											// editor. With maxCars 0 the editor always opens.
											if (element.key.equals(KEY_CAR) && maxCars > 0 && adapter.getCount() >= maxCars)
											{
												AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
												AlertDialog alert;

												builder.setTitle(R.string.car_insert_title);
												builder.setMessage(String.format(getString(R.string.max_cars_reached_err_msg), maxCars));
												builder.setIcon(android.R.drawable.ic_dialog_alert);
												builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														buyCar();
													}
												});
												builder.setNegativeButton(R.string.btnNo, null);
												alert = builder.create();
												alert.show();
											}
											else
												startActivityForResult(finalIntent, ACTION_INSERT);
										}
									});
									// For logins, add and update mean invite and log in, so their
									// icons are swapped.
									if (element.key.equals(KEY_LOGIN))
									{
										btnAdd.setImageResource(R.drawable.ic_menu_invite);
										btnUpdate.setImageResource(R.drawable.ic_menu_login);
									}
									btnUpdate.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View arg0)
										{
											dlg.dismiss();
											if (element.key.equals(KEY_LOGIN))
												PreferencesActivity.this.adapter.performLogin("", false, true, false);
											else
											{
												// The id extra name is "sk.caldatec.tracker.CarId" or
												// "sk.caldatec.tracker.DriverId", depending on which
												// list was opened.
												finalIntent.putExtra(finalKey, element.id);
												// Sent as ACTION_UPDATE, so a RESULT_OK from the
												// editor sets showSyncQuestion.
												startActivityForResult(finalIntent, ACTION_UPDATE);
											}
										}
									});
									btnDelete.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View arg0)
										{
											final AlertDialog.Builder confirmBuilder;
											final AlertDialog alert;

											dlg.dismiss();
											confirmBuilder = new AlertDialog.Builder(PreferencesActivity.this);
											confirmBuilder.setTitle(finalDeleteTitle);
											confirmBuilder.setMessage(element.key.equals(KEY_LOGIN) ? R.string.login_delete_confirm_msg
													: R.string.record_delete_confirm_msg);
											confirmBuilder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													// Deletes the record currently stored for this row
													// (element.id), not the row highlighted in the
													// dialog list.
													deleteRecord(element);
												}
											});
											confirmBuilder.setNegativeButton(R.string.btnNo, null);
											alert = confirmBuilder.create();
											alert.show();
										}
									});
									ctrlItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
									{
										@Override
										public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
										{
											// For logins, a tap opens the login form with the
											// tapped address filled in and locked. For cars and
											// drivers, the row's cursor id becomes the stored
											// selection and all rows are refreshed.
											CheckedTextView text1 = (CheckedTextView) view.findViewById(android.R.id.text1);

											if (element.key.equals(KEY_LOGIN))
											{
												text1.setChecked(true);
												PreferencesAdapter.this.performLogin(text1.getText().toString(), true, true, false);
											}
											else if (element.key.equals(KEY_CAR) || element.key.equals(KEY_DRIVER))
											{
												text1.setChecked(true);
												element.id = id;
												db.setParamVal(element.key, String.valueOf(element.id));
												PreferencesActivity.this.adapter.notifyDataSetChanged();
											}
											dlg.dismiss();
										}
									});
									// Each opening of the dialog queries a new cursor, and closing
									// it here on dismiss releases it whichever button ended the
									// dialog.
									dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
									{
										@Override
										public void onDismiss(DialogInterface dialog)
										{
											adapter.getCursor().close();
										}
									});
									// Checks the list row whose cursor id equals the stored
									// selection. For example, a stored car id of 7 found as item
									// id at position 2 checks position 2. An unset id of -1
									// matches no row.
									dlg.setOnShowListener(new DialogInterface.OnShowListener()
									{
										@Override
										public void onShow(DialogInterface dialog)
										{
											CheckedTextView cbItem;
											final int count = adapter.getCount();
											for (int i = 0; i < count; i++)
												if (element.id == adapter.getItemId(i))
												{
													ctrlItems.setSelection(i);
													ctrlItems.setItemChecked(i, true);
													// only a row laid out has a child view
													View child = ctrlItems.getChildAt(i - ctrlItems.getFirstVisiblePosition());
													if (child != null)
													{
														cbItem = (CheckedTextView) child.findViewById(android.R.id.text1);
														cbItem.setChecked(true);
													}
													break;
												}
										}
									});
									dlg.show();
								}
							});
						}
					}
				}
				break;
				case TYPE_CHECKBOX:
				{
					CheckBox ctrlSelector;

					convertView = inflater.inflate(R.layout.preferences_item_checkbox, null);
					header = (TextView) convertView.findViewById(R.id.ctrlHeader);
					header.setText(element.header);
					ctrlSelector = (CheckBox) convertView.findViewById(R.id.ctrlSelector);
					ctrlSelector.setFocusable(false);
					// A non-zero id means enabled. refresh sets 1 or 0 from the Params getter.
					ctrlSelector.setChecked(element.id != 0);
					ctrlSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// Stores "true" or "false". refresh cannot parse that as a long, falls
							// back to -1, and then takes the value from the Params getter for this
							// key.
							element.id = isChecked ? 1 : 0;
							db.setParamVal(element.key, String.valueOf(isChecked));
							adapter.notifyDataSetChanged();
						}
					});
				}
				break;
				case TYPE_STATIC:
				{
					TextView text;
					TextView text2;

					convertView = inflater.inflate(R.layout.preferences_item_static, null);
					text = (TextView) convertView.findViewById(R.id.ctrlHeader);
					text.setText(element.header);
					text2 = (TextView) convertView.findViewById(R.id.ctrlValue);
					text2.setText(element.staticValue);
				}
				break;
			}
			return convertView;
		}

		@Override
		public boolean isEnabled(int position)
		{
			final PreferencesElement element;

			element = getItem(position);
			// Separators are disabled so that they ignore clicks. Every other type is clickable.
			return element.type != TYPE_SEPARATOR;
		}
	}

	/**
	 * One settings row. For keyed rows, id holds the current value: a record id for login, driver
	 * and car, seconds for the interval, 1 or 0 for checkboxes, and -1 when nothing usable is
	 * stored.
	 */
	protected class PreferencesElement
	{
		protected int type;
		protected String key;
		protected String header;
		protected long id;
		protected String staticValue;

		public PreferencesElement(int type, String key, String header, long id)
		{
			this.type = type;
			this.key = key;
			this.header = header;
			this.id = id;
			this.staticValue = null;
		}

		/**
		 * Used for static rows, which carry text instead of a numeric value.
		 */
		public PreferencesElement(int type, String key, String header, String value)
		{
			this.type = type;
			this.key = key;
			this.header = header;
			this.id = -1;
			this.staticValue = value;
		}

		/**
		 * Writes straight to the database, storing null for a negative id. The id field itself
		 * changes only on the next refresh.
		 */
		public void setId(int id)
		{
			if (type != PreferencesAdapter.TYPE_SEPARATOR)
				db.setParamVal(key, id < 0 ? null : String.valueOf(id));
		}

		/**
		 * Reloads id from the database for keyed rows. Rows without a key keep their value.
		 */
		public void refresh()
		{
			if (key != null)
			{
				try
				{
					// A missing or non-numeric parameter, such as a stored "true", throws here and
					// resets id to -1.
					id = Long.parseLong(db.getParamVal(key));
				}
				catch (Exception e)
				{
					id = -1;
				}
				// Driver and car ids are mirrored into ownerId and carId. An unset interval falls
				// back to Params.getRecInterval. Each checkbox key replaces the parsed value with
				// its Params getter as 1 or 0.
				if (key.equals(KEY_DRIVER))
					ownerId = id;
				else if (key.equals(KEY_CAR))
					carId = id;
				else if (key.equals(KEY_REC_INTERVAL) && id < 0)
					id = Params.getRecInterval(db);
				else if (key.equals(KEY_TAKE_PHOTO))
					id = Params.getTakePhoto(db) ? 1 : 0;
				else if (key.equals(KEY_SEND_POS))
					id = Params.getSendPos(db) ? 1 : 0;
				else if (key.equals(KEY_LOAD_AMOUNT))
					id = Params.getLoadAmount(db) ? 1 : 0;
				else if (key.equals(KEY_UNLOAD_AMOUNT))
					id = Params.getUnloadAmount(db) ? 1 : 0;
				else if (key.equals(KEY_EXPORT_PHOTO))
					id = Params.getExportPhoto(db) ? 1 : 0;
				else if (key.equals(KEY_DELETE_EXPORTED))
					id = Params.getDeleteExported(db) ? 1 : 0;
			}
		}

		/**
		 * Returns null for separators and for checkbox rows, since no branch below matches them.
		 */
		public String getDisplayedValue()
		{
			String retVal = null;

			if (type != PreferencesAdapter.TYPE_SEPARATOR)
			{
				if (type == PreferencesAdapter.TYPE_STATIC)
					retVal = staticValue;
				else if (key != null)
				{
					// For the interval the count picks a suffix: 1 uses the singular string, 2 to
					// 4 the first plural string, and any other value, including 0 and 5 or more,
					// the second plural string. For example, 30 gives "30 " followed by the second
					// plural suffix.
					if (key.equals(KEY_LOGIN))
						retVal = db.getCurrLoginEmail();
					else if (key.equals(KEY_DRIVER))
						retVal = db.getOwnerDisplayedValue(id);
					else if (key.equals(KEY_CAR))
						retVal = db.getCarDisplayedValue(id);
					else if (key.equals(KEY_REC_INTERVAL))
						retVal = String.valueOf(id) + " "
								+ (id == 1 ? getString(R.string.preferences_second_suffix) : id >= 2 && id <= 4 ? getString(R.string.preferences_seconds1st_suffix)
										: getString(R.string.preferences_seconds2nd_suffix));
				}
			}
			return retVal;
		}
	}

	/**
	 * Opens the database, silently re-checks any stored login, prepares billing, then adds the
	 * rows in display order and attaches the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		String email;
		String pwdHash;
		TestAuthTask testAuthTask;
		Account[] accnts;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		db = new DatabaseHelper(this);

		email = db.getCurrLoginEmail();
		pwdHash = db.getCurrLoginPwdHash();
		// Authentication runs silently, with no adapter, only when both a stored address and a
		// password hash exist.
		if (email != null && pwdHash != null)
		{
			testAuthTask = new TestAuthTask(this, email, pwdHash, null);
			testAuthTask.setSilent(true);
			testAuthTask.execute();
		}

		accnts = AccountManager.get(this).getAccountsByType("com.google");
		if (accnts != null && accnts.length > 0)
			iabAccount = accnts[0].name;

		finishPreferences = false;
		// Callers can ask for an immediate car purchase. It is deferred until billing setup
		// reports success.
		boolean buyCar = getIntent().getBooleanExtra("sk.caldatec.tracker.BuyCar", false);
		if (buyCar)
		{
			finishPreferences = true;
			pendingPurchase = true;
		}

		iabHelper = new IabHelper(PreferencesActivity.this, Params.decryptKey(this));

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess())
					Log.w("Billing", "Problem setting up In-app Billing: " + result);
				else
				{
					Log.i("Billing", "Successfuly setup: " + result);
					if (pendingPurchase)
					{
						buyCar();
						pendingPurchase = false;
					}
				}
			}
		});

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneId = telephonyManager.getDeviceId();
		showSyncQuestion = false;
		// The order of the add calls below is the order of the rows on screen.
		adapter = new PreferencesAdapter();
		adapter.addSeparator(getString(R.string.preferences_car_owner_separator));
		adapter.addDropDown(KEY_LOGIN, getString(HEADER_LOGIN));
		adapter.addDropDown(KEY_DRIVER, getString(HEADER_DRIVER));
		adapter.addDropDown(KEY_CAR, getString(HEADER_CAR));
		adapter.addSeparator(getString(R.string.preferences_recording_separator));
		adapter.addDropDown(KEY_REC_INTERVAL, getString(HEADER_REC_INTERVAL));
		adapter.addCheckBox(KEY_TAKE_PHOTO, getString(HEADER_TAKE_PHOTO), 1);
		adapter.addCheckBox(KEY_SEND_POS, getString(HEADER_SEND_POS), 1);
		adapter.addCheckBox(KEY_LOAD_AMOUNT, getString(HEADER_LOAD_AMOUT), 1);
		adapter.addCheckBox(KEY_UNLOAD_AMOUNT, getString(HEADER_UNLOAD_AMOUT), 1);
		adapter.addSeparator(getString(R.string.preferences_export_separator));
		adapter.addCheckBox(KEY_EXPORT_PHOTO, getString(HEADER_EXPORT_PHOTO), 1);
		adapter.addCheckBox(KEY_DELETE_EXPORTED, getString(HEADER_DELETE_EXPORTED), 1);
		adapter.addSeparator(getString(R.string.preferences_info_separator));
		// If the package lookup throws, the version row is left out.
		try
		{
			adapter.addStatic(getString(R.string.titleVersion), getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (Exception e)
		{
		}
		setListAdapter(adapter);
	}

	/**
	 * A tap anywhere on a keyed row is forwarded to the row's own button or checkbox, so the same
	 * handlers run. Static rows have no key and ignore taps.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		final PreferencesElement element;

		element = adapter.getItem(position);
		if (element.key != null)
		{
			if (element.type == PreferencesAdapter.TYPE_DROPDOWN)
			{
				ImageButton imgButton;

				imgButton = (ImageButton) v.findViewById(R.id.btnDropDown);
				imgButton.performClick();
			}
			else if (element.type == PreferencesAdapter.TYPE_CHECKBOX)
			{
				CheckBox ctrlSelector;

				ctrlSelector = (CheckBox) v.findViewById(R.id.ctrlSelector);
				ctrlSelector.performClick();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Insert and update results only mark that a sync should be offered. Billing results must
		// reach iabHelper so that it can call the listener given in buyCar.
		switch (requestCode)
		{
			case ACTION_INSERT:
			case ACTION_UPDATE:
			{
				if (resultCode == Activity.RESULT_OK)
					showSyncQuestion = true;
				break;
			}
			case ACTION_BUY_CAR:
			{
				iabHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}

		// Rows are refreshed after every result, since a child activity may have changed stored
		// values.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the driver, car or login stored for the row and reports the outcome in a message
	 * box. titleRes stays -1 for other keys, so nothing is shown or refreshed.
	 */
	protected void deleteRecord(PreferencesElement element)
	{
		boolean result;
		int titleRes;

		result = false;
		titleRes = -1;
		if (element.key.equals(KEY_DRIVER))
		{
			result = db.deleteOnwer(element.id);
			titleRes = R.string.owner_delete_title;
		}
		else if (element.key.equals(KEY_CAR))
		{
			result = db.deleteCar(element.id);
			titleRes = R.string.car_delete_title;
		}
		else if (element.key.equals(KEY_LOGIN))
		{
			result = db.deleteLogin(element.id);
			titleRes = R.string.login_delete_title;
		}
		if (titleRes >= 0)
		{
			if (!result)
				GlobalUtils.messageBox(this, titleRes, R.string.record_delete_err_msg, android.R.drawable.ic_dialog_alert);
			else
			{
				GlobalUtils.messageBox(this, titleRes, R.string.record_delete_msg, android.R.drawable.ic_dialog_info);
				// Tells the caller of this activity that data changed.
				setResult(Activity.RESULT_OK);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.preferences, menu);
		return true;
	}

	/**
	 * The sync menu item starts a sync without closing the screen, and the later Back question is
	 * then skipped.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;

		switch (item.getItemId())
		{
			case R.id.menuSync:
			{
				performSync(false);
				showSyncQuestion = false;
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * With a stored address and password hash, a sync runs directly. Otherwise the user is told a
	 * login is needed and then gets a login form whose task syncs on success. The parameter
	 * shadows the field of the same name.
	 */
	private void performSync(final boolean finishPreferences)
	{
		String email;
		String password;

		email = db.getCurrLoginEmail();
		password = db.getCurrLoginPwdHash();

		if (email == null || password == null)
		{
			AlertDialog.Builder builder;
			AlertDialog dlg;

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.titleLogin);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.tracklist_no_login);
			builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					LayoutInflater inflater;
					View layout;
					AlertDialog.Builder builder;

					dialog.dismiss();
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = inflater.inflate(R.layout.dlg_login, (ViewGroup) findViewById(R.id.dlg_login_layout));
					builder = new AlertDialog.Builder(PreferencesActivity.this);
					builder.setTitle(R.string.titleLogin);
					builder.setView(layout);
					final EditText ctrlEmail = (EditText) layout.findViewById(R.id.ctrlEmail);
					final EditText ctrlPwd = (EditText) layout.findViewById(R.id.ctrlPwd);
					ctrlEmail.setText(email);

					builder.setPositiveButton(R.string.btnOk, null);
					builder.setNegativeButton(R.string.btnCancel, null);
					final AlertDialog dlg = builder.create();
					dlg.setOnShowListener(new DialogInterface.OnShowListener()
					{
						@Override
						public void onShow(DialogInterface dialog)
						{
							Button btnOk;

							btnOk = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
							btnOk.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									TestAuthTask task;

									dlg.dismiss();
									task = new TestAuthTask(PreferencesActivity.this, ctrlEmail.getText().toString(),
											GlobalUtils.getSHAHashString(ctrlPwd.getText().toString()));
									task.setPerformSync(true);
									task.setFinishPreferences(finishPreferences);
									task.execute();
								}
							});
						}
					});
					dlg.show();
				}
			});
			dlg = builder.create();
			dlg.show();
		}
		else
		{
			final TestAuthTask task;

			task = new TestAuthTask(this, email, password, adapter);
			task.setPerformSync(true);
			task.setFinishPreferences(finishPreferences);
			task.execute();
		}
	}

	@Override
	public void onBackPressed()
	{
		DialogInterface.OnShowListener onShowListener;
		DialogInterface.OnCancelListener onCancelListener;
		final AlertDialog dlg;

		if (showSyncQuestion)
		{
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.titleSync);
			builder.setMessage(R.string.preferences_perform_sync);
			builder.setPositiveButton(R.string.btnYes, null);
			builder.setNegativeButton(R.string.btnNo, null);
			dlg = builder.create();
			// Yes starts a sync that is asked to finish the activity, and it does not call the
			// base class, leaving the close to the task. No cancels the dialog, and the cancel
			// listener then performs the normal Back action, as a Back press on the dialog also
			// does.
			onShowListener = new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					Button btn;

					btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
							performSync(true);
							showSyncQuestion = false;
						}
					});

					btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.cancel();
						}
					});
				}
			};
			dlg.setOnShowListener(onShowListener);
			onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					PreferencesActivity.super.onBackPressed();
				}
			};
			dlg.setOnCancelListener(onCancelListener);
			dlg.show();
		}
		else
			super.onBackPressed();
	}

	/**
	 * Closes the database and releases the billing helper. The field is nulled so that it is not
	 * used again.
	 */
	@Override
	protected void onDestroy()
	{
		db.close();
		if (iabHelper != null)
			iabHelper.dispose();
		iabHelper = null;
		super.onDestroy();
	}

	/**
	 * Queries inventory, with details, for the "car" item. A failed query is logged, and when the
	 * item is not owned nothing happens. Otherwise the given purchase, or the owned one when none
	 * is given, is consumed by ConsumeTask, whose callback forwards to listener and then finishes
	 * the activity if finishPreferences is set.
	 */
	private void consumeOwnedItem(final Purchase item, final IabHelper.OnConsumeFinishedListener listener)
	{
		List<String> skuList;

		skuList = new ArrayList<String>();
		skuList.add("car");
		iabHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{
				if (!result.isSuccess())
					Log.w("Billing", "Couldn't query inventory when consuming item: " + result);
				else if (!inv.hasPurchase("car"))
					return;
				else
				{
					Purchase localItem = null;
					SkuDetails skuDetails;
					ConsumeTask task;

					if (item == null)
						localItem = inv.getPurchase("car");
					skuDetails = inv.getSkuDetails("car");
					if (item != null || localItem != null)
					{
						task = new ConsumeTask(PreferencesActivity.this, db, skuDetails, item != null ? item : localItem, iabHelper,
								new IabHelper.OnConsumeFinishedListener()
								{
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result)
									{
										listener.onConsumeFinished(purchase, result);
										if (finishPreferences)
											finish();
									}
								});
						task.execute();
					}
				}
			}
		});
	}

	/**
	 * Starts the purchase flow for "car" with request code ACTION_BUY_CAR, so the result comes
	 * back through onActivityResult. A successful purchase is consumed at once, and the account
	 * name, or an empty string, is passed as the last argument.
	 */
	public void buyCar()
	{
		iabHelper.launchPurchaseFlow(PreferencesActivity.this, "car", PreferencesActivity.ACTION_BUY_CAR,
				new IabHelper.OnIabPurchaseFinishedListener()
				{
					@Override
					public void onIabPurchaseFinished(IabResult result, final Purchase info)
					{
						if (!result.isSuccess())
							Log.w("Billing", "Problem setting up In-app Billing: " + result);
						else
						{
							Log.i("Billing", "Item bought: " + result);

							consumeOwnedItem(info, new IabHelper.OnConsumeFinishedListener()
							{
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result)
								{
									Log.i("Billing", "Item bought and consumed: " + result);
									if (finishPreferences)
										finish();
								}
							});
						}
					}
				}, iabAccount != null ? iabAccount : "");
	}
}
