/*
 * Runs a photo capture or gallery pick for the hosting activity and reports the resulting file
 * path to a listener in a Bundle under "STRING_DATA". takePhoto checks that a camera app exists;
 * checkGpsThenCapture may first wait for a GPS fix, with this object as the LocationTracker
 * listener, a progress dialog and an optional timeout. startCamera then launches the capture into
 * a new timestamped file. finishWithCapturedPhoto decodes that file, rotates it by its EXIF
 * orientation, may watermark it with the coordinates, recompresses it in place and then writes GPS
 * EXIF tags. The static capturing flag is shared by all instances and blocks a second launch for
 * about 200 ms.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.internal.ProgressDialog;

import app.actions.WidgetActions;
import app.log.ToastManager;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.BitmapUtils;
import app.util2.DateUtils2;
import app.util2.DialogManager;
import app.util2.FileUtils2;

import listeners.AsyncResultListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;

public class PhotoCapture implements AsyncResultListener {

	/**
	 * Static, so it guards every instance: set by startCamera and cleared by a background thread
	 * about 200 ms later.
	 */
	static boolean capturing;

	private String fileName;
	/**
	 * Set by createImageFile, then read by processImage, writeGpsExif, showNotTakenToast and
	 * finishWithCapturedPhoto, so those need a prior startCamera.
	 */
	private String filePath;

	/**
	 * Turns on both the wait for a GPS fix before capture and the coordinate watermark in
	 * processImage.
	 */
	private boolean cropEnabled;

	private String filePrefix;

	private int quality;

	/**
	 * Passed to BitmapUtils.addWatermark together with the coordinates.
	 */
	private float cropMargin;

	private Context context;

	private LocationTracker locator;

	/**
	 * A latitude of 0 means no fix has arrived yet; processFinish accepts a fix only while it is
	 * 0.
	 */
	Double latitude;
	Double longitude;

	/**
	 * Together with timeoutMillis, this decides whether checkGpsThenCapture waits for GPS at all;
	 * when true, no timeout is scheduled.
	 */
	boolean gpsOptional;

	long timeoutMillis;

	TimeoutHandler timeoutHandler;

	private AsyncResultListener listener;

	/*
	    Constructor with context, listener and request code.
	    The listener receives the photo path when the capture process has finished.
     */
	public PhotoCapture(Context context, AsyncResultListener listener, int requestCode) {

		// The requestCode argument is not stored; takePhoto and processFinish pass their own
		// codes.
		this.filePrefix = "photo";
		this.quality = 100;
		this.cropMargin = 15;
		this.latitude = 0d;
		this.longitude = 0d;

		this.context = context;

		this.listener = listener;

	}

	/**
	 * Shown while waiting for a fix; processFinish and TimeoutHandler dismiss it, and
	 * TimeoutHandler checks isShowing so it acts only while the wait is still open.
	 */
	ProgressDialog progressDialog = null;


	// Creates a file to store the camera image and returns it
	private StorageFolder createImageFile() {
		// Create an image file name
		String timeStamp = DateUtils2.formatDate(new Date().getTime(), "yyyyMMdd_HHmmss", null, null);
		// Yields prefix "photo", an underscore, a yyyyMMdd_HHmmss stamp and ".png"; two captures
		// in the same second get the same name.
		String name = filePrefix + "_" + timeStamp + ".png";
		StorageFolder file = AppDirectories.INSTANCE.getPhotoFolder().createChildFile(name);
		fileName = name;
		filePath = file.getAbsolutePath();
		return file;
	}

	/**
	 * True when at least one activity resolves the action under MATCH_DEFAULT_ONLY, which is the
	 * set startActivity can reach.
	 */
	private static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> resolveInfo =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo.size() > 0) {
			return true;
		}
		return false;
	}

	private void checkGpsThenCapture(int requestCode) {

		// The GPS wait happens only when cropping is on and GPS is either optional or bounded by a
		// positive timeout; otherwise the camera opens at once.
		if (cropEnabled && (gpsOptional || timeoutMillis > 0)) {

			// Reset so that processFinish's "latitude == 0" test accepts the next fix from the new
			// tracker.
			latitude = 0d;
			longitude = 0d;

			locator = new LocationTracker(context, false,
					this, false, false, new String[]{"gps"}, null, null, null, true);

			if (!locator.isGpsAvailable()) {

				locator.setAddressLookup(false);
				locator.startTracking();

				final PhotoCapture self = this;

				// Cancelling this dialog calls onGpsDialogCancel, which stops tracking without
				// opening the camera.
				progressDialog = DialogManager.INSTANCE.showProgressDialog(
						ResourceManager.getInstance().getStringForApp("@string/$photoServiceGPSDialog"),
						0, false, 0, 0,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								self.onGpsDialogCancel(v);
							}
						}
				);

				// Only a required wait is bounded; when the timeout fires, TimeoutHandler opens
				// the camera with whatever coordinates are set, possibly the reset 0,0.
				if (!gpsOptional && timeoutMillis > 0) {
					timeoutHandler = new TimeoutHandler(requestCode);
					timeoutHandler.scheduleTimeout(timeoutMillis);
				}

			} else {
				startCamera(requestCode);
			}

		} else {

			startCamera(requestCode);
		}
	}

	/**
	 * Maps EXIF orientation 3, 6 and 8 (ROTATE_180, ROTATE_90, ROTATE_270) to 180, 90 and 270
	 * degrees; any other value, and any exception, gives 0.
	 */
	private int getRotationDegrees(String filePath) {

		try {
			int orientation = readExifOrientation(filePath);

			// The branch below runs only when readExifOrientation returns -1, and it reads the
			// metadata through the content resolver with filePath parsed as a Uri.
			if (orientation != -1) {

				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					return 180;
				}

				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					return 90;
				}

				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					return 270;
				}

			} else {

				IImageMetadata metadata = Sanselan
						.getMetadata(
								ObrolioLauncherApplication
										.getInstance()
										.getContentResolver()
										.openInputStream(Uri.parse(filePath)),
								fileName
						);

				if (metadata instanceof JpegImageMetadata) {

					JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

					TiffImageMetadata exif = jpegMetadata.getExif();
					if (exif != null) {

						TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_ORIENTATION);

						if (field.getIntValue() == ExifInterface.ORIENTATION_ROTATE_180) {
							return 180;
						}

						if (field.getIntValue() == ExifInterface.ORIENTATION_ROTATE_90) {
							return 90;
						}

						if (field.getIntValue() == ExifInterface.ORIENTATION_ROTATE_270) {
							return 270;
						}
					}
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Rotation comes before the watermark so the text is drawn on the upright image; the result
	 * overwrites the captured file at filePath.
	 */
	private void processImage() {

		Bitmap image = null;

		try {
			image = BitmapFactory.decodeFile(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each call to getRotationDegrees reads the file's metadata again, so a rotated photo is
		// read twice here.
		if (getRotationDegrees(filePath) != 0) {

			image = BitmapUtils.rotateBitmap(image, getRotationDegrees(filePath));
		}

		if (cropEnabled) {

			image = BitmapUtils.addWatermark(image, latitude, longitude, cropMargin);
		}

		try {

			// The quality field, 100 unless setQuality changed it, is what gets passed to the
			// compression helper.
			Bitmap imageCompressed = BitmapUtils.compressToMaxKilobytes(image, quality);
			FileUtils2.saveBitmap(filePath, imageCompressed);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the raw EXIF orientation value, or 0 when there is no metadata, no EXIF block or no
	 * orientation tag; metadata that is not JpegImageMetadata makes the cast throw, and the catch
	 * also gives 0.
	 */
	public int readExifOrientation(String filePath) {

		int exifOrientation = 0;

		try {

			StorageFolder file = new StorageFolder(filePath);

			IImageMetadata metadata = Sanselan.getMetadata(file);

			JpegImageMetadata jpegMetadata = null;
			TiffImageMetadata exif = null;

			if (metadata != null) {
				jpegMetadata = (JpegImageMetadata) metadata;
			}
			if (jpegMetadata != null) {
				exif = jpegMetadata.getExif();
			}

			if (exif != null) {

				TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_ORIENTATION);

				if (field != null) {

					exifOrientation = field.getIntValue();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return exifOrientation;
	}

	private void onGpsDialogCancel(View v) {
		// no timeout is scheduled when GPS is optional
		if (timeoutHandler != null) {
			// Removing message 0 keeps a pending timeout from opening the camera after the user
			// cancelled.
			timeoutHandler.removeMessages(0);
		}
		locator.stopTracking();
	}

	private void startCamera(int requestCode) {

		// A second call within about 200 ms of a launch does nothing, so a double tap opens only
		// one camera.
		if (!capturing) {

			capturing = true;

			Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			StorageFolder photoFile = createImageFile();

			if (photoFile != null) {

				// The camera app writes through this content Uri into the file createImageFile
				// just made; the context must be a LayoutActivity, because of the casts below.
				Uri photoURI = FileProvider.getUriForFile(context,
						"com.obrolio.assetLocationManager.provider",
						photoFile);

				// Registering this object with the activity comes before the launch.
				mediaCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				((LayoutActivity)context).setPhotoService(this);
				((Activity)context).startActivityForResult(mediaCaptureIntent, requestCode);
			}

			// allow a new capture shortly after this one was started
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					capturing = false;
				}
			}).start();

		}
	}

	/**
	 * Reads the last known GPS-provider location, not the coordinates from the tracker, and does
	 * nothing when there is none.
	 */
	private void writeGpsExif() {

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (loc != null) {
			try {
				ExifInterface exif = new ExifInterface(filePath);

				// latitude
				double lat = loc.getLatitude();
				// Example: latitude 48.8583 converts to "48:51:29.88"; the seconds are cut at the
				// dot to "29", giving the EXIF rational string "48/1,51/1,29/1".
				String[] coordsParts = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS).split(":");
				String seconds = coordsParts[2];
				String[] secondsSplit = seconds.split("\\.");
				seconds = secondsSplit.length == 0 ? coordsParts[2] : secondsSplit[0];
				String str = coordsParts[0] + "/1," + coordsParts[1] + "/1," + seconds + "/1";
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, str);
				// The reference letter comes from the sign, so a value of exactly 0 is tagged "S"
				// here and "W" for longitude.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat > 0 ? "N" : "S");

				//longitude
				double lon = loc.getLongitude();
				coordsParts = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS).split(":");
				seconds = coordsParts[2];
				secondsSplit = seconds.split("\\.");
				seconds = secondsSplit.length == 0 ? coordsParts[2] : secondsSplit[0];
				str = coordsParts[0] + "/1," + coordsParts[1] + "/1," + seconds + "/1";
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, str);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon > 0 ? "E" : "W");

				// save the EXIF changes
				exif.saveAttributes();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	public boolean isCropEnabled() {
		return cropEnabled;
	}

	/**
	 * Shown only when the context is an Activity that is not destroyed; any exception from the
	 * toast is printed and swallowed.
	 */
	public void showNotPickedToast() {
		try {
			if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
				ToastManager.show(context, "@string/$photoServicePhotoNotPickedToast",
						ResourceManager.getInstance().getStringForApp("@string/$photoServicePhotoNotPickedToast"),
						Toast.LENGTH_LONG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showNotTakenToast() {

		// Removes the target file made before the camera launch; filePath must already be set.
		new File(filePath).delete();

		try {
			if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
				ToastManager.show(context, "@string/$photoServicePhotoNotTakenToast",
						ResourceManager.getInstance().getStringForApp("@string/$photoServicePhotoNotTakenToast"),
						Toast.LENGTH_LONG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the given path on unchanged, with no rotation, watermark or EXIF step, using the same
	 * "STRING_DATA" key as finishWithCapturedPhoto.
	 */
	public void finishWithPath(String filePath) {
		Bundle result = new Bundle();
		result.putString("STRING_DATA", filePath);
		listener.processFinish(result);
	}

	public void finishWithCapturedPhoto() {

		processImage();

		// GPS EXIF is written after processImage rewrites the file.
		if (WidgetActions.isGpsEnabled(null, null)) {
			writeGpsExif();
		}

		Bundle result = new Bundle();
		result.putString("STRING_DATA", filePath);
		listener.processFinish(result);
	}

	/*
		Invoked when the background location task is completed; it receives
		a Bundle object with latitude and longitude values as parameters.
		It stops the location work and calls the function to take a photo.
	 */
	@Override
	public void processFinish(Bundle result) {

		// Only the first fix after the reset is accepted, because latitude is then no longer 0, so
		// the camera is launched once per wait.
		if (result.get("ASYNC_LATITUDE") != null && latitude == 0d) {
			latitude = Double.valueOf(result.getString("ASYNC_LATITUDE"));
			longitude = Double.valueOf(result.getString("ASYNC_LONGITUDE"));
			locator.stopTracking();

			try {
				if (progressDialog != null && !((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {

			}

			// Request code 2 matches the one takePhoto passes, so the result arrives under the
			// same code whether or not a GPS wait happened.
			startCamera(2);
		}
	}

	public void setGpsOptional(boolean value) {
		gpsOptional = value;
	}

	public void setCropEnabled(boolean cropEnabled) {
		this.cropEnabled = cropEnabled;
	}

	public void setCropMargin(float cropMargin) {
		this.cropMargin = cropMargin;
	}

	public void setTimeoutMillis(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void pickFromGallery() {

		Intent intent = new Intent();
		intent.setType("image/*");
		// Request code 7 below separates gallery results from camera results, which use 2.
		intent.setAction(Intent.ACTION_GET_CONTENT);
		((LayoutActivity)context).setPhotoService(this) ;
		((Activity) context).startActivityForResult(Intent.createChooser(intent, "Select Picture"), 7);
	}

	public void takePhoto() {

		// Without a camera app, a warning dialog is shown and no GPS wait starts.
		if (isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)) {
			checkGpsThenCapture(2);
		} else {
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
					null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPhotoErrorNoCamera"));
		}
	}

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * it in checkGpsThenCapture.
	 */
	class TimeoutHandler extends Handler {

		int requestCode;

		TimeoutHandler(int requestCode) {
			this.requestCode = requestCode;
		}

		/**
		 * Removing earlier what=0 messages first leaves at most one pending timeout.
		 */
		public void scheduleTimeout(long timeoutMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), timeoutMillis);
		}

		@Override
		public void handleMessage(Message msg) {

			// Once the dialog has been dismissed by a fix, or is no longer showing after a cancel,
			// the timeout message does nothing.
			if (progressDialog != null && progressDialog.isShowing()) {

				getLocator(PhotoCapture.this).stopTracking();

				try {
					if (progressDialog != null && !((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {

				}

				startCameraDelayed(PhotoCapture.this, requestCode);
			}
		}
	}

	static LocationTracker getLocator(PhotoCapture photoCapture) {
		return photoCapture.locator;
	}

	/**
	 * Calls startCamera directly with no extra delay; the capturing guard still applies.
	 */
	static void startCameraDelayed(PhotoCapture photoCapture, int requestCode) {
		photoCapture.startCamera(requestCode);
	}
}
