/*
 * Runs the main tracking screen, where buttons start and finish a GPS track and record fuelling,
 * loading, unloading, breaks and manual photos. Each button click may pass through input dialogs.
 * It then either launches CameraActivity for a result or calls onActivityResult directly with an
 * empty OK Intent, so every action ends in onActivityResult, which forwards it to the location
 * listener taken from the bound GPSRecordingService. Track, load, unload and break state is stored
 * as params in DatabaseHelper, reloaded by readParams when the service connects, and turned into
 * button states by setupCtrls. The service is bound in onResume and unbound in onPause, so locLsnr
 * and service are set only between those calls.
 */
package sk.caldatec.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sk.caldatec.gps.GPSLocationDisplay;
import sk.caldatec.gps.GPSLocationListener;
import sk.caldatec.photo.CameraActivity;
import sk.caldatec.sysutils.GPSRecordingService;
import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import sk.caldatec.utils.Position;
import sk.caldatec.utils.billing.IabHelper;
import sk.caldatec.utils.billing.IabResult;
import sk.caldatec.utils.billing.Inventory;
import sk.caldatec.utils.billing.Purchase;
import sk.caldatec.utils.billing.SkuDetails;
import sk.caldatec.wsutils.ConsumeTask;
import sk.caldatec.wsutils.ExportTask;
import sk.caldatec.wsutils.SSLManagersFactory;
import sk.caldatec.wsutils.TestAuthTask;

public class EMISTrackerActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Break codes. BREAK_NONE means no break is running. The value is stored as text under
	 * PARAM_BREAK and parsed back with Byte.parseByte in readParams.
	 */
	public static final byte BREAK_NONE   = -1;
	public static final byte BREAK_PAUSE  = 0;
	public static final byte BREAK_LUNCH  = 1;
	public static final byte BREAK_FAILURE= 2;

	/**
	 * Request codes for startActivityForResult and the keys of the switch in onActivityResult.
	 * They are also passed when onActivityResult is called directly because no photo is required.
	 */
	public static final int ACTION_TRACK		 = 0;
	public static final int ACTION_FUELLING = 1;
	public static final int ACTION_LOAD		 = 2;
	public static final int ACTION_UNLOAD	 = 3;
	public static final int ACTION_BREAK		 = 4;
	public static final int ACTION_PHOTO	 = 5;
	
	protected AdView adView;
	
	protected ImageButton btnTrack;	
	protected ImageButton btnFuel;
	protected ImageButton btnLoad;
	protected ImageButton btnUnload;
	protected ImageButton btnBreak;
	protected ImageButton btnPhoto;
	
	/**
	 * Holds the confirmed fuel amount until onActivityResult hands it to provideFuelling, so it
	 * must be set before the camera is launched or the direct call is made.
	 */
	protected double fuelAmount;
	/**
	 * Shared by load and unload. It keeps whatever the last confirmed amount dialog stored,
	 * because the dialogs are shown only when a load or unload is being ended.
	 */
	protected double weightAmount;
	
	/**
	 * Filled by checkSettings from Params. A negative value means not configured, and the track
	 * button then refuses to start a track.
	 */
	protected long driverId;
	protected long carId;
	
	/**
	 * True while a load or unload is in progress. Each flag is toggled only after the listener
	 * accepts the action, then persisted as "true" or "false".
	 */
	protected boolean load;
	protected boolean unLoad;
	/**
	 * Chooses whether actions pass through CameraActivity. It is set to true in onCreate and read
	 * again from Params on every onPostResume.
	 */
	protected boolean takePhoto;
	
	/**
	 * -1 means no customer. Together with trackType it is saved in the instance state and given to
	 * startTrack.
	 */
	protected long trackCustomer;
	protected int trackType;
	/**
	 * A negative value means no track is running. Most button enable rules and the menu
	 * restrictions test this.
	 */
	protected long currentTrackId;
	
	/**
	 * lastBreakType records which break is being ended, so onActivityResult can report it after
	 * breakType has already been reset to BREAK_NONE.
	 */
	protected byte breakType;
	protected byte lastBreakType;
	/**
	 * Holds the radio group choice until the break dialog's OK commits it to breakType.
	 */
	private byte breakTypeSelection;
	
	protected GPSLocationDisplay display;
	protected DatabaseHelper db;
	protected GPSLocationListener locLsnr;
	protected GPSRecordingService service;
	
	/**
	 * Set to true in onCreate and to false once the portal dialog is shown, so the dialog appears
	 * at most once per activity instance.
	 */
	private boolean showPortalInfo;
	
	private IabHelper iabHelper;
	
	/**
	 * Not null only while the track type chooser is open. The delayed start task tests it to see
	 * whether the user has already chosen.
	 */
	protected AlertDialog dlgTrackType;
	
	/**
	 * Created on the UI thread in onClick, so handleMessage runs there. The timer thread uses it
	 * to start a track without touching views itself.
	 */
	protected class TrackStartHandler extends Handler {
		
		public static final int MSG_START_TRACK = 0;
		
		protected Intent intent;
		
		public TrackStartHandler(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
				case MSG_START_TRACK:
					// Mirrors the button path: it uses the camera when photos are required,
					// otherwise it fakes an OK result with an empty Intent.
					if(takePhoto) {
						startActivityForResult(intent, ACTION_TRACK);
					} else {
						onActivityResult(ACTION_TRACK, RESULT_OK, new Intent());
					}
					break;
			}	
			
		}
		
	}

	
	protected ServiceConnection serviceConn = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// readParams must run before setCurrentTrackId below, because it loads currentTrackId
			// from the database. It also calls setupCtrls, which relies on the buttons created in
			// onCreate.
			EMISTrackerActivity.this.service=((GPSRecordingService.LocalBinder)service).getService();
			readParams();
			EMISTrackerActivity.this.service.setDisplay(display);
			EMISTrackerActivity.this.locLsnr=EMISTrackerActivity.this.service.getLocLsnr();
			EMISTrackerActivity.this.locLsnr.setCurrentTrackId(currentTrackId);
			EMISTrackerActivity.this.locLsnr.setActivity(EMISTrackerActivity.this);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Detaches the display and this activity from the service objects before the
			// references are dropped, so the listener no longer calls back into this screen.
			if (EMISTrackerActivity.this.service!=null) {
				EMISTrackerActivity.this.service.setDisplay(null);
			}
			if (EMISTrackerActivity.this.locLsnr!=null) {
				EMISTrackerActivity.this.locLsnr.setActivity(null);
			}
			EMISTrackerActivity.this.locLsnr=null;
			EMISTrackerActivity.this.service=null;
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		showPortalInfo = true;
		
		SSLManagersFactory.allowSsl();
		
		// Sets up in-app billing asynchronously. If the inventory query finds an owned "car"
		// purchase, it is consumed silently through ConsumeTask, which also receives db.
		iabHelper = new IabHelper(this, Params.decryptKey(this));
		
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if(result.isSuccess() || result.isSuccess()) {
					Log.i("Billing", "Successfuly setup: " + result);
					final List<String> skuList = new ArrayList<String>();
					skuList.add("car");
					
					iabHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
						
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if(result.isSuccess()) {
								// Consumption runs only when the purchase object is present. A
								// failed query is only logged.
								if (inv.hasPurchase("car")) {
									Purchase localItem = inv.getPurchase("car");
									SkuDetails skuDetails = inv.getSkuDetails("car");
									
									if(localItem != null) {
										ConsumeTask task = new ConsumeTask(EMISTrackerActivity.this, db, skuDetails, localItem, iabHelper, null);
										task.setSilent(true);
										task.execute();
									}
								} 
								
							} else {
								Log.w("Billing", "Couldn't query inventory when consuming item: " + result);
							}
							
						}
					});
				} else {
					Log.w("Billing", "Problem setting up In-app Billing: " + result);
				}
				
			}
		});
		
		db = new DatabaseHelper(this);
		// The stored break is reset only on a fresh start. On recreation, such as a rotation, the
		// persisted break type survives.
		if (savedInstanceState == null)
			db.setParamVal(Params.PARAM_BREAK, String.valueOf(BREAK_NONE));
		dlgTrackType = null;				
		
		// Uses a count query on the customer table as a schema check. If the query throws, the V3
		// tables are created and the track table upgraded, and failures during that upgrade are
		// ignored.
		SQLiteDatabase sqlDb = db.getWritableDatabase();
		Cursor c = null;
		boolean bTableValid = false;
		try {
			c = sqlDb.rawQuery("select count(*) from customer", null);
			if (c != null) {
				bTableValid = true;
			}
		} catch (Exception e) {
			// customer table is missing, upgrade the schema
			try {
				db.createV3Tables(sqlDb);
				db.upgradeTrackV3(sqlDb);
			} catch (Exception ee) {
			}
		} finally {
			// The cursor is closed only when the query returned one. bTableValid stays false on
			// the exception path, where c is null.
			if (bTableValid) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		}
		sqlDb.close();
		
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		
		// Restores the chosen type and customer after recreation. Otherwise it defaults to a
		// company track with no customer (-1).
		if (savedInstanceState!=null){
			trackType=savedInstanceState.getInt("sk.caldatec.tracker.TrackType");
			trackCustomer=savedInstanceState.getLong("sk.caldatec.tracker.TrackCustomer");
		} else {
			trackType=DatabaseHelper.TRACK_TYPE_COMPANY;
			trackCustomer=-1;
		}
			
		takePhoto=true;

		// Every button shares this activity as its click and long click listener. onClick
		// dispatches on the view id, and a long click shows the content description that
		// setupCtrls keeps current.
		btnTrack = (ImageButton)findViewById(R.id.btnTrack);		
		btnTrack.setOnClickListener(this);
		btnTrack.setOnLongClickListener(this);
		
		btnFuel = (ImageButton)findViewById(R.id.btnFuel);
		btnFuel.setOnClickListener(this);
		btnFuel.setOnLongClickListener(this);
		
		btnLoad = (ImageButton)findViewById(R.id.btnLoad);
		btnLoad.setOnClickListener(this);
		btnLoad.setOnLongClickListener(this);
		
		btnUnload = (ImageButton)findViewById(R.id.btnUnload);
		btnUnload.setOnClickListener(this);
		btnUnload.setOnLongClickListener(this);
		
		btnBreak = (ImageButton)findViewById(R.id.btnBreak);
		btnBreak.setOnClickListener(this);
		btnBreak.setOnLongClickListener(this);
		
		btnPhoto = (ImageButton)findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(this);
		btnPhoto.setOnLongClickListener(this);
		
		display=new GPSLocationDisplay(this);
		
		// Remains null until onServiceConnected runs after the bind made in onResume.
		service=null;		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("sk.caldatec.tracker.TrackType", trackType);
		outState.putLong("sk.caldatec.tracker.TrackCustomer", trackCustomer);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		// Pairs with the bind in onResume. onServiceDisconnected is not triggered by unbinding, so
		// service and locLsnr keep their last values until the next connection.
		unbindService(serviceConn);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// BIND_AUTO_CREATE creates the service if it is not running. The extra marks the start as
		// coming from this activity.
		Intent service=new Intent(this, GPSRecordingService.class);
		service.putExtra("sk.caldatec.tracker.StartedByActivity", true);
		bindService(service, serviceConn, BIND_AUTO_CREATE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		//keep screen alive
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The display starts from the no-location state, with controls set as for a GPS status of
		// false, until the service updates it.
		display.showUnavailableLoc();
		display.showCtrlsByGpsStatus(false);
	}
	
	/**
	 * Checks, in order, login, driver and car, GPS, and portal info, showing at most one dialog
	 * per call. Stored credentials are verified silently in the background. In the blocking
	 * dialogs, OK opens the relevant settings screen and cancelling finishes the activity.
	 */
	private void checkSettings() {
		
		String email = db.getCurrLoginEmail();
		String pwdHash = db.getCurrLoginPwdHash();
		
		if(email != null && pwdHash != null) {
			TestAuthTask testAuthTask = new TestAuthTask(this, email, pwdHash, null);
			testAuthTask.setSilent(true);
			testAuthTask.setAdView(adView);
			testAuthTask.execute();
		}
		
		driverId=Params.getDriverId(db);
		carId=Params.getCarId(db);
		
		// A negative id from Params means the driver or car is not configured yet.
		if (driverId<0 || carId<0) {
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.preferences_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.main_no_driver);
			builder.setPositiveButton(R.string.btnOk, null);
			final AlertDialog dlg=builder.create();
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					Button btnOk=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					// The OK handler is attached in onShow, replacing the default one. It opens
					// preferences and then dismisses the dialog itself.
					btnOk.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent prefs=new Intent(EMISTrackerActivity.this, PreferencesActivity.class);
							startActivity(prefs);
							dlg.dismiss();	
						}
					});
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling, for example with Back, closes the main screen because tracking
					// cannot start without a driver and car.
					finish();
				}
			});
			dlg.show();
		}
		else
		{
			LocationManager locManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			final boolean gpsEnabled=locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if (!gpsEnabled) {
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle(R.string.preferences_title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.main_no_gps);
				builder.setPositiveButton(R.string.btnOk, null);
				final AlertDialog dlg=builder.create();
				dlg.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface dialog) {
						Button btnOk=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
						btnOk.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
								startActivity( intent );
								dlg.dismiss();	
							}
						});
					}
				});
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				dlg.show();
			} else {
				boolean dontShowPortalInfo=Params.getDontShowPortalInfo(db);
				
				// Shown only when this instance has not shown it yet and the user has not ticked
				// the stored "don't show" option.
				if(showPortalInfo && !dontShowPortalInfo) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.main_portal_title);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					
					View layout=inflater.inflate(R.layout.dlg_portal_info, (ViewGroup)findViewById(R.id.layout_portal_info));
					TextView ctrlLink = (TextView) layout.findViewById(R.id.ctrlLink);
					ctrlLink.setMovementMethod(LinkMovementMethod.getInstance());
					ctrlLink.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
							@Override
							public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		                    menu.add(0, v.getId(), 0, R.string.menuContextCopyUrl);
		                    menu.getItem(0).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener(){
		                    	@SuppressLint({ "ServiceCast", "NewApi" }) 
			            		@Override
								public boolean onMenuItemClick(MenuItem item) {
									// API 11 and later use android.content.ClipboardManager with
									// ClipData. Older releases fall back to the deprecated
									// android.text.ClipboardManager.setText.
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
										android.content.ClipboardManager mgr = (android.content.ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
										android.content.ClipData data = android.content.ClipData.newPlainText("Tracker Portal URL", Params.PORTAL_URL);
										mgr.setPrimaryClip(data);
									} else {
										android.text.ClipboardManager mgr = (android.text.ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
										mgr.setText(Params.PORTAL_URL);
									}
									return true;
								}
						    });
							}
					    });
					
					final CheckBox ctrlDontShowPortalInfo = (CheckBox) layout.findViewById(R.id.ctrlDontShowPortalInfo);
					
					builder.setView(layout);
					builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores the checkbox state as "true" or "false", which
							// Params.getDontShowPortalInfo reads back on later calls.
							db.setParamVal(Params.PARAM_DONT_SHOW_PORTAL_INFO, String.valueOf(ctrlDontShowPortalInfo.isChecked()));
						}
					});
					
					AlertDialog dlg = builder.create();
					dlg.show();
					showPortalInfo = false;
				}
			}
			
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		takePhoto=Params.getTakePhoto(db);
		
		String dirtyTrackFinish=db.getParamVal(Params.PARAM_ERR_DIRTY_TRACK_FINISH);
		if (dirtyTrackFinish==null)
			dirtyTrackFinish="";
		
		Integer msgId=null;
		
		if (dirtyTrackFinish.equals(DatabaseHelper.SVC_STOP_SHUTDOWN) || dirtyTrackFinish.equals(DatabaseHelper.SVC_STOP_WAKE_UP))
			msgId=R.string.track_shutdown_err_msg;
		else if (dirtyTrackFinish.equals(DatabaseHelper.SVC_STOP_CRASH) || dirtyTrackFinish.equals(DatabaseHelper.SVC_STOP_SERVICE_DESTROYED))
			msgId=R.string.track_crash_err_msg;
		
		final String dirtyTrackFinishInfo=dirtyTrackFinish;
		if (msgId!=null) {
			// The reason is cleared before the dialog appears, so the question is asked only once
			// per abnormal stop.
			db.setParamVal(Params.PARAM_ERR_DIRTY_TRACK_FINISH, "");
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(msgId);
			builder.setPositiveButton(R.string.btnYes, null);
			builder.setNegativeButton(R.string.btnNo, null);
			final AlertDialog dlg=builder.create();
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					// Yes continues the interrupted track: settings are checked and the service is
					// started again so recording goes on.
					Button btnYes=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					btnYes.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							checkSettings();
							dlg.dismiss();
							Intent service=new Intent(EMISTrackerActivity.this, GPSRecordingService.class);
							service.putExtra("sk.caldatec.tracker.StartedByActivity", true);
							startService(service);
						}
					});
					// No closes the interrupted track with the stored reason and removes the
					// service from the foreground. This requires the service to be connected by
					// the time the button is tapped.
					Button btnNo=dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
					btnNo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							locLsnr.finishTrack(null, dirtyTrackFinishInfo);
							service.stopForeground(true);
							checkSettings();
						}
					});
				}
			});
			// Cancelling skips both choices and only runs checkSettings, so the track is neither
			// resumed nor finished here.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					checkSettings();
				}
			});
			dlg.show();
		}
		else
		{
			checkSettings();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		final Intent cameraIntent = new Intent(this, CameraActivity.class);
		
		enableScreenRotation(false);
		
		db.close();
	
		switch(v.getId()) {
			case R.id.btnTrack:
				// Driver and car are checked only when starting a track. Finishing a running track
				// is always allowed.
				if(currentTrackId<0 && (driverId<0 || carId<0)) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.preferences_title);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(R.string.main_no_driver);
					builder.setNegativeButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent prefs=new Intent(EMISTrackerActivity.this, PreferencesActivity.class);
								startActivity(prefs);
				           }
					});
		        				        
					builder.show();
					break;
				}
				
				// Starting a track resets the type and customer, then offers company (preselected
				// at index 0) or private. Choosing company opens a customer list, and the track
				// starts only once a customer is picked. Choosing private starts immediately.
				if(currentTrackId<0) {
					trackType=DatabaseHelper.TRACK_TYPE_COMPANY;
					trackCustomer=-1;
					
					AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setTitle(R.string.titleTrackType);
					builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
					});
					String[] choices=new String[]{ getString(R.string.choiceCompanyTrack), getString(R.string.choicePrivateTrack) };
					
					builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {	
							
							dialog.dismiss();
							// Clearing the reference tells the pending timer task that a choice
							// was made, so it does nothing.
							dlgTrackType = null;
								
							switch (which) {
								case 0:
									trackType=DatabaseHelper.TRACK_TYPE_COMPANY;
									AlertDialog.Builder builder=new AlertDialog.Builder(EMISTrackerActivity.this);
									builder.setTitle(R.string.titleCustomer);
									final Cursor items=db.getCustomersForDlg(EMISTrackerActivity.this);
									builder.setCursor(items, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Moves the cursor to the tapped row and reads its _ID
											// as the customer id. For example, tapping the third
											// row gives which = 2.
											items.moveToPosition(which);
											trackCustomer=items.getLong(items.getColumnIndex(BaseColumns._ID));
											if(takePhoto) {
												startActivityForResult(cameraIntent, ACTION_TRACK);
											} else {
												onActivityResult(ACTION_TRACK, RESULT_OK, new Intent());
											}
										}
									}, DatabaseHelper.CUSTOMER_COL_COMPANY);
									AlertDialog dlg = builder.create();
									dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// The customer cursor is closed whenever the dialog is
											// dismissed, whether or not a customer was picked.
											items.close();
										}
									});
									dlg.show();
									
									break;
									
								case 1:
									trackType=DatabaseHelper.TRACK_TYPE_PRIVATE;
									if(takePhoto) { 
										startActivityForResult(cameraIntent, ACTION_TRACK);
									} else {
										onActivityResult(ACTION_TRACK, RESULT_OK, new Intent());
									}
									
									break;
								default:
									
									break;
									
							}
													
						}
						
						
					});
					
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling also clears the reference, so the timer does not start a
							// track after the user backed out.
							dlgTrackType = null;
						}
					});
					
					dlgTrackType = builder.create();
					dlgTrackType.show();		
					
					// Timer threads cannot touch views. The task therefore checks the dialog via
					// runOnUiThread and starts the track through the handler.
					final TrackStartHandler handler = new TrackStartHandler(cameraIntent);
					// starts a company track when no type is chosen within 3 seconds; the check runs on the UI
					// thread, where a choice is made
					class TrackStartTask extends TimerTask {

						@Override
						public void run() { 
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// This acts only if the chooser is still open at that moment.
									// It then forces a company track with no customer. For
									// example, if private is chosen after 1 s, the task finds
									// dlgTrackType null at 3 s and exits.
									if (dlgTrackType != null && dlgTrackType.isShowing()) {
										try {
											dlgTrackType.dismiss();
										} catch (Exception e) {
											
										}
										
										trackType=DatabaseHelper.TRACK_TYPE_COMPANY;
										trackCustomer=-1;
										
										Message msg = handler.obtainMessage();
										msg.what = TrackStartHandler.MSG_START_TRACK;
										handler.sendMessage(msg);
									}
								}
							});
						}
					}

					Timer trackTimer = new Timer();
					// A new one-shot Timer is scheduled 3000 ms after each press of start.
					trackTimer.schedule(new TrackStartTask(), 3000);
					
				} else {
					// Finishing a running track needs no dialogs and goes straight to the photo or
					// the direct result.
					if(takePhoto) { 
						startActivityForResult(cameraIntent, ACTION_TRACK);
					} else {
						onActivityResult(ACTION_TRACK, RESULT_OK, new Intent());
					}
				}
				break;
			
			case R.id.btnFuel:
				
				// The ad is hidden while the amount dialog is open. It is shown again on cancel or
				// after a successful fuelling result.
				GlobalUtils.showAdView(db, adView, View.GONE);
				
				LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout=inflater.inflate(R.layout.dlg_input_value, (ViewGroup)findViewById(R.id.dlg_fuel_layout));
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				
				builder.setView(layout);
				final EditText ctrlAmount=(EditText)layout.findViewById(R.id.ctrlValue);				
				ctrlAmount.setHint(R.string.hintFuel);
				ctrlAmount.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|
						InputType.TYPE_CLASS_NUMBER);
				
				builder.setTitle(R.string.titleFuel);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
					
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unparsable text becomes -1, and any negative value is rejected with an
						// error box. Zero is accepted. For example, "12.5" gives 12.5, while "abc"
						// gives -1 and an error.
						double amount;
						try {
							amount=Double.parseDouble(ctrlAmount.getText().toString());
						} catch (Exception e) {
							amount=-1;
							e.printStackTrace();
						}
						if (amount<0)
						{
							GlobalUtils.messageBox(EMISTrackerActivity.this, R.string.titleFuel, R.string.errWrongNumber, android.R.drawable.ic_dialog_alert);
						}
						else
						{
							fuelAmount=amount;
							if(takePhoto) {
								startActivityForResult(cameraIntent, ACTION_FUELLING);
							} else {
								onActivityResult(ACTION_FUELLING, RESULT_OK, new Intent());
							}
						}
					} 
				});
				builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
				});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						GlobalUtils.showAdView(db, adView, View.VISIBLE);
					}
				});
				
				AlertDialog dlg=builder.create();
				dlg.show();
				
				break;
				
			case R.id.btnLoad:
			
				// The amount is asked for only when ending a load (load is true) and the load
				// amount option is on. Starting a load goes straight to the photo or the direct
				// result.
				boolean showDlg = Params.getLoadAmount(db);
				
				if(load && showDlg) {
					
					GlobalUtils.showAdView(db, adView, View.GONE);
					
					inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					layout=inflater.inflate(R.layout.dlg_input_value, (ViewGroup)findViewById(R.id.dlg_fuel_layout));
					builder=new AlertDialog.Builder(this);
					
					builder.setView(layout);
					final EditText ctrlLoadAmount=(EditText)layout.findViewById(R.id.ctrlValue);
					
					ctrlLoadAmount.setHint(R.string.hintLoad);
					ctrlLoadAmount.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|
							InputType.TYPE_CLASS_NUMBER);
					
					builder.setTitle(R.string.titleLoad);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							double loadAmount;
							try {
								loadAmount=Double.parseDouble(ctrlLoadAmount.getText().toString());
							} catch (Exception e) {
								loadAmount=-1;
								e.printStackTrace();
							}
							if (loadAmount<0)
							{
								GlobalUtils.messageBox(EMISTrackerActivity.this, R.string.titleLoad, R.string.errWrongNumber, android.R.drawable.ic_dialog_alert);
							}
							else
							{
								weightAmount=loadAmount;
								if(takePhoto) {
									startActivityForResult(cameraIntent, ACTION_LOAD);
								} else {
									onActivityResult(ACTION_LOAD, RESULT_OK, new Intent());
								}
							}
						}
					});
					builder.setNegativeButton(R.string.btnCancel, null);
						
					dlg=builder.create();
					dlg.show();
				} else {
					if(takePhoto) {
						startActivityForResult(cameraIntent, ACTION_LOAD);
					} else {
						onActivityResult(ACTION_LOAD, RESULT_OK, new Intent());
					}
				}					
				
				break;	
				
			case R.id.btnUnload:
				
				// Same rule as loading: the amount is asked for only when ending an unload with
				// the unload amount option enabled.
				showDlg = Params.getUnloadAmount(db);
				
				if(unLoad && showDlg) {
					
					GlobalUtils.showAdView(db, adView, View.GONE);
					
					inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					layout=inflater.inflate(R.layout.dlg_input_value, (ViewGroup)findViewById(R.id.dlg_fuel_layout));
					builder=new AlertDialog.Builder(this);
									
					builder.setView(layout);
					final EditText ctrlUnloadAmount=(EditText)layout.findViewById(R.id.ctrlValue);
					
					ctrlUnloadAmount.setHint(R.string.hintUnload);
					ctrlUnloadAmount.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|
							InputType.TYPE_CLASS_NUMBER);						
					
					builder.setTitle(R.string.titleUnload);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							double unloadAmount;
							try {
								unloadAmount=Double.parseDouble(ctrlUnloadAmount.getText().toString());
							} catch (Exception e) {
								unloadAmount=-1;
								e.printStackTrace();
							}
							if (unloadAmount<0)
							{
								GlobalUtils.messageBox(EMISTrackerActivity.this, R.string.titleUnload, R.string.errWrongNumber, android.R.drawable.ic_dialog_alert);
							}
							else
							{
								weightAmount=unloadAmount;								
								if(takePhoto) {
									startActivityForResult(cameraIntent, ACTION_UNLOAD);
								} else {
									onActivityResult(ACTION_UNLOAD, RESULT_OK, new Intent());
								}
							}
						}
					});
					builder.setNegativeButton(R.string.btnCancel, null);
					
					dlg=builder.create();
					dlg.show();
				
				} else {
					if(takePhoto) {
						startActivityForResult(cameraIntent, ACTION_UNLOAD);
					} else {
						onActivityResult(ACTION_UNLOAD, RESULT_OK, new Intent());
					}
				}
				break;	
				
			case R.id.btnBreak:
				// Starting a break defaults the selection to BREAK_PAUSE, which the radio group
				// may change. OK commits the type and the break recording flag before the photo
				// step, and Cancel leaves breakType at BREAK_NONE.
				if (breakType==BREAK_NONE) {		
					breakTypeSelection = BREAK_PAUSE;
					inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					layout = inflater.inflate(R.layout.dlg_break, (ViewGroup)findViewById(R.id.dlg_break_layout));
					builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.titleBreakType);
					
					builder.setView(layout);
					final RadioGroup breakGrp = (RadioGroup) layout.findViewById(R.id.ctrlBreakGroup);
					final CheckBox ctrlBreakRecording = (CheckBox) layout.findViewById(R.id.ctrlBreakRecording);

					builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							breakType = breakTypeSelection;
							// locLsnr must be connected here. The recording flag is set before
							// provideBreak runs in onActivityResult.
							locLsnr.setBreakRecording(ctrlBreakRecording.isChecked());
							dialog.dismiss();
							if(takePhoto) {
								startActivityForResult(cameraIntent, ACTION_BREAK);
							} else {
								onActivityResult(ACTION_BREAK, RESULT_OK, new Intent());
							}
						}
						
					});
					
					builder.setNegativeButton(R.string.btnCancel, null);
					
					breakGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							switch(checkedId) {
							case R.id.ctrlBreak:
								breakTypeSelection = BREAK_PAUSE;
								break;
							case R.id.ctrlLunch:
								breakTypeSelection = BREAK_LUNCH;
								break;
							case R.id.ctrlFailure:
								breakTypeSelection = BREAK_FAILURE;
								break;
							}							
						} 
					});
					
					AlertDialog dg = builder.create();
					dg.show();
				}
				else {					
					// Ending a break remembers its type and resets breakType first, so
					// onActivityResult takes the ending branch and reports the old type.
					lastBreakType=breakType;
					breakType=BREAK_NONE;
					if(takePhoto) {
						startActivityForResult(cameraIntent, ACTION_BREAK);
					} else {
						onActivityResult(ACTION_BREAK, RESULT_OK, new Intent());
					}
				}
				break;	
			
			case R.id.btnPhoto:
				// A manual photo always uses the camera, regardless of takePhoto.
				startActivityForResult(cameraIntent, ACTION_PHOTO);
		}
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returns true, consuming the long click, only when the view has a description to show.
		boolean result = false;
		CharSequence contentDesc = v.getContentDescription();
		if(contentDesc != null) {
			Toast.makeText(this, contentDesc, Toast.LENGTH_SHORT).show();
			result = true;
		}
		return result;
	}
	
	/**
	 * Exports a finished track. Without stored credentials, it explains that login is needed and
	 * then shows a login form. On OK, the form hashes the password with getSHAHashString and runs
	 * TestAuthTask carrying the track id. With credentials, ExportTask runs directly.
	 */
	protected void provideFastExport(final long trackId) {
		final String email = db.getCurrLoginEmail();
		String pwd = db.getCurrLoginPwdHash();
		
		if(email == null || pwd == null) {
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.titleLogin);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.tracklist_no_login);
			builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					final View layout=inflater.inflate(R.layout.dlg_login, (ViewGroup)findViewById(R.id.dlg_login_layout));
					AlertDialog.Builder builder=new AlertDialog.Builder(EMISTrackerActivity.this);
					
					builder.setTitle(R.string.titleLogin);
					builder.setView(layout);
					
					final EditText ctrlEmail=(EditText)layout.findViewById(R.id.ctrlEmail);
					final EditText ctrlPwd=(EditText)layout.findViewById(R.id.ctrlPwd);
					
					// The field is prefilled with the stored email, which may be null when no
					// login has been saved.
					ctrlEmail.setText(email);
					
					builder.setPositiveButton(R.string.btnOk, null);
					builder.setNegativeButton(R.string.btnCancel, null);
					final AlertDialog dlg=builder.create();
					dlg.setOnShowListener(new DialogInterface.OnShowListener() {
						
						@Override
						public void onShow(DialogInterface dialog) {
							Button btnOk=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
							btnOk.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dlg.dismiss();
									TestAuthTask task=new TestAuthTask(EMISTrackerActivity.this, 
											ctrlEmail.getText().toString(), 
											GlobalUtils.getSHAHashString(ctrlPwd.getText().toString()));
									task.setExportTrackId(trackId);
									task.setAdView(adView);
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
			ExportTask exportTask = new ExportTask(this);
			exportTask.execute(trackId);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new helper replaces the one closed in onClick before any database work here.
		db=new DatabaseHelper(this);
		if (resultCode!=RESULT_OK) {
			enableScreenRotation(true);
		} else {
			String picPath = data.getStringExtra(Params.PARAM_PHOTO_PATH);
			
			switch (requestCode) {
					
				case ACTION_TRACK:
					final Intent service=new Intent(this, GPSRecordingService.class);
					service.putExtra("sk.caldatec.tracker.StartedByActivity", true);
					// startService keeps the service alive beyond the binding. The new bind
					// completes asynchronously, so startTrack uses the locLsnr from the connection
					// made in onResume.
					if (currentTrackId<0) {						
										
						startService(service);
						bindService(service, serviceConn, BIND_AUTO_CREATE);
						locLsnr.startTrack(picPath, trackType, trackCustomer);								
											
					}
					else
					{	
						// Type and customer go back to defaults for the next track. The track id
						// is kept before finishTrack runs so the export offer refers to the track
						// just finished.
						trackType=DatabaseHelper.TRACK_TYPE_COMPANY;
						trackCustomer=-1;
						final long lastTrackId=currentTrackId;
						locLsnr.finishTrack(picPath);
						// After finishing, the service leaves the foreground and is stopped, then
						// bound again so the screen keeps a connection for the next track.
						this.service.stopForeground(true);
						stopService(service);
						bindService(service, serviceConn, BIND_AUTO_CREATE);
						
						AlertDialog.Builder builder=new AlertDialog.Builder(this);
						builder.setTitle(R.string.titleFastExport);
						builder.setMessage(R.string.main_fast_export_question);
						builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								provideFastExport(lastTrackId);
								
							}
						});
						builder.setNegativeButton(R.string.btnNo, null);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						AlertDialog dlg=builder.create();
						dlg.show();
					}
					
					break;
				
				case ACTION_FUELLING:
					locLsnr.provideFuelling(fuelAmount, picPath);
					GlobalUtils.showAdView(db, adView, View.VISIBLE);
					break;
			
				case ACTION_LOAD:
		
					// The current flag is passed, so true means ending a load. If the listener
					// rejects the action, the flag is left unchanged and the method returns early.
					if (!locLsnr.provideLoad(load, weightAmount, picPath)) {
						enableScreenRotation(true);
						return;
					}
					load=!load;
					// Persisted as "true" or "false", matching the comparison with
					// String.valueOf(true) in readParams.
					db.setParamVal(Params.PARAM_LOAD, String.valueOf(load));
					setupCtrls();
					GlobalUtils.showAdView(db, adView, View.VISIBLE);
					break;
			
				case ACTION_UNLOAD:
					if (!locLsnr.provideUnload(unLoad, weightAmount, picPath)) {
						enableScreenRotation(true);
						return;
					}
					unLoad=!unLoad;
					db.setParamVal(Params.PARAM_UNLOAD, String.valueOf(unLoad));
					setupCtrls();
					GlobalUtils.showAdView(db, adView, View.VISIBLE);
					break;
					
				case ACTION_BREAK:
					// Starting a break passes the new type in both positions. Ending passes
					// BREAK_NONE together with lastBreakType, then turns break recording off.
					// Either way breakType is persisted, for example "-1" after an end.
					if (breakType!=BREAK_NONE) {
						if (!locLsnr.provideBreak(breakType, breakType, picPath)) {
							return;
						}
						db.setParamVal(Params.PARAM_BREAK, String.valueOf(breakType));
					}
					else
					{
						if (!locLsnr.provideBreak(BREAK_NONE, lastBreakType, picPath)) {
							enableScreenRotation(true);
							return;
						}
						locLsnr.setBreakRecording(false);
						db.setParamVal(Params.PARAM_BREAK, String.valueOf(breakType));
					}
					setupCtrls();
					break;
					
				case ACTION_PHOTO:
					// Manual photos are stored only while a track is running. They are saved as a
					// position with the current location and distance, tagged
					// ACTIVITY_MANUAL_PHOTO.
					if (currentTrackId<0) {
						enableScreenRotation(true);
						return;
					}
					Position pos=new Position(currentTrackId, locLsnr.getLoc(), 
							DatabaseHelper.ACTIVITY_MANUAL_PHOTO, null, 
							picPath, locLsnr.getDist());
					db.insertPosition(pos);
					break;

				default:
					break;
					
			}		
			enableScreenRotation(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater=getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=false;
		switch(item.getItemId()) {
		
			case R.id.menuTrackList:
				if (currentTrackId>-1)
				{
					GlobalUtils.messageBox(this, R.string.preferences_title, R.string.main_track_in_progress_tracklist, android.R.drawable.ic_dialog_alert);
					break;
				}
				Intent trackListIntent=new Intent(this, TrackListActivity.class);
				startActivity(trackListIntent);
				result=true;
				break;
				
			case R.id.menuCustomerList:
				if (currentTrackId>-1)
				{
					GlobalUtils.messageBox(this, R.string.preferences_title, R.string.main_track_in_progress_customerlist, android.R.drawable.ic_dialog_alert);
					break;
				}
				Intent customerListIntent=new Intent(this, CustomerListActivity.class);
				startActivity(customerListIntent);
				result=true;
				break;
				
			case R.id.menuPreferences:
				if (currentTrackId>-1) {
					GlobalUtils.messageBox(this, R.string.preferences_title, R.string.main_track_in_progress_settings, android.R.drawable.ic_dialog_alert);
					break;
				}
				Intent prefs=new Intent(this, PreferencesActivity.class);
				startActivity(prefs);
				result=true;
				break;
			
			case R.id.menuPortalInfo:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.main_portal_title);
				LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				
				View layout=inflater.inflate(R.layout.dlg_portal_info, (ViewGroup)findViewById(R.id.layout_portal_info));
				TextView ctrlLink = (TextView) layout.findViewById(R.id.ctrlLink);
				ctrlLink.setMovementMethod(LinkMovementMethod.getInstance());
				ctrlLink.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	                    menu.add(0, v.getId(), 0, R.string.menuContextCopyUrl);
	                    menu.getItem(0).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener(){
	                    	@SuppressLint({ "ServiceCast", "NewApi" }) 
		            		@Override
							public boolean onMenuItemClick(MenuItem item) {
								if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
									android.content.ClipboardManager mgr = (android.content.ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
									android.content.ClipData data = android.content.ClipData.newPlainText("Tracker Portal URL", Params.PORTAL_URL);
									mgr.setPrimaryClip(data);
								} else {
									android.text.ClipboardManager mgr = (android.text.ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
									mgr.setText(Params.PORTAL_URL);
								}
								return true;
							}
					    });
						}
				    });
				
				final CheckBox ctrlDontShowPortalInfo = (CheckBox) layout.findViewById(R.id.ctrlDontShowPortalInfo);
				// The menu shows the same portal dialog as checkSettings, but without the "don't
				// show" checkbox, so the stored option cannot be changed from here.
				ctrlDontShowPortalInfo.setVisibility(View.GONE);
				
				builder.setView(layout);
				builder.setPositiveButton(R.string.btnOk, null);
				
				AlertDialog dlg = builder.create();
				dlg.show();
				result = true;
				break;
						
		}
		return result;
	}	
	
	
	@Override
	protected void onDestroy() {
		// Closes the database and disposes of the billing helper. Nulling the helper prevents a
		// second disposal.
		db.close();
		
		if(iabHelper != null) {
			iabHelper.dispose();
		}
		
		iabHelper = null;
		super.onDestroy();
	}

	public void setCurrentTrackId(long trackId) {
		// Refreshes the buttons immediately, so a change of track id from outside the click flow
		// shows up at once.
		this.currentTrackId=trackId;
		setupCtrls();
	}
	
	protected void readParams(){
		try {
			// A missing or non-numeric id becomes -1, meaning no track is running.
			currentTrackId=Long.parseLong(db.getParamVal(Params.PARAM_CURRENT_TRACK_ID));
		} catch (Exception e) {
			currentTrackId=-1;
		}
		String val=db.getParamVal(Params.PARAM_LOAD);
		// Only the exact string "true" counts as an active load or unload. null or any other text
		// counts as false.
		load=(val!=null && val.equals(String.valueOf(true)));
		val=db.getParamVal(Params.PARAM_UNLOAD);
		unLoad=(val!=null && val.equals(String.valueOf(true)));
		val=db.getParamVal(Params.PARAM_BREAK);
		try {
			// A null or invalid value makes Byte.parseByte throw, which falls back to BREAK_NONE.
			breakType=Byte.parseByte(val);
		} catch (Exception e) {
			breakType=BREAK_NONE;
		}
		setupCtrls();
	}
	
	protected void setupCtrls() {
		
		// The track button shows start or stop according to currentTrackId, and its description
		// changes with it for the long click toast.
		btnTrack.setBackgroundResource(currentTrackId<0 ? R.drawable.btn_start_background : R.drawable.btn_stop_background);
		btnTrack.setContentDescription(getResources().getText(currentTrackId < 0 ? R.string.btnStartTrack : R.string.btnFinishTrack));
		
		// Starting or finishing a track is blocked during a load, an unload or a break. For
		// example, with load true, the track, fuel and unload buttons are disabled while load
		// shows its stop icon.
		btnTrack.setEnabled(!load && !unLoad && breakType==BREAK_NONE);
		btnFuel.setEnabled(currentTrackId>-1 && !load && !unLoad);
		
		btnLoad.setImageResource(load ? R.drawable.ic_load_stop : R.drawable.ic_load_start);
		btnLoad.setContentDescription(getResources().getText(load ? R.string.btnFinishLoad : R.string.btnStartLoad));
		// Load and unload exclude each other and are blocked during a break. Fuel is blocked
		// during load or unload but allowed during a break.
		btnLoad.setEnabled(currentTrackId>-1 && !unLoad && breakType==BREAK_NONE);
		btnUnload.setImageResource(unLoad ? R.drawable.ic_unload_stop : R.drawable.ic_unload_start);
		btnUnload.setContentDescription(getResources().getText(unLoad ? R.string.btnFinishUnload : R.string.btnStartUnload));
		btnUnload.setEnabled(currentTrackId>-1 && !load && breakType==BREAK_NONE);
		// Break and photo need only a running track. The break icon and description switch to
		// "finish" while any break type is active.
		btnBreak.setEnabled(currentTrackId>-1);
		btnBreak.setContentDescription(getResources().getText(breakType!=BREAK_NONE ? R.string.btnFinishBreak : R.string.btnStartBreak));
		btnBreak.setImageResource(breakType!=BREAK_NONE ? R.drawable.ic_pause_stop : R.drawable.ic_pause_start);
		btnPhoto.setEnabled(currentTrackId > -1);
	}
	
	// screen orientation is left unchanged
	protected void enableScreenRotation(boolean enable){
	}
}
