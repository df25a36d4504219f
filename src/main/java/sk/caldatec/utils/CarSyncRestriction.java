package sk.caldatec.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import sk.caldatec.tracker.PreferencesActivity;
import sk.caldatec.tracker.R;
import sk.caldatec.wsutils.ExportTask;
import sk.caldatec.wsutils.SyncTask;

// trieda riešiaca konflikty pri synchronizácii áut
public class CarSyncRestriction {
	private Context ctx;				// kontext
    protected String[] clUids;			// zoznam uid klienstkych áut
    protected String phoneId;			// telefónne id na synchronizáciu záznamov
    protected boolean finishPreferences;// po dokončení synchronizácie uzatvoriť okno nastavení
    protected BaseAdapter adapter;		// adaptér zoznamu pre úlohu synchronizácie
    protected Car[] carsSrv;			// zoznam auta autoarchívu na serveri
    protected Car[] carsCl;				// zoznam lokálnych áut autoarchívu
    protected boolean isSyncTask;		// true - beží úloha syncro
    protected boolean isExportTask;		// true - beží úloha exportu záznamov trás
    protected Cursor tracks;			// kurzor vybraných trás pre export
    protected Hashtable<Long, Boolean> selectionMap; 
    									// mapa výberu záznamov na export
    protected Long[] trackIds;			// zoznam trás na export
    protected int cntSrvFree;			// voľných licencií pre nové autá na serveri
    protected int maxCars; 				// maximálny počet áut určený datalicenciou
    /**
     * Car defines no equals or hashCode, so keys match only the same Car instance taken from
     * carsCl.
     */
    protected HashMap<Car, Car> mergeMap = new HashMap<Car, Car>();  // kolekcia pre mapovanie lokálnych áut na serverové
    /**
     * The purchase dialog shows cntUnion-maxCars as the excess. For example, 7 cars against a
     * limit of 5 shows 2.
     */
    protected int cntUnion;				// súčet lokálnych a serverových áut pred synchronizáciou
    
    // konštruktor - vystupuje tu ako tzv. continuation - drží si dáta pre reštartovanie príslušnej úlohy synchorizácie/exportu 
    // po rozhodnutí o kúpe licencie alebo mapovaní áut 
    public CarSyncRestriction(Context ctx, DatabaseHelper db, SQLiteDatabase sqlDb, Car[] carsSrv, String[] clUids, int cntSrvFree, 
    	int cntUnion) {
    	this.ctx = ctx;
    	this.carsSrv = carsSrv;
    	this.clUids = clUids;
    	this.cntSrvFree = cntSrvFree;
    	this.cntUnion = cntUnion;
    	
    	maxCars = Params.getMaxCars(db);
    	
    	// init reads clUids, so clUids must be assigned before this call.
    	init(sqlDb);
    }
    
    // načítanie z lokálnej databázy príslušných áut, ktoré nemôžu byť synchronizované z dôvodu naplnenosti zoznamu áut na serveri
    // pri free verzii by v zozname ovplyvnili nasledujúcu synchronizáciu pre nové autá
    private void init(SQLiteDatabase sqlDb) {
    	// A null or empty clUids leaves carsCl null. processCorrection() then does nothing when
    	// the server has free slots.
    	if ((clUids!=null)&&(clUids.length!=0)) {
    		String uids = "";
    		for (String uid: clUids) {
    			if (uids.length()>0)
    				uids += ",";
    			// Each uid is quoted for the IN list. String.valueOf turns a null uid into the
    			// text 'null'.
    			uids += DatabaseUtils.sqlEscapeString(String.valueOf(uid));
    		}
    		Cursor data = null;
	    	try {
	    		data = sqlDb.rawQuery("select _id,login_id,uid,sign,name,last_update,sync from car where uid in("+
	    				uids+") order by sign,name",null); 
	    		// With no matching rows carsCl stays null.
	    		if (!data.moveToFirst())
	    			return;
		    	carsCl = new Car[data.getCount()];
				// The cursor is already on row 0. The array is sized by getCount, so every row
				// fills exactly one slot.
				for (int i=0; ;i++) {
					carsCl[i] = new Car(data);
					if (!data.moveToNext())
						break;
				}
	    	} catch (Exception e) {
	    		// A failure is only printed. carsCl keeps whatever was assigned before it.
	    		e.printStackTrace();
	    	} finally {
	    		if ((data!=null)&&(!data.isClosed()))
	    			data.close();
	    	}
    	}
    }

    // gettery
    public Car[] getCarsSrv() {
		return carsSrv;
	}

	public String[] getClUids() {
		return clUids;
	}

	public int getCntSrvFree() {
		return cntSrvFree;
	}

	// ponúkne kúpu ďalšej licencie
	public void processCorrection(String phoneId, BaseAdapter adapter, 
			boolean finishPreferences) { // synchronizácia
		isSyncTask = true;
		isExportTask = false;
		this.adapter = adapter;
		this.phoneId = phoneId;
		this.finishPreferences = finishPreferences;
		askForPurchase();
	}
	
	// ponúkne kúpu ďalšej licencie
	public void processCorrection(Long[] ids, Cursor tracks, 
		Hashtable<Long, Boolean> selectionMap) { // export záznamov trás
		isSyncTask = false;
		isExportTask = true;
		this.tracks = tracks;
		this.selectionMap = selectionMap;
		trackIds = ids;
		askForPurchase();
	}

	// ponúknutie kúpy ďalšej licencie
	protected void askForPurchase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.titleSync);
		builder.setMessage(String.format(ctx.getString(R.string.max_cars_sync_reached_err_msg),
				maxCars, cntUnion-maxCars));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Outside PreferencesActivity, the purchase runs only after preferences open with
				// the BuyCar extra.
				if (ctx instanceof PreferencesActivity) { // ak nastavenia otvorené, kúpu spúšta priamo
					((PreferencesActivity)ctx).buyCar();
				} else { // iba po otvorení nastavení
					Intent preferencesIntent = new Intent(ctx, PreferencesActivity.class);
	            	preferencesIntent.putExtra("sk.caldatec.tracker.BuyCar", true);
	            	ctx.startActivity(preferencesIntent);
				}
			}
		});
		builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Declining the purchase continues with choosing and mapping local cars.
				processCorrection(); // výber a zamapovanie áut
			}
		});
		builder.create().show();
	}

	// pri voľných miestach na serveri ponúkne výber lokálnych áut na prenos, inak ich zamapovanie na serverové
	public void processCorrection() {
		// With free server slots the user picks which local cars go to the server as they are, and
		// the rest get mapped. With no free slots every local car must be mapped.
		if (cntSrvFree>0) {
			if ((carsCl==null)||(carsCl.length==0))
				return;

			// ponúkne výber auta z lokálneho autoarchívu
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.titleSync);
			builder.setMessage(String.format(ctx.getString(R.string.sync_free_ver_car_sync_msg),
					maxCars)); 
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			        builder.setTitle(R.string.titleSync);
			        
					CharSequence[] items = new CharSequence[carsCl.length];
					final boolean[] isCheckedArr = new boolean[carsCl.length];
					for (int i=0; i<carsCl.length; i++) {
						items[i] = carsCl[i].getDispName();
						isCheckedArr[i] = false;
					}
					
					// výber autoarchívneho auta
					if (cntSrvFree>1) { // výber viacero vyznačených
				        builder.setMultiChoiceItems(items, isCheckedArr,
				        new DialogInterface.OnMultiChoiceClickListener() {
				            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				    			int checkedCnt = 0;
				    			for (boolean checked: isCheckedArr)
				    				if (checked)
				    					checkedCnt++;
				                ListView list = ((AlertDialog)dialog).getListView();
				                // The dialog has already updated isCheckedArr, so checkedCnt
				                // includes this click. An excess check is undone in both the array
				                // and the list view.
				                if ((isChecked)&&(checkedCnt>cntSrvFree)) {
				                	// nie je dovolený výber vyšieho počtu aut ako zostávajúce voľné miesta v autoarchíve na serveri
				                	isCheckedArr[which] = false;
				                	list.setItemChecked(which, false);
				                	checkedCnt--;
				                	GlobalUtils.messageBox(ctx, ctx.getString(R.string.titleSync),
				                			String.format(ctx.getString(R.string.sync_free_ver_car_for_sync),cntSrvFree), 
				                			android.R.drawable.ic_dialog_alert);
				                }
				            	((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checkedCnt==cntSrvFree);
				            }
				        });
				    } else { // výber iba jedného
				    	// With one free slot, the first pick enables OK.
				    	builder.setSingleChoiceItems(items, -1 , 
						new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						    }
						});
				    }
				    builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// zostavenie nových zoznamov pre zachovanie a vymazanie áut
							List<Car> carsSrvList = new ArrayList<Car>(Arrays.asList(carsSrv));
							List<Car> carsClList = new ArrayList<Car>();
							if (cntSrvFree>1) {
								for (int i=0; i<isCheckedArr.length; i++)
									if (isCheckedArr[i])
										carsSrvList.add(carsCl[i]);
									else
										carsClList.add(carsCl[i]);
							} else {
					    		// OK is enabled only after a pick, so pos is a valid index into
					    		// carsCl.
					    		int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					    		carsClList = new ArrayList<Car>(Arrays.asList(carsCl));
								carsSrvList.add(carsCl[pos]);
								carsClList.remove(pos);
							}
							carsSrv = new Car[carsSrvList.size()];
							carsSrvList.toArray(carsSrv);
							carsCl = new Car[carsClList.size()];
							carsClList.toArray(carsCl);
							attachCars(ctx.getString(R.string.sync_free_ver_car_for_server_transf));
				        }
				    });
				    AlertDialog dlg = builder.create();
			    	dlg.show();
			    	// The button exists only after show(), so it can only be disabled here.
			    	dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			builder.setNegativeButton(R.string.btnCancel, null);
			builder.create().show();
		} else
			attachCars(String.format(ctx.getString(R.string.sync_free_ver_car_for_server_transf_alone),maxCars));
	}

	// spustenie dialógu na zamapovanie áut
	protected void attachCars(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.titleSync);
		builder.setMessage(msg);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Mapping starts with the first remaining local car and steps forward one dialog
				// at a time.
				attachCar(0);
			}
		});
		builder.setNegativeButton(R.string.btnCancel, null);
		builder.create().show();
	}
	
	// mapovanie lokálnych áut na serverové
	protected void attachCar(final int pos) {
		// Each call maps carsCl[pos]. Once pos passes the end, all changes are applied in one
		// transaction.
		if (pos<carsCl.length) {
	        // výber z existujúcich áut na serveri
			CharSequence[] items = new CharSequence[carsSrv.length];
			for (int i=0; i<carsSrv.length; i++)
				items[i] = carsSrv[i].getDispName();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        builder.setTitle(carsCl[pos].getDispName()+" "+ctx.getString(R.string.sync_change_car_to));

			// OK is enabled by the first pick, so listPos is a valid index into carsSrv.
        	builder.setSingleChoiceItems(items, -1 , 
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			    }
			});
		    builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			int listPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
	    			// do mapy pridanie
		    		mergeMap.put(carsCl[pos], carsSrv[listPos]);
					// zamapovanie nasledujúcého
					attachCar(pos+1);
		        }
		    });
		    AlertDialog dlg = builder.create();
		    dlg.show();
		    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		} else { // ukončenie zamapovania áut
			DatabaseHelper db = new DatabaseHelper(ctx);
			SQLiteDatabase sqlDb = db.getWritableDatabase();
	    	try {
	    		// The current car is read before any change so it can be redirected to its mapped
	    		// server car.
	    		long currCarId = Params.getCarId(db);
	    		sqlDb.beginTransaction();
		    	// The null list means no uids are collected here.
		    	for (Car car: carsSrv) // synchronizácia autoarchívu zo servera
		    		car.sync(db, sqlDb, null);
		    	// presun trás na serverové auta
		    	for (Car key: mergeMap.keySet()) {
		    		Car value = mergeMap.get(key);
		    		// Tracks are moved to the server car before the local car row is deleted.
		    		sqlDb.execSQL(String.format("update track set car_id=%d where car_id=%d", value.id, key.id));
		    		if (currCarId==key.id) // opravenie aktuálneho auta
		    			db.setParamVal(Params.PARAM_CAR, String.valueOf(value.id));
		    		// zmazanie mapovaného lokálneho auta
		    		sqlDb.execSQL("delete from car where _id=?", new String[]{String.valueOf(key.id)});
		    	}
		    	// Any exception rolls everything back, shows an error and restarts no task.
		    	sqlDb.setTransactionSuccessful();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		GlobalUtils.messageBox(ctx, R.string.titleSync, R.string.sync_err_cars, 
	    				android.R.drawable.ic_dialog_alert);
	    		return;
	    	} finally {
	    		// This runs on the early return in catch as well.
	    		sqlDb.endTransaction();
	    		db.close();
	    	}
	    	// Only the task that was interrupted is restarted.
	    	if (isSyncTask) { // ukončenie synchronizácie po mapovaní áut
				SyncTask syncTask = new SyncTask(ctx, adapter);
	        	syncTask.setFinishPreferences(finishPreferences);
	        	syncTask.execute(phoneId);
	    	} else if (isExportTask) { // ukončenie exportu po mapovaní áut
	    		ExportTask exportTask;
				// The export keeps the user's selection only when both the cursor and the map were
				// given.
				if ((selectionMap!=null)&&(tracks!=null))
					exportTask = new ExportTask(ctx, tracks, selectionMap);
				else
					exportTask = new ExportTask(ctx);
	        	exportTask.execute(trackIds);
	    	}
		}
	}
}
