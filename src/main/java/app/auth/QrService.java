/*
 * Sets up the barcode scanner with localized prompt and button texts, and forwards a successful
 * scan's display value to the listener under the key "QR". Any looked-up text that still starts
 * with ResourcePaths.STRING_PREFIX is replaced by null before it is handed to the launcher
 * setters.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.ObrolioLauncherApplication;

import app.barcode.BarcodeScanLauncher;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;

import listeners.AsyncResultListener;

import java.util.AbstractMap;

public class QrService extends BarcodeScanLauncher {

	private AbstractMap.SimpleEntry result = null;

	private String packageKey;

	private AsyncResultListener listener;

	public QrService(Context context, String callingFormId, int requestCode, AsyncResultListener listener) {

		super(context, callingFormId);
		this.setRequestCode(requestCode);
		this.listener = listener;

	    packageKey = ObrolioLauncherApplication.getLocaleTag();
		String cameraText = ResourceManager.getInstance().getStringForApp("@string/$qrServiceLauncherPointCameraAtBarcode");
	    String confirmText = ResourceManager.getInstance().getStringForApp("@string/$qrServiceLauncherConfirmBarcodeButton");
	    String cancelText = ResourceManager.getInstance().getStringForApp("@string/$qrServiceLauncherCancelBarcodeButton");

		// A lookup that comes back still starting with the string prefix is passed as null.
		cameraText = cameraText.startsWith(ResourcePaths.STRING_PREFIX) ? null : cameraText;
		confirmText = confirmText.startsWith(ResourcePaths.STRING_PREFIX) ? null : confirmText;
		cancelText = cancelText.startsWith(ResourcePaths.STRING_PREFIX) ? null : cancelText;

			setPointCameraToastText(cameraText);
	    	setActionBarTitle("");
			setConfirmButtonText(confirmText);
			setCancelButtonText(cancelText);
	}

	public AbstractMap.SimpleEntry getResult() {
		return result;
	}

	/**
	 * Only request code 1 with RESULT_OK reaches the listener; a cancel or any other code produces
	 * no callback, and the code set in the constructor is not compared here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {
			// When the scan finishes successfully, the scanned value is passed to the listener.
			if (resultCode == Activity.RESULT_OK) {
				Bundle result = new Bundle();
				result.putString("QR", data.getStringExtra("resultDisplayValue"));
				listener.processFinish(result);
			}
		}
	}

	/**
	 * Refreshes only the camera prompt and confirm texts; the cancel text and the empty title stay
	 * as the constructor set them.
	 */
	public void refreshLabels() {

		String cameraText = ResourceManager.getInstance().getStringForApp("@string/$qrServiceLauncherPointCameraAtBarcode");
		String confirmText = ResourceManager.getInstance().getStringForApp("@string/$qrServiceLauncherConfirmBarcodeButton");

		cameraText = cameraText.startsWith(ResourcePaths.STRING_PREFIX) ? null : cameraText;
		confirmText = confirmText.startsWith(ResourcePaths.STRING_PREFIX) ? null : confirmText;

			setPointCameraToastText(cameraText);
			setConfirmButtonText(confirmText);
	}

	/**
	 * Only this setter writes result; onActivityResult reports through the listener and leaves it
	 * untouched.
	 */
	public void setResult(AbstractMap.SimpleEntry result) {
		this.result = result;
	}
}
