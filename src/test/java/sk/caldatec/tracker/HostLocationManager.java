/*
 * Replaces Robolectric's GpsStatus listener handling depending on the running app's
 * targetSdkVersion. At 30 or lower, listeners are added to and removed from the shadow's private
 * gpsStatusListeners set directly; above 30 the inherited behaviour is used unchanged.
 */
package sk.caldatec.tracker;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's location manager: a phone lets an app that targets SDK 30 or lower add and remove a GpsStatus
 * listener (change BLOCK_GPS_STATUS_USAGE is off for it), where Robolectric refuses it on every API above 30.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// targetSdkVersion is read again on every call, so the check follows the application
		// currently installed.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
			return super.addGpsStatusListener(listener);
		// The private set is reached by its field name through reflection and is locked on itself
		// while it changes; the add always reports success.
		Set<GpsStatus.Listener> listeners = ReflectionHelpers.getField(this, "gpsStatusListeners");
		synchronized (listeners) {
			listeners.add(listener);
		}
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
			super.removeGpsStatusListener(listener);
			return;
		}
		// Removal mirrors the add: same field, same lock, and no error for a listener that was
		// never added.
		Set<GpsStatus.Listener> listeners = ReflectionHelpers.getField(this, "gpsStatusListeners");
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
