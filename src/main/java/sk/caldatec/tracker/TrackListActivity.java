/*
 * Lists recorded tracks from the local database with a checkbox per row, spinners that filter by
 * track type, customer, driver and car, and menu actions that select all, delete or export the
 * checked tracks, or log in. The four filter fields hold the current criteria: each spinner
 * updates one of them and calls the adapter's filter, whose query provider reruns db.getTracks and
 * replaces tracks. selectionMap is the shared record of which track ids are checked: rows add a
 * false entry when first rendered, checkbox changes write into it, and the menu actions read it.
 * onPostResume prompts for login whenever no stored email or password hash exists.
 */
package sk.caldatec.tracker;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.wsutils.ExportTask;
import sk.caldatec.wsutils.TestAuthTask;

public class TrackListActivity extends ListActivity {
	protected SimpleCursorAdapter adapter;
	protected Spinner ctrlTrackType;
	protected Spinner ctrlCustomer;
	protected Spinner ctrlDriver;
	protected Spinner ctrlCar;
	protected int trackType;
	protected long customerId;
	protected long driverId;
	protected long carId;
	protected DatabaseHelper db;
	protected Cursor tracks;

	/**
	 * Maps track id to checked state and is never cleared, so it can still hold ids of tracks that
	 * the current filter no longer shows.
	 */
	protected Hashtable<Long, Boolean> selectionMap;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);

		// -1 for every criterion is the starting filter passed to getTracks; trackType goes back
		// to -1 when the first track-type entry is picked.
		trackType = -1;
		customerId = -1;
		driverId = -1;
		carId = -1;

		db = new DatabaseHelper(this);
		tracks = db.getTracks(trackType, customerId, driverId, carId);
		selectionMap = new Hashtable<Long, Boolean>();

		String[] from = new String[] { "start_time", "end_time", "track_type", "company", "driver", "car", "distance", "fuel", "exported" };
		int[] to = new int[] { R.id.ctrlStartTime, R.id.ctrlStopTime, R.id.ctrlTrackType, R.id.ctrlCustomer, R.id.ctrlDriver, R.id.ctrlCar, R.id.ctrlDist,
				R.id.ctrlFuel, R.id.ctrlExported };
		// Columns in from are bound to the views in to by position; the ViewBinder set below
		// overrides how most of them are shown.
		adapter = new SimpleCursorAdapter(this, R.layout.track_list_item, tracks, from, to) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View childView = super.getView(position, convertView, parent);

				CheckBox item = (CheckBox) childView.findViewById(R.id.ctrlSelector);

				// A track rendered for the first time gets a false entry, so every rendered row
				// has a map entry for the menu counts to see.
				Cursor data = (Cursor) getItem(position);
				long trackId = data.getLong(data.getColumnIndex("_id"));
				Boolean selected = selectionMap.get(trackId);
				if (selected == null) {
					selected = false;
					selectionMap.put(trackId, selected);
				}
				item.setChecked(selected);

				// The listener reads the id from the row's tag, which the binder set during
				// super.getView above, rather than from trackId, and stores the new checked state
				// under it.
				item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Long attId = (Long) ((RelativeLayout) buttonView.getParent()).getTag();
						if (attId != null)
							selectionMap.put(attId, isChecked);
					}
				});
				
				return childView;
			}
		};

		// The constraint is ignored and the query always uses the four current filter fields;
		// storing the new cursor in tracks keeps delete and export working on the rows on screen.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				tracks = db.getTracks(trackType, customerId, driverId, carId);
				return tracks;
			}
		});

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Returning true means the view was filled here; returning false leaves it to
			// SimpleCursorAdapter's default text binding.
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				switch (view.getId()) {
					case R.id.ctrlStartTime:
						// the row layout carries the track id for the selection checkbox
						((RelativeLayout) view.getParent()).setTag(cursor.getLong(cursor.getColumnIndex("_id")));
					// Also reached by falling through from ctrlStartTime after the row is tagged;
					// a null time shows N/A, otherwise the millisecond value is formatted with kk
					// as a 1-24 hour.
					case R.id.ctrlStopTime:
						((TextView) view).setText(cursor.isNull(columnIndex) ? "N/A" : DateFormat.format("dd.MM.yyyy kk:mm:ss", cursor.getLong(columnIndex))
								.toString());
						return true;
					case R.id.ctrlDist:
						// The stored distance is divided by 1000 and shown with at most two
						// decimals, e.g. 12345.6 becomes 12.35 followed by the km abbreviation.
						DecimalFormat df = new DecimalFormat("0.##");
						((TextView) view).setText(df.format(cursor.getDouble(columnIndex) / 1000) + getString(R.string.abbrvKm));
						return true;
					// The stored type value is used directly as an index into TRACK_TYPES.
					case R.id.ctrlTrackType:
						((TextView) view).setText(DatabaseHelper.TRACK_TYPES[cursor.getInt(columnIndex)]);
						return true;
					case R.id.ctrlCustomer:
						String val = cursor.getString(columnIndex);
						// A null company shows the empty-customer label; a non-null one breaks out
						// to return false, so the default binding prints it.
						if (val == null) {
							((TextView) view).setText(R.string.choiceEmptyCust);
							return true;
						}
						break;
					case R.id.ctrlFuel:
						df = new DecimalFormat("0.##");
						((TextView) view).setText(df.format(cursor.getDouble(columnIndex)) + getString(R.string.abbrvLiters));
						return true;
					// Rows whose exported column is 1 show the exported label; any other value
					// clears the text.
					case R.id.ctrlExported:
						((TextView) view).setText(cursor.getInt(cursor.getColumnIndex("exported")) == 1 ? getString(R.string.tracklist_track_exported) : null);
						return true;
				}

				return false;
			}
		});

		ctrlTrackType = (Spinner) findViewById(R.id.ctrlTrackType);
		String[] trackTypes = { getString(R.string.choiceEmptyTrackType), getString(R.string.choiceCompanyTrack), getString(R.string.choicePrivateTrack) };
		ArrayAdapter<String> trackTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, trackTypes);
		ctrlTrackType.setAdapter(trackTypeAdapter);

		ctrlTrackType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						// An ArrayAdapter's item ids equal positions, so the empty choice at 0
						// gives -1, position 1 gives 0 and position 2 gives 1.
						trackType = (int) id - 1;
						adapter.getFilter().filter(null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		ctrlCustomer = (Spinner) findViewById(R.id.ctrlCustomer);
		SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, db.getFilterCustomers(this),
				new String[] { "company" }, new int[] { android.R.id.text1 });
		ctrlCustomer.setAdapter(spinnerAdapter);

		ctrlCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The id is the _id of the chosen customer cursor row and is used directly as the
				// customer filter; the driver and car spinners below work the same way.
				customerId = id;
				adapter.getFilter().filter(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		ctrlDriver = (Spinner) findViewById(R.id.ctrlDriver);
		spinnerAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, db.getFilterDrivers(this),
				new String[] { "name" }, new int[] { android.R.id.text1 });
		ctrlDriver.setAdapter(spinnerAdapter);

		ctrlDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				driverId = id;
				adapter.getFilter().filter(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		ctrlCar = (Spinner) findViewById(R.id.ctrlCar);
		spinnerAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, db.getFilterCars(this), new String[] { "name" },
				new int[] { android.R.id.text1 });
		ctrlCar.setAdapter(spinnerAdapter);

		ctrlCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				carId = id;
				adapter.getFilter().filter(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		CheckBox selector = (CheckBox) v.findViewById(R.id.ctrlSelector);
		// Clicking a row toggles its checkbox, which goes through the same change listener that
		// updates selectionMap.
		selector.performClick();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tracklist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Export and delete need at least one entry mapped to true; otherwise a message is shown
		// and the action is not run.
		if (item.getItemId() == R.id.menuExportSelected || item.getItemId() == R.id.menuDeleteSelected) {
			int selCnt = 0;
            for(long id : selectionMap.keySet())
                if(selectionMap.get(id).booleanValue())
                    selCnt++;
            if(selCnt == 0) {
            	GlobalUtils.messageBox(this, R.string.no_records_title, R.string.no_records_msg, android.R.drawable.ic_dialog_alert);
            	return true;
            }
		}

		boolean check;
		int selCnt;
		switch (item.getItemId()) {
			case R.id.menuSelectAll:
				selCnt = 0;
	            for(Boolean selected : selectionMap.values())
                    if(selected.booleanValue())
                        selCnt++;

	            // If fewer entries are checked than rows listed, every row gets checked; if all
	            // are already checked, every row gets unchecked.
	            check = selCnt < getListView().getCount();

				for (int i = 0; i < getListView().getCount(); i++) {
					// Each row view is built afresh by the adapter, and clicking its checkbox when
					// it differs from the target fires the listener that records the change;
					// notifyDataSetChanged then redraws the visible rows from the map.
					RelativeLayout layout = (RelativeLayout) adapter.getView(i, null, null);
					CheckBox selector = (CheckBox) layout.findViewById(R.id.ctrlSelector);
					if (check != selector.isChecked())
						selector.performClick();
				}
				adapter.notifyDataSetChanged();
				return true;
			case R.id.menuDeleteSelected:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.tracklist_delete_tracks_title);
				builder.setMessage(R.string.delete_records_msg);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// deleteTracks receives the whole map, checked and unchecked entries
						// alike; requery then refreshes the list from the current cursor.
						db.deleteTracks(selectionMap);
						tracks.requery();
					}
				});
				builder.setNegativeButton(R.string.btnNo, null);
				AlertDialog dlg = builder.create();
				dlg.show();
				return true;
			case R.id.menuExportSelected:
	            // Only ids mapped to true are passed as the task's parameters; the task also
	            // receives the cursor and the map.
	            List<Long> ids = new ArrayList<Long>();
	            for(long id : selectionMap.keySet())
	                if(selectionMap.get(Long.valueOf(id)).booleanValue())
	                    ids.add(id);
	            Long[] idsArray = new Long[ids.size()];
	            ids.toArray(idsArray);
	            
	            ExportTask task = new ExportTask(this, tracks, selectionMap);
	            task.execute(idsArray);
	            return true;
			case R.id.menuLogin:
				final String email = db.getCurrLoginEmail();
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	            View layout = inflater.inflate(R.layout.dlg_login, (ViewGroup)findViewById(R.id.dlg_login_layout));
	            builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.titleLogin);
	            builder.setView(layout);

	            final EditText ctrlEmail = (EditText)layout.findViewById(R.id.ctrlEmail);
	            final EditText ctrlPwd = (EditText)layout.findViewById(R.id.ctrlPwd);
	            ctrlEmail.setText(email);

	            // No listener is given here; the OK button's handler is replaced in onShow, so
	            // that click runs the code below, which dismisses the dialog itself and starts the
	            // check.
	            builder.setPositiveButton(R.string.btnOk, null);
	            builder.setNegativeButton(R.string.btnCancel, null);
	            final AlertDialog dlg1 = builder.create();
	            dlg1.setOnShowListener(new DialogInterface.OnShowListener() {
	                @Override
	                public void onShow(DialogInterface dialog) {
	                    Button btnOk = dlg1.getButton(AlertDialog.BUTTON_POSITIVE);
	                    btnOk.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            dlg1.dismiss();
	            	            // The password is hashed before it reaches TestAuthTask, the same
	            	            // way registration sends it.
	            	            TestAuthTask task = new TestAuthTask(TrackListActivity.this, ctrlEmail.getText().toString(), GlobalUtils.getSHAHashString(ctrlPwd.getText().toString()));
	            	            task.execute();
	                        }
	                    });
	                }
	            });
	            dlg1.show();
				return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// The helper opened in onCreate is closed when the activity ends.
		db.close();
		super.onDestroy();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Runs on every resume, so the prompt comes back each time the activity returns without a
		// stored email or password hash.
		final String email = db.getCurrLoginEmail();
		String pwd = db.getCurrLoginPwdHash();
		if(email == null || pwd == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.titleLogin);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.tracklist_no_login);
			builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		            View layout = inflater.inflate(R.layout.dlg_login, (ViewGroup)findViewById(R.id.dlg_login_layout));
		            AlertDialog.Builder builder = new AlertDialog.Builder(TrackListActivity.this);
		            builder.setTitle(R.string.titleLogin);
		            builder.setView(layout);

		            // The email field is then filled from the stored value read above, which may
		            // be null on this path.
		            final EditText ctrlEmail = (EditText)layout.findViewById(R.id.ctrlEmail);
		            final EditText ctrlPwd = (EditText)layout.findViewById(R.id.ctrlPwd);
		            ctrlEmail.setText(email);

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
		            	            // Unlike the menu login, this call also hands the list adapter
		            	            // to TestAuthTask.
		            	            TestAuthTask task = new TestAuthTask(TrackListActivity.this, ctrlEmail.getText().toString(), GlobalUtils.getSHAHashString(ctrlPwd.getText().toString()), adapter);
		            	            task.execute();
		                        }
		                    });
		                }
		            });
		            dlg.show();
				}
			});
			builder.create().show();
		}
	}
}
