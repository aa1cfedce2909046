/*
 * Registers itself at runtime for a fixed set of app-defined actions plus connectivity changes,
 * and hands every received Intent to the BroadcastsIntentHandler singleton. Connectivity
 * broadcasts are first rewritten to KEY_NETWORK_ON or KEY_NETWORK_OFF, so listeners can tell the
 * network state by action alone. Other receivers, such as IntentBroadcastRecieverStorage, compare
 * against these action and extra-key constants. registerReciever stores the Context that
 * unregisterReceiver later uses, and the isReceiverRegistered flag turns a second unregister into
 * a no-op.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import app.util2.NetworkUtils;
import app.util2.ShortcutHelper;

/**
 * BroadcastReceiver for intent actions.
 */
public class IntentBroadcastReceiverGateway extends BroadcastReceiver {
	
	/**
	 * BroadcastsIntentHandler logs the "appId" extra whenever this action arrives.
	 */
	public static final String INTENT_CONFIGURATION_REPLICATED = "com.obrolio.CONFIGURATION_REPLICATED";
    public static final String INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME = "INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME";
    public static final String INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP = "INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP";

    /**
     * The progress action carries processed and total counts under the two extra keys below, which
     * IntentBroadcastRecieverStorage reads with 0 as the default.
     */
    public static final String INTENT_FIRST_REPLICATION = "com.obrolio.FIRST_RUN_REPLICATION_COMPLETE";
    public static final String INTENT_PROGRESS_REPLICATION = "com.obrolio.FIRST_RUN_PROGRESS_CHANGED";
    public static final String INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED = "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED";
    public static final String INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL = "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL";

    public static final String INTENT_DB_HOUSEKEEPING_START =  "com.obrolio.DB_HOUSEKEEPING_START";
    public static final String INTENT_DB_HOUSEKEEPING_STOP =  "com.obrolio.DB_HOUSEKEEPING_STOP";
    public static final String INTENT_DB_RESET_FINISHED =  "com.obrolio.DB_RESET_FINISHED";
    public static final String INTENT_DB_REINDEXING_START =  "com.obrolio.DB_REINDEXING_START";
    public static final String INTENT_DB_REINDEXING_PROGRESS =  "com.obrolio.DB_REINDEXING_PROGRESS";
    public static final String INTENT_DB_REINDEXING_IDLE =  "com.obrolio.DB_REINDEXING_IDLE";

    public static final String INTENT_APPLICATION_UNINSTALLED = "com.obrolio.APPLICATION_UNINSTALLED";
    public static final String INTENT_APPLICATION_INSTALLED = "com.obrolio.APPLICATION_INSTALLED";
    public static final String REMOVE_OBROLIO_APP_LAUNCHER = "com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER";

	public static final String INTENT_LAUNCHER_DISABLED = "com.obrolio.LAUNCHER_DISABLED";

	public static final String INTENT_OBROLIO_DISABLED = "com.obrolio.OBROLIO_DISABLED";

	public static final String INTENT_DB_UNAUTHORIZED = "com.obrolio.DB_UNAUTHORIZED";
	
	/**
	 * These are not in the filter and reach listeners only as replacement actions written onto
	 * connectivity Intents.
	 */
	public static final String KEY_NETWORK_ON = "com.obrolio.KEY_NETWORK_ON";
	public static final String KEY_NETWORK_OFF = "com.obrolio.KEY_NETWORK_OFF";

	public static final String INTENT_ACCOUNT_DISABLED = "com.obrolio.ACCOUNT_DISABLED";

	/**
	 * Guards unregisterReceiver so a second call does nothing instead of unregistering again.
	 */
	boolean isReceiverRegistered;
	
	private Context context;

    private static final String TAG = IntentBroadcastReceiverGateway.class.getName();
	
    @Override
    public void onReceive(final Context context, Intent intent) {

        // The received Intent itself is mutated, so the handler and its listeners see the
        // replacement action, not CONNECTIVITY_ACTION. The state comes from NetworkUtils at
        // receive time, not from the Intent's extras.
        if (intent.getAction() != null) {
        	
        	// Change action for Gateway !!
        	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        		if (NetworkUtils.isNetworkConnected())
					intent.setAction(KEY_NETWORK_ON);
				else
					intent.setAction(KEY_NETWORK_OFF);
			}
        }

        // Intents with a null action are passed along too, and the handler ignores them.
        BroadcastsIntentHandler.getInstance().resolveIntent(intent);
    }
    
    /**
     * Calling this again without unregisterReceiver registers this receiver a second time and
     * replaces the stored context.
     */
    public void registerReciever(Context context) {
    	IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_CONFIGURATION_REPLICATED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(INTENT_FIRST_REPLICATION);
        intentFilter.addAction(INTENT_PROGRESS_REPLICATION);
        intentFilter.addAction(INTENT_DB_HOUSEKEEPING_START);
        intentFilter.addAction(INTENT_DB_HOUSEKEEPING_STOP);
        intentFilter.addAction(INTENT_DB_RESET_FINISHED);
        intentFilter.addAction(INTENT_DB_REINDEXING_START);
        intentFilter.addAction(INTENT_DB_REINDEXING_PROGRESS);
        intentFilter.addAction(INTENT_DB_REINDEXING_IDLE);
        intentFilter.addAction(INTENT_APPLICATION_INSTALLED);
        intentFilter.addAction(INTENT_APPLICATION_UNINSTALLED);
        intentFilter.addAction(INTENT_DB_UNAUTHORIZED);
        intentFilter.addAction(INTENT_LAUNCHER_DISABLED);
        intentFilter.addAction(INTENT_OBROLIO_DISABLED);
        intentFilter.addAction(INTENT_ACCOUNT_DISABLED);
        intentFilter.addAction(REMOVE_OBROLIO_APP_LAUNCHER);


        // On TIRAMISU (API 33) and later, the receiver is registered as not exported, so other
        // apps' broadcasts are not delivered to it. Older versions use the plain overload.
        try {
                if (ShortcutHelper.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                    context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                }else {
                    context.registerReceiver(this, intentFilter);
                }

            this.context = context;
            Log.e(TAG, "registered receiver");
        } finally {
            // Setting the flag in finally makes it true even if registerReceiver throws, while the
            // exception still propagates and context stays as it was.
            isReceiverRegistered = true;
        }
    }        

    /**
     * Uses the context saved at registration, and does nothing while the flag is false.
     */
    public void unregisterReceiver() {
        if(isReceiverRegistered){
            context.unregisterReceiver(this);
            isReceiverRegistered = false;
            Log.e(TAG, "unregistered receiver");
        }
    }
    
    public boolean isReceiverRegistered()
    {
    	return isReceiverRegistered;
    }
    
}
