/*
 * Runs Bluetooth discovery scans as a service and delivers each finished scan's device list as a
 * ServiceResult. Static helpers parse a text dump of scan entries and score how far apart two
 * scans are by signal strength. onStart registers the receiver and starts discovery, and the
 * receiver's discovery-finished callback delivers the results. In continuous mode that callback
 * starts the next discovery, and onStop unregisters the receiver. Log messages go through an
 * AppLogger built and initialised in the constructor.
 */
package app.location.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import app.log.AppLogger;
import app.service.BaseService;
import app.service.ServiceResult;

import com.obrolio.android.btlocationservice.BTBroadcastReceiver;

public class BluetoothLocationService extends BaseService {

	private BluetoothAdapter bluetoothAdapter;
	private Context context;
	private AppLogger logger; 
	/**
	 * False by default, so each onStart yields a single scan unless setContinuousMode(true) is
	 * called.
	 */
	private boolean continuousMode = false;
	
	public BluetoothLocationService(Context context, String serviceCode) {
		super(context, serviceCode);
		this.context = context;
		this.logger = new AppLogger(context);
		this.logger.init();
		
    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
		log(Log.INFO, "BTLocationService", "service initialized!");
	}
	
	/**
	 * Each line is expected as "name;address;rssi". The first bad line (too few fields or a
	 * non-integer rssi) ends parsing, and the entries added so far are still returned. For
	 * example, "a;11;-60\nb;22;x" gives one entry, and "" gives an empty list. A null argument
	 * throws before the try block.
	 */
	public static ScanResultList parseResults(String data) {
		ScanResultList list = new ScanResultList();
		
		String[] elements = data.split("\n");

		ScanEntry scanEntry = null;
		String name = null;
		String address = null;
		int rssi = 0;
		
		try {
			for (String sc : elements) {
				String[] device = sc.split(";");
				name = device[0];
				address = device[1];
				rssi = Integer.parseInt(device[2]);
						
				scanEntry = new ScanEntry();
				scanEntry.name = name;
				scanEntry.address = address;
				scanEntry.rssi = rssi;
				list.add(scanEntry);
			}
		} catch (Exception ex) {
			Log.e("BTLocationService", ex.getMessage(), ex);
		}
		
		return list;
	}

	/**
	 * Adds the absolute RSSI difference for every pair of entries whose addresses match, so
	 * duplicate addresses count once per pair. For from {A:-60, B:-70} and to {A:-55, C:-80} the
	 * result is 5. With no shared address it returns Integer.MAX_VALUE rather than 0.
	 */
	public static int sumRssiDifference(ScanResultList from, ScanResultList to) {
		int sumRssi = 0;
		int result = Integer.MAX_VALUE;
		boolean found = false;
		for (ScanEntry fromSc : from) {
			for (ScanEntry toSc : to) {
				if (fromSc.address.equals(toSc.address)) {
					sumRssi += Math.abs(fromSc.rssi - toSc.rssi);
					found = true;
				}
			}
		}
		if (found) {
			result = sumRssi;
		}
		return result;
	}
	
	public boolean isBluetoothEnabled() {
		// getDefaultAdapter returns null on a device without Bluetooth, which counts as disabled.
		if (bluetoothAdapter == null) {
        	return false;
        }
		
		if (!bluetoothAdapter.isEnabled()) {
        	return false;
        }
		
		return true;
	}
	
	public void setContinuousMode(boolean value) {
		log(Log.INFO, "BTLocationService", "ContinuousMode = " + value);
		continuousMode = value;
	}
	
	public void log(int levelToPrint, String tag, String message) {
	    if (logger != null) {
	        logger.log(levelToPrint,  tag,  message);
	    }
	        
	}
	
	/**
	 * continuousMode is read each time a scan finishes, so switching it off stops the loop after
	 * the current scan.
	 */
	private BTBroadcastReceiver receiver = new BTBroadcastReceiver() {

		/**
		 * Callback, g√°ndja meg, hogy lefutott-e a scannelese
		 */
		@Override
		protected void onDiscoveryFinished(ScanResultList scanResults) {
			log(Log.INFO, "BTLocationService", "onBTStateReceived!");
			deliverResult(new ServiceResult(scanResults));
			if (continuousMode) { // repeat if the continuousMode is true
				log(Log.INFO, "BTLocationService", "repeat BT scanning");
				if (bluetoothAdapter != null) {
					bluetoothAdapter.startDiscovery();
				}
			}
		}

	};
	
	@Override
	public void onStart() {
		log(Log.INFO, "BTLocationService", "service started!");
		// The receiver is registered before discovery starts, so it is in place when the scan
		// finishes.
		context.registerReceiver(receiver, receiver.createIntentFilter());
		if (bluetoothAdapter != null) {
			bluetoothAdapter.startDiscovery();
		}
	}

	@Override
	public void onStop() {
		log(Log.INFO, "BTLocationService", "service stopped!");		
		// Android throws IllegalArgumentException for a receiver that is not registered, so this
		// relies on onStart having run first.
		context.unregisterReceiver(receiver);
	}
	
}
