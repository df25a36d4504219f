/*
 * Lists customers from db.getCustomers, with a selection checkbox per row whose state is kept in
 * selectionMap by customer id. A row tap or the New menu item opens CustomerActivity for a result,
 * and RESULT_OK requeries the cursor. The menu also checks or clears all rows, deletes the checked
 * customers after a confirmation, and starts a sync through TestAuthTask, asking for a log-in
 * first when none is stored. One DatabaseHelper, open from onCreate to onDestroy, backs the
 * cursor, the filter query, the deletion and the log-in lookup.
 */
package sk.caldatec.tracker;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.Hashtable;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.wsutils.TestAuthTask;

public class CustomerListActivity extends ListActivity {
	protected SimpleCursorAdapter adapter;
	protected DatabaseHelper db;
	/**
	 * Replaced by the filter query, so requery calls after a sync act on the newest cursor.
	 */
	protected Cursor customers;

	/**
	 * Filled as rows are drawn: an id is entered as false the first time getView meets it, and its
	 * checkbox writes changes back. The whole map, false entries included, goes to
	 * deleteCustomers.
	 */
	protected Hashtable<Long, Boolean> selectionMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_list);

		db = new DatabaseHelper(this);
		customers = db.getCustomers();
		selectionMap = new Hashtable<Long, Boolean>();

		String[] from = new String[] { "company", "first_name", "last_name" };
		int[] to = new int[] { R.id.ctrlCompany, R.id.ctrlFirstName, R.id.ctrlLastName };
		// a subclass, so SyncTask refreshes the list through the filter below
		adapter = new SimpleCursorAdapter(this, R.layout.customer_list_item, customers, from, to) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final View childView = super.getView(position, convertView, parent);

				CheckBox item = (CheckBox) childView.findViewById(R.id.ctrlSelector);

				// getItem returns the adapter's cursor moved to this position, so _id is read from
				// the row being drawn.
				Cursor data = (Cursor) getItem(position);
				long customerId = data.getLong(data.getColumnIndex("_id"));
				// the row carries the customer id for the selection checkbox
				childView.setTag(customerId);
				Boolean selected = selectionMap.get(customerId);
				if (selected == null) {
					selected = false;
					selectionMap.put(customerId, selected);
				}
				// On a recycled view this setChecked still fires the previous listener, but that
				// listener reads the tag, which already holds the new id, and writes back the
				// value just read from the map, so the map is unchanged.
				item.setChecked(selected);

				item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Reading the tag at click time, rather than capturing the id, means a
						// recycled view always reports the customer it currently shows.
						Long attId = (Long) childView.getTag();
						if (attId != null)
							selectionMap.put(attId, isChecked);
					}
				});

				return childView;
			}
		};

		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			// Ignores the constraint and reloads all customers, storing the new cursor in the
			// field as well as returning it.
			public Cursor runQuery(CharSequence constraint) {
				customers = db.getCustomers();
				return customers;
			}
		});

		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(this, CustomerActivity.class);
		// The list's row id is the cursor's _id column, which SimpleCursorAdapter requires, so the
		// editor receives the customer id directly.
		intent.putExtra("sk.caldatec.tracker.CustomerId", id);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed edit leaves the list as it was.
		if (resultCode == RESULT_OK)
			customers.requery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.customerlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checked before the switch so that, with no checked entry, a message box replaces the
		// confirmation dialog.
		if (item.getItemId() == R.id.menuDeleteSelected) {
			int selCnt = 0;
			for (long id : selectionMap.keySet())
				if (selectionMap.get(id).booleanValue())
					selCnt++;
			if (selCnt == 0) {
				GlobalUtils.messageBox(this, R.string.no_records_title, R.string.no_records_msg, android.R.drawable.ic_dialog_alert);
				return true;
			}
		}

		switch (item.getItemId()) {
			case R.id.menuNew:
				Intent intent = new Intent(this, CustomerActivity.class);
				startActivityForResult(intent, 0);
				return true;
			case R.id.menuSelectAll:
				int selCnt = 0;
				for (Boolean selected : selectionMap.values())
					if (selected.booleanValue())
						selCnt++;

				// Checks every row unless all are already checked, in which case all are cleared.
				// With 3 rows and 1 checked, all become checked; with 3 of 3 checked, all are
				// cleared.
				boolean check = selCnt < getListView().getCount();

				for (int i = 0; i < getListView().getCount(); i++) {
					// getView with no convertView builds a fresh row bound to selectionMap;
					// performClick toggles its checkbox, whose listener writes the new state into
					// the map, and the detached row is then discarded.
					View layout = adapter.getView(i, null, null);
					CheckBox selector = (CheckBox) layout.findViewById(R.id.ctrlSelector);
					if (check != selector.isChecked())
						selector.performClick();
				}
				// Redraws the visible rows so their checkboxes show the updated map.
				adapter.notifyDataSetChanged();
				return true;
			case R.id.menuDeleteSelected:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.customerlist_delete_customers_title);
				builder.setMessage(R.string.delete_records_msg);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Requery runs after the delete, so the list drops the removed rows at
						// once.
						db.deleteCustomers(selectionMap);
						customers.requery();
					}
				});
				builder.setNegativeButton(R.string.btnNo, null);
				builder.create().show();
				return true;
			case R.id.menuSync:
				performSync();
				return true;
		}
		// Unknown items are left to other handlers.
		return false;
	}

	/**
	 * As the preferences' sync: without a stored log-in, the log-in dialog comes first.
	 */
	private void performSync() {
		final String email = db.getCurrLoginEmail();
		String password = db.getCurrLoginPwdHash();

		// Either value missing counts as no stored log-in.
		if (email == null || password == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.titleLogin);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.tracklist_no_login);
			builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dlg_login, (ViewGroup) findViewById(R.id.dlg_login_layout));
					AlertDialog.Builder builder = new AlertDialog.Builder(CustomerListActivity.this);
					builder.setTitle(R.string.titleLogin);
					builder.setView(layout);

					final EditText ctrlEmail = (EditText) layout.findViewById(R.id.ctrlEmail);
					final EditText ctrlPwd = (EditText) layout.findViewById(R.id.ctrlPwd);
					// Pre-fills the stored email, which may be null when only the password hash is
					// missing.
					ctrlEmail.setText(email);

					// The positive button gets its real listener in onShow, because an
					// AlertDialog's buttons exist only once it is shown; that listener dismisses
					// the dialog itself.
					builder.setPositiveButton(R.string.btnOk, null);
					builder.setNegativeButton(R.string.btnCancel, null);
					final AlertDialog dlg = builder.create();
					dlg.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							Button btnOk = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
							btnOk.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.dismiss();
									TestAuthTask task = new TestAuthTask(CustomerListActivity.this, ctrlEmail.getText().toString(),
											GlobalUtils.getSHAHashString(ctrlPwd.getText().toString()), adapter);
									task.setPerformSync(true);
									task.execute();
								}
							});
						}
					});
					dlg.show();
				}
			});
			builder.create().show();
		} else {
			// The adapter is passed so the task can reach the list; the sync test sees synced
			// customers appear in it.
			TestAuthTask task = new TestAuthTask(this, email, password, adapter);
			task.setPerformSync(true);
			task.execute();
		}
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}
