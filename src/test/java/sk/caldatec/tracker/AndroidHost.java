/*
 * Static helper for the tests and the start command. install must run first, since it sets the
 * compatibility override, the permissions and the GPS provider, and creates the
 * GPSRecordingService held in controller. bindService then returns that service's binder, idle
 * delivers queued startService intents to it, destroyService swaps in a fresh instance, and fix
 * feeds locations through the LocationManager shadow while stepping Robolectric's clock between
 * fixes.
 */
package sk.caldatec.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import sk.caldatec.sysutils.GPSRecordingService;
import sk.caldatec.utils.Params;

/**
 * Does the part of the Android host that Robolectric leaves to the test: grants the manifest's permissions
 * as an install does, lets bindService and startService reach the real GPSRecordingService, and delivers
 * GPS fixes through the location manager's shadow.
 */
public final class AndroidHost {
	/**
	 * The single current service instance, replaced by destroyService and read by service().
	 */
	private static ServiceController<GPSRecordingService> controller;

	private AndroidHost() {
	}

	/** Change BLOCK_GPS_STATUS_USAGE, which a phone leaves off for an app that targets SDK 30 or lower. */
	private static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

	/** Grants the permissions, switches GPS on and creates the recording service for bindService. */
	public static void install() throws Exception {
		// The change id goes into the second, disabled set, with nothing force-enabled, so the
		// service's addGpsStatusListener call is allowed.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
			Collections.singleton(BLOCK_GPS_STATUS_USAGE)));
		Application app = RuntimeEnvironment.getApplication();
		// requestedPermissions lists every permission the manifest asks for, all of which are
		// granted, as an install would.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// a phone does not call onServiceDisconnected on unbindService
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
			.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The list is static, so clearing it drops start intents that an earlier test left behind.
		HostContextImpl.started.clear();
		createService();
	}

	private static void createService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, GPSRecordingService.class);
		// create runs onCreate now, so the location listeners are registered before any activity
		// binds.
		controller = Robolectric.buildService(GPSRecordingService.class, intent).create();
		// Every bind to this component receives this binder, so activities bind to the same
		// instance that controller holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSRecordingService.class),
			controller.get().onBind(intent));
	}

	public static GPSRecordingService service() {
		return controller.get();
	}

	/** The system ends the service (e.g. for memory); the next bind creates a new one. */
	public static void destroyService() {
		// destroy runs onDestroy, which records SVC_STOP_SERVICE_DESTROYED when a track is
		// current; createService then registers the new instance's binder for later binds.
		controller.destroy();
		createService();
	}

	/** Runs the main looper and hands each startService intent (not those of bindService) to the service. */
	public static void idle() {
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		// The looper runs first so that queued code can call startService before the list is read,
		// and again afterwards for work the start commands post.
		shadowOf(Looper.getMainLooper()).idle();
		while (!HostContextImpl.started.isEmpty()) {
			Intent started = HostContextImpl.started.remove(0);
			// Intents for any other component are dropped.
			if (started.getComponent() != null && GPSRecordingService.class.getName().equals(started.getComponent().getClassName()))
				controller.withIntent(started).startCommand(0, 1);
		}
		// The shadow's own record of started services is cleared, since those intents were handled
		// through the list.
		shadowApp.clearStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs idle() until done (at most 15 s), while the app's tasks work in the background. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 300 rounds with a 50 ms sleep give the 15 s cap. done is checked before each round, and
		// a final idle runs even when the cap is reached, so the caller's assertion reports the
		// failure.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	/**
	 * Delivers a GPS fix to the location listeners, one default recording interval (5 s on Robolectric's
	 * clock) after the previous one, as a moving phone would; the location manager drops fixes less than
	 * 1 s apart and the recording needs fixes at least the interval apart.
	 */
	public static void fix(double lat, double lon, double alt, float speed) {
		// The interval is in seconds, so the clock moves by that many thousand milliseconds, e.g.
		// 5 becomes 5000 ms.
		SystemClock.sleep(Params.PARAM_POS_DEFAULT_REC_INTERVAL * 1000L);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAltitude(alt);
		loc.setSpeed(speed);
		loc.setAccuracy(5);
		// the app reads the JVM's wall clock (Robolectric's clock reaches only framework code), so the fix
		// carries the wall time moved on as far as Robolectric's clock has been stepped
		loc.setTime(System.currentTimeMillis() + SystemClock.uptimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		// idle lets the listeners' follow-up work on the main looper run before the caller checks
		// anything.
		idle();
	}
}
