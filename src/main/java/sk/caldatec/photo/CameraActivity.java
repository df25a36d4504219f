/*
 * Shows a live camera preview inside a layout frame and takes one JPEG when the frame is touched.
 * The JPEG is written to a new file under EMISTracker/photo on external storage, and the activity
 * finishes with that file's absolute path as its result, or with RESULT_CANCELED on a write
 * failure or Back. The camera is opened in onResume and released in onPause. The surface callback
 * starts the preview once the surface exists, if the camera is open by then. The takingPicture
 * flag, reset on every resume, lets touches start at most one capture.
 */
package sk.caldatec.photo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import sk.caldatec.tracker.R;
import sk.caldatec.utils.Params;

/**
 * Camera screen: a touch on the preview takes the picture, which is saved under
 * EMISTracker/photo on the external storage; its path goes back in Params.PARAM_PHOTO_PATH.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener {

	/**
	 * Open only between onResume and onPause and null otherwise, which onTouch and surfaceCreated
	 * both check before use.
	 */
	protected Camera camera;
	protected SurfaceView preview;
	/**
	 * Set on the first touch down, so further touches do not call takePicture again before the
	 * JPEG callback finishes the activity.
	 */
	protected boolean takingPicture;

	protected Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			File photoDir = new File(Environment.getExternalStorageDirectory().getPath() + "/EMISTracker/photo");
			if (!photoDir.exists())
				photoDir.mkdirs();
			// The stamp's precision comes from Params.EXPORT_FILE_DATE_FORMAT, so two shots inside
			// one stamp period would share a base name; the loop below handles that.
			String stamp = DateFormat.format(Params.EXPORT_FILE_DATE_FORMAT, System.currentTimeMillis()).toString();
			File photo = new File(photoDir, "photo_" + stamp + ".jpg");
			// Tries a counter suffix from 1 upward until the name is free, e.g. photo_<stamp>.jpg
			// taken, then photo_<stamp>_1.jpg, then photo_<stamp>_2.jpg.
			for (int i = 1; photo.exists(); i++)
				photo = new File(photoDir, "photo_" + stamp + "_" + i + ".jpg");

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(photo);
				fos.write(data);
				fos.close();
				// The result is set only after the bytes are written and the stream closed; any
				// exception before this point gives RESULT_CANCELED with no path.
				Intent result = new Intent();
				result.putExtra(Params.PARAM_PHOTO_PATH, photo.getAbsolutePath());
				setResult(RESULT_OK, result);
			} catch (Exception e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
			}
			// Finishes on success and on failure alike, so one visit to this screen yields at most
			// one photo.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_preview);
		setTitle(R.string.camera_title);

		preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		// Push buffers are the surface type older platform versions require for a camera preview.
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		FrameLayout frame = (FrameLayout) findViewById(R.id.camera_preview);
		frame.addView(preview);
		// The listener sits on the frame that holds the SurfaceView, and onTouch returns true, so
		// the frame consumes the whole gesture.
		frame.setOnTouchListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		takingPicture = false;
		// A fresh open on every resume pairs with the release in onPause, and clearing
		// takingPicture lets a returning user shoot again.
		camera = Camera.open();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The preview is stopped before release, and the field is nulled so that a touch
			// arriving afterwards is ignored.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down event counts, so a tap starts one capture rather than one for each move or
		// up event.
		if (event.getAction() == MotionEvent.ACTION_DOWN && camera != null && !takingPicture) {
			takingPicture = true;
			camera.takePicture(null, null, jpegCallback);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			try {
				// A failure here is only printed and leaves no preview, while a touch can still
				// call takePicture.
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
