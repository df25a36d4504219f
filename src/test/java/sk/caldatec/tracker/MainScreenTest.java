/*
 * Checks, under Robolectric, the main screen right after start-up: the track button is enabled and
 * labelled as the start of a track, while the fuel, load, unload, break and photo buttons stay
 * disabled.
 */
package sk.caldatec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
	}

	@Test
	public void mainScreenOpensWithOnlyTheTrackButtonEnabled() {
		EMISTrackerActivity activity = Robolectric.buildActivity(EMISTrackerActivity.class).setup().get();
		// Runs the posted work after setup, so whatever the activity queued while starting is done
		// before the buttons are read.
		AndroidHost.idle();

		ImageButton btnTrack = (ImageButton) activity.findViewById(R.id.btnTrack);
		assertTrue(btnTrack.isEnabled());
		assertEquals(activity.getString(R.string.btnStartTrack), btnTrack.getContentDescription().toString());
		for (int id : new int[] { R.id.btnFuel, R.id.btnLoad, R.id.btnUnload, R.id.btnBreak, R.id.btnPhoto })
			assertFalse(activity.findViewById(id).isEnabled());
	}
}
