/*
 * Starts the local WsService, prepares the host through AndroidHost.install, launches
 * EMISTrackerActivity and runs AndroidHost.idle, so that start intents and posted work are handled
 * before anything is read. It then walks the window's decor view, and the latest dialog if one is
 * still showing, through print and save.
 */
package sk.caldatec.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import wsservice.WsService;

/**
 * The start command (mvn -Pstart test): starts the app under Robolectric as a phone would, prints the texts
 * of the screen and of any dialog on it, and saves a screenshot of the screen in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		WsService.start();
		AndroidHost.install();
		EMISTrackerActivity activity = Robolectric.buildActivity(EMISTrackerActivity.class).setup().get();
		AndroidHost.idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== screen: " + activity.getTitle());
		print(screen);
		save(screen, "main-screen.png");
		Dialog dlg = ShadowDialog.getLatestDialog();
		if (dlg != null && dlg.isShowing()) {
			System.out.println("== dialog");
			print(dlg.getWindow().getDecorView());
			save(dlg.getWindow().getDecorView(), "dialog.png");
		}
	}

	private static void print(View v) {
		// A view that is not visible is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A TextView with text prints that text; any other view with a content description prints
		// it in brackets, with ", disabled" added for a disabled view. Children are visited in
		// order either way.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		else if (v.getContentDescription() != null)
			System.out.println("[" + v.getContentDescription() + (v.isEnabled() ? "" : ", disabled") + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	private static void save(View v, String name) throws Exception {
		// At least 1×1, because createBitmap rejects zero sizes and a view that was never laid out
		// measures 0×0.
		Bitmap bmp = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		// Written under the relative target directory; try-with-resources closes the stream even
		// if compress throws.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
