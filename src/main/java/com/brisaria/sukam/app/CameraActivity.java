/*
 * Opens the system camera app to take one photo and returns the result to a Cordova plugin caller.
 * On first creation it picks a new timestamped JPEG path under external storage and asks the
 * camera app to write the photo there. The path is saved and restored with the instance state, so
 * a recreated activity can still find the file. When the capture returns OK, the photo path goes
 * through CompressUtils, the returned string is sent to the static callbackContext, and the
 * activity finishes. Callers must set callbackContext, and setSelfiMode if needed, before this
 * activity starts.
 */
package com.brisaria.sukam.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class CameraActivity extends Activity {

	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;

	public static CallbackContext callbackContext;
	public static Activity mActivity;
	/**
	 * Static, so a value set through setSelfiMode before the activity is launched is read in
	 * onCreate.
	 */
	private static boolean selfiMode = false;

	CameraActivity cameraActivity = null;
	String fileName = null;
	/**
	 * Static and shared with the runnables and the async task, which all read the captured photo's
	 * path from it.
	 */
	static Uri imageUri = null;
	static TextView imageDetails = null;

	protected Uri uri;
	public static ImageView showImg = null;
	private String mCurrentPhotoPath;


	/**
	 * Builds the same capture intent as onCreate, but without the camera-facing extra.
	 */
	final Runnable captureRunnable = new Runnable() {
		public void run() {
			String fileName = getFilename();
			imageUri = Uri.fromFile(new File(fileName));

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.cp1);

		cameraActivity = this;
		// A null bundle means a first launch. When the activity is recreated, the camera is not
		// started again; only the saved path is restored.
		if (savedInstanceState == null) {
			fileName = getFilename();
			imageUri = Uri.fromFile(new File(fileName));
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			// Extra that some camera apps read: 1 asks for the front camera and 0 for the rear
			// one.
			intent.putExtra("android.intent.extras.CAMERA_FACING", selfiMode ? 1 : 0);

			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		} else {
			fileName = savedInstanceState.getString("fileName");
			imageUri = Uri.fromFile(new File(fileName));
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the photo path so a recreated activity can rebuild imageUri before
		// onActivityResult arrives.
		savedInstanceState.putString("fileName", fileName);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, and cancelled captures, are ignored and leave the activity open.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			try{
				CompressUtils cu=new CompressUtils();
				// imageUri is a file uri, so getPath yields the plain filesystem path.
				String fp=cu.compressImage(imageUri.getPath());
				PluginResult result = new PluginResult(PluginResult.Status.OK, fp);
				callbackContext.sendPluginResult(result);
				finish();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the camera app for the front camera (true) or the rear one (false) in the next capture.
	 */
	public static void setSelfiMode(boolean selfi) {
		selfiMode = selfi;
	}

	/**
	 * Queries the provider for the _ID of the given uri and returns the first row's id as a
	 * string. For example, id 42 gives "42". If no row matches, it sets imageDetails to "No Image"
	 * and returns "0".
	 */
	public static String convertImageUriToFile (Uri imageUri, Activity activity)  {

		int imageID = 0;

		String[] proj = {MediaStore.Images.Media._ID};

		Cursor cursor = activity.managedQuery(
				imageUri,         //  Get data for specific image URI
				proj,             //  Which columns to return
				null,             //  WHERE clause; which rows to return (all rows)
				null,             //  WHERE clause selection arguments (none)
				null             //  Order-by clause (default)

				);

		//  Get Query Data
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int size = cursor.getCount();

		if(size == 0) {
			imageDetails.setText("No Image");
		}else {
			if (cursor.moveToFirst())
			{
				imageID = cursor.getInt(columnIndex);
			}
		}

		return (imageID+"");
	}

	private Bitmap getScaledBitmap(Bitmap scaledBitmap, int actualWidth, int actualHeight) {

		Matrix matrix = new Matrix();
		// Rotates 90 degrees. The width and height select a region starting at (0,0), so they must
		// not exceed the source bitmap's size.
		matrix.postRotate(90);
		scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, actualWidth, actualHeight, matrix, true);

		return scaledBitmap;
	}

	public String getFilename() {

		File file = new File(Environment.getExternalStorageDirectory().getPath(), "Teem/Images");
		if (!file.exists()) {
			file.mkdirs();
		}

		// Each call gives a new name of the form .../Teem/Images/<currentTimeMillis>.jpg. Two
		// calls in the same millisecond get the same name.
		String uriSting = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
		mCurrentPhotoPath = uriSting;
		return uriSting;

	}

	/**
	 * When run, it posts to the UI thread the same compress, send and finish steps that
	 * onActivityResult performs.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					CompressUtils cu=new CompressUtils();
					String fp=cu.compressImage(imageUri.getPath());
					PluginResult result = new PluginResult(PluginResult.Status.OK, fp);
					callbackContext.sendPluginResult(result);
					finish();
				}
			});
		}
	};

	/**
	 * Decodes the captured photo, scales it to a 170x170 thumbnail and writes that as a JPEG at
	 * quality 80 to a fresh file.
	 */
	public class LoadImagesFromSDCard extends AsyncTask<String, Void, Void> {

		private ProgressDialog Dialog = new ProgressDialog(CameraActivity.this);
		Bitmap mBitmap;

		protected void onPreExecute() {
		}

		protected Void doInBackground(final String... args) {

			try {
				InputStream in = getContentResolver().openInputStream(imageUri);
				Bitmap mBitmap1 = BitmapFactory.decodeStream(in);
				in.close();
				if (mBitmap1 != null) {
					int SCALED_IMAGE_SIZE = 170;
					// The size is forced to a square, so a 4000x3000 photo is stretched to 170x170
					// and its aspect ratio is lost.
					Bitmap b1 = Bitmap.createScaledBitmap(mBitmap1, SCALED_IMAGE_SIZE, SCALED_IMAGE_SIZE, true);
					// Frees the full-size pixels once the scaled copy exists.
					mBitmap1.recycle();
					if (b1 != null) {

						mBitmap = b1;

					}
					// A fresh timestamped name, so the thumbnail is written beside the captured
					// photo instead of over it.
					String filename = getFilename();
					FileOutputStream out = null;

					try {
						out = new FileOutputStream(filename);
						b1.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

				}
			} catch (IOException e) {
				// Cancelling means AsyncTask does not call onPostExecute, so no result is sent
				// when reading fails.
				cancel(true);
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			// Sends the captured photo's uri, not the thumbnail path written above.
			PluginResult result = new PluginResult(PluginResult.Status.OK, imageUri.toString());
			callbackContext.sendPluginResult(result);
			finish();
		}

	}

}
