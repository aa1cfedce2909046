/*
 * Reports the current network state to one AsyncResultListener as a Bundle holding KEY_NETWORK_ON
 * or KEY_NETWORK_OFF with a null value, so the listener tests which key is present. Broadcasts
 * without extras are ignored.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import listeners.AsyncResultListener;
import app.log.AppLogger;
import app.util2.NetworkUtils;

public class IntentBroadcastRecieverNetwork extends BroadcastReceiver {
	
	/**
	 * These keys differ from the gateway's prefixed constants with the same field names.
	 */
	public static String KEY_NETWORK_ON = "KEY_NETWORK_ON";
	public static String KEY_NETWORK_OFF = "KEY_NETWORK_OFF";

    private static String TAG = IntentBroadcastRecieverNetwork.class.getName();
	    
    private AsyncResultListener implementingClass;
    
    public IntentBroadcastRecieverNetwork(AsyncResultListener implementingClass) {
    	
    	this.implementingClass = implementingClass;
    	
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (intent.getExtras() != null) {
    		Bundle data = new Bundle();
    		// Connectivity is read from NetworkUtils, not the Intent, so the result reflects the
    		// state when the broadcast is handled.
    		if(NetworkUtils.isNetworkConnected()) {
    			data.putString(KEY_NETWORK_ON, null);
    			implementingClass.processFinish(data);
                AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "Network connected");
    		}
    		else {
				Bundle offlineData = new Bundle();
				offlineData.putString(KEY_NETWORK_OFF, null);
    			implementingClass.processFinish(offlineData);
                AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "There's no network connectivity");

    		}
		}
    }

}
