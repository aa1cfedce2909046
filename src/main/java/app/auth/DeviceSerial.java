/*
 * Resolves and caches a device serial by trying, in order, an in-memory static, the
 * PREF_SERIAL_IMEI preference, a file in the app's misc folder, and, before Android R, a file
 * copied from a legacy external-storage path. A resolved serial is checked by isValidSerial, and
 * an invalid one clears the static, the preference and the file. An instance can ask a remote
 * service for a serial, sending a UUID derived from the MediaDrm device ID. A valid reply goes to
 * the listener as a Bundle on the main thread.
 */
package app.auth;

import android.media.MediaDrm;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import listeners.AsyncResultListener;
import app.login.SerialFetcher;
import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.storage.StorageFolder;
import app.log.AppLogger;
import app.util2.PreferenceUtils;

public class DeviceSerial {
	private AsyncResultListener callback;
	/**
	 * Process-wide cache in which "" means not yet resolved; once it is non-empty, getSerial skips
	 * every lookup.
	 */
	private static String serial = "";
	private static final String TAG = "DeviceSerial";

	public DeviceSerial(AsyncResultListener aoCallback) {
		callback = aoCallback;
	}

	// moves the serial file from its legacy location to newFile
	private static boolean copyLegacySerialFile(File newFile) {
		boolean result = false;
		try {
			File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.android.contacts/" + "contactsinfo.cts");
			if (file.exists()) {
				try {
					FileUtils.copyFile(file, newFile);
					// The legacy file is deleted only after the copy succeeds; a failed copy
					// leaves it in place and returns false.
					file.delete();
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public static String getSerial() {
		String lsFilename = "obrolioSerial.obrolio";
		// a serial read from the stored file is not written back to it
		boolean lbSerialLoadedFromFile = false;

		// The preference wins over the misc file, and the misc file wins over the legacy copy.
		if (serial.equals("")) {
			if (!PreferenceUtils.getString("PREF_SERIAL_IMEI", "").equals("")) {
				serial = PreferenceUtils.getString("PREF_SERIAL_IMEI", "");
			} else {
				StorageFolder finternalFile = AppDirectories.INSTANCE.getMiscFolder().childFile(lsFilename);
				if (finternalFile.exists()) {
					serial = readSerialFromFile(finternalFile);
					lbSerialLoadedFromFile = true;
				} else {
					StorageFolder foExternalFile = AppDirectories.INSTANCE.getMiscFolder().createChildFile(lsFilename);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						// From Android R on, the legacy path is not tried and the still-empty
						// serial is returned at once, skipping the validity check below.
						return serial;
					} else {
						if (copyLegacySerialFile(foExternalFile)) {
							serial = readSerialFromFile(foExternalFile);
						}
					}
				}
			}
		}

		// A serial that came from the preference or from the legacy copy is written to the misc
		// file, so the next lookup finds it there.
		if (!serial.equals("") && !lbSerialLoadedFromFile) {
			saveSerial(serial);
		}

		// This also runs for an empty serial: isValidSerial("") fails, so an unresolved serial
		// deletes the misc file and the preference key and logs an invalid-serial entry.
		if (!isValidSerial(serial)) {
			File file = AppDirectories.INSTANCE.getMiscFolder().childFile(lsFilename);
			if (file != null && file.exists()) {
				file.delete();
			}
			PreferenceUtils.removeKey("PREF_SERIAL_IMEI");
			serial = "";
		}

		return serial;
	}

	/**
	 * Reads through the preference: the file content is stored under PREF_SERIAL_IMEI (null
	 * becomes "") and the preference is then returned. A missing file yields whatever the
	 * preference already holds, and an exception yields "".
	 */
	private static String readSerialFromFile(StorageFolder file) {
		try {
			if (file.exists()) {
				String lsFileSerial = FileHelper.INSTANCE.readFile(file);
				PreferenceUtils.putString("PREF_SERIAL_IMEI", (lsFileSerial == null) ? "" : lsFileSerial);
			} else {
				AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "getExamplecorpSerialFromFile(): File " + file.getName() + " not found!");
			}

			return PreferenceUtils.getString("PREF_SERIAL_IMEI", "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Builds a name-based UUID from the MediaDrm device-unique-ID property of the scheme in
	 * WIDEVINE_UUID, so the same ID gives the same UUID. On any failure, such as an unsupported
	 * scheme, it falls back to a random UUID that differs on every call.
	 */
	public static UUID getDeviceUuid() {
		UUID uuid;
		MediaDrm wvDrm = null;
		try {
			UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
			wvDrm = new MediaDrm(WIDEVINE_UUID);
			byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
			uuid = UUID.nameUUIDFromBytes(widevineId);
			AppLogger.log(AppLogger.LogGroup.INFO, TAG, "UUID generated from MediaDrm: " + uuid);
		} catch (Exception e) {
			uuid = UUID.randomUUID();
			AppLogger.log(AppLogger.LogGroup.INFO, TAG, "UUID generated random: " + uuid);
			e.printStackTrace();
		} finally {
			if (wvDrm != null) {
				// MediaDrm.close() exists from API 28 (P) on; older releases free the object with
				// release().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					wvDrm.close();
				} else {
					wvDrm.release();
				}
			}
		}

		return uuid;
	}

	public static boolean isValidSerial(String loSerial) {
		// Valid means non-null, exactly 15 characters and starting with "273"; for example, "273"
		// followed by 12 digits passes, while a 14-character value fails.
		if (loSerial != null && loSerial.length() == 15 && loSerial.startsWith("273")) {
			return true;
		}

		AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Invalid examplecorp serial: " + loSerial);
		return false;
	}

	/**
	 * Stores the value in memory, in the preference and in the file without validating it.
	 */
	public static void setSerial(String loSerial) {
		serial = loSerial;
		PreferenceUtils.putString("PREF_SERIAL_IMEI", loSerial);
		saveSerial(serial);
	}

	/**
	 * Also overwrites the static cache and creates the misc file when it is absent; write failures
	 * are only printed.
	 */
	private static void saveSerial(String loSerial) {
		try {
			serial = loSerial;
			String lsFilename = "obrolioSerial.obrolio";
			StorageFolder file = AppDirectories.INSTANCE.getMiscFolder().childFile(lsFilename);
			if (!file.exists()) {
				file = AppDirectories.INSTANCE.getMiscFolder().createChildFile(lsFilename);
			}
			FileHelper.INSTANCE.writeString(file, serial);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The service base URL comes from the PREF_KEY_IMEI_SERVICE preference, and the device UUID is
	 * sent as the imei parameter. This instance is handed to SerialFetcher together with the URL.
	 */
	public void requestSerialFromService() {
		(new SerialFetcher(PreferenceUtils.getString("PREF_KEY_IMEI_SERVICE", "https://127.0.0.1/imei-service/") + "mm/imei/create?res=text" + "&unittype=uuiddj" + "&os=aos" + "&imei=" + getDeviceUuid().toString()
				+ "&domain=sampledomain" + "&app=" + "YOUR_APP_ID", this)).requestSerial();
	}

	/**
	 * An invalid reply is only logged, and the listener is never called. A valid one is wrapped
	 * under ASYNC_SERIAL and delivered on the main looper. The serial is not stored here.
	 */
	public void onSerialReceived(String loSerial) {
		if (!isValidSerial(loSerial)) {
			AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Invalid serial number returned from examplecorp imei service: " + loSerial);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("ASYNC_SERIAL", loSerial);
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					DeviceSerial.this.callback.processFinish(bundle);
				}
			});
		}
	}
}
