/*
 * Records every intent passed to startService in the static list started, then lets Robolectric
 * handle it as before. bindService calls never pass through here, so the list holds only explicit
 * starts. Nothing here clears the list.
 */
package sk.caldatec.tracker;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Keeps the intents of startService apart from those of bindService (Robolectric lists both as started),
 * so that AndroidHost starts the service only where the app starts it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
	static final List<Intent> started = new ArrayList<Intent>();

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		started.add(service);
		return super.startService(service);
	}
}
