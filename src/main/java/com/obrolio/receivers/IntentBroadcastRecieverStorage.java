/*
 * Turns database and first-run broadcasts into Bundles for registered AsyncResultListener
 * callbacks. Each matched action puts a marker key whose value is its own name, so listeners test
 * for the key. The progress action also carries counts, and DATABASE_CHANGE carries the "document"
 * extra. Nothing is dispatched until a listener has been added. Unmatched actions, such as the
 * gateway's reindexing start action, are dropped.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import listeners.AsyncResultListener;

import java.util.ArrayList;
import java.util.List;

public class IntentBroadcastRecieverStorage extends BroadcastReceiver {

    public static final String TAG = IntentBroadcastRecieverStorage.class.getName();

    public static String RECIEVER_EVENT_DATABASE = "com.obrolio.DATABASE_CHANGE";

    /**
     * This is null until the first add, and onReceive returns early while it is null.
     */
    private List<AsyncResultListener> broadcastReceiverListeners;

    public static String CALLBACK_FIRST_RUN = "CALLBACK_FIRST_RUN";
    public static String CALLBACK_FIRST_RUN_PROGRESS = "CALLBACK_FIRST_RUN_PROGRESS";
    public static String CALLBACK_DB_HOUSKEEPING_START = "CALLBACK_DB_HOUSKEEPING_START";
    public static String CALLBACK_DB_HOUSKEEPING_STOP = "CALLBACK_DB_HOUSKEEPING_STOP";
    public static String CALLBACK_DB_RESET = "CALLBACK_DB_RESET";
    public static String CALLBACK_DB_REINDEXING_PROGRESS= "CALLBACK_DB_REINDEXING_PROGRESS";
    public static String CALLBACK_DB_REINDEXING_IDLE= "CALLBACK_DB_REINDEXING_IDLE";

    /**
     * Every listener gets the same Bundle instance, so a change one listener makes is visible to
     * the listeners after it.
     */
    private void dispatchIntentBroadcastEvent(Bundle data) {
        for (AsyncResultListener listener : broadcastReceiverListeners)
            listener.processFinish(data);
    }

    public void addIntentBroadcastRecieverListener(AsyncResultListener listener) {
        if (broadcastReceiverListeners == null)
            broadcastReceiverListeners = new ArrayList<AsyncResultListener>();

        // Duplicates are ignored, so each listener gets one callback per broadcast.
        if (!broadcastReceiverListeners.contains(listener))
            broadcastReceiverListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (broadcastReceiverListeners == null)
            return;

        // A fresh Bundle is made per broadcast and filled by at most one branch below.
        Bundle bundle = new Bundle();

        if(intent.getAction().equals(IntentBroadcastReceiverGateway.INTENT_FIRST_REPLICATION)) {
            bundle.putString(CALLBACK_FIRST_RUN, CALLBACK_FIRST_RUN);
            dispatchIntentBroadcastEvent(bundle);
        }else if(intent.getAction().equals(IntentBroadcastReceiverGateway.INTENT_PROGRESS_REPLICATION)) {
            bundle.putString(CALLBACK_FIRST_RUN_PROGRESS, CALLBACK_FIRST_RUN_PROGRESS);

            // Missing extras default to 0. For example, an Intent carrying only processed=40
            // yields progressProcessed 40 and progressTotal 0.
            int processed = intent.getIntExtra(IntentBroadcastReceiverGateway.INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED, 0);
            int total = intent.getIntExtra(IntentBroadcastReceiverGateway.INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL, 0);
            bundle.putInt("progressProcessed", processed);
            bundle.putInt("progressTotal", total);

            dispatchIntentBroadcastEvent(bundle);
        }else if(intent.getAction().equals("com.obrolio.DATABASE_CHANGE")) {
            // A missing "document" extra gives null, which is still put and dispatched.
            String doc = intent.getStringExtra("document");
            bundle.putString("document", doc);

            dispatchIntentBroadcastEvent(bundle);
        }else if(intent.getAction().equals(IntentBroadcastReceiverGateway.INTENT_DB_HOUSEKEEPING_START)) {
            bundle.putString(CALLBACK_DB_HOUSKEEPING_START, CALLBACK_DB_HOUSKEEPING_START);
            dispatchIntentBroadcastEvent(bundle);
        }else if(intent.getAction().equals(IntentBroadcastReceiverGateway.INTENT_DB_HOUSEKEEPING_STOP)) {
            bundle.putString(CALLBACK_DB_HOUSKEEPING_STOP, CALLBACK_DB_HOUSKEEPING_STOP);
            dispatchIntentBroadcastEvent(bundle);
        }else if(intent.getAction().equals(IntentBroadcastReceiverGateway.INTENT_DB_RESET_FINISHED)) {
            bundle.putString(CALLBACK_DB_RESET, CALLBACK_DB_RESET);
            dispatchIntentBroadcastEvent(bundle);
        }else if(intent.getAction().equals(IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_PROGRESS)) {
            bundle.putString(CALLBACK_DB_REINDEXING_PROGRESS, CALLBACK_DB_REINDEXING_PROGRESS);
            dispatchIntentBroadcastEvent(bundle);
        }else if(intent.getAction().equals(IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_IDLE)) {
            bundle.putString(CALLBACK_DB_REINDEXING_IDLE, CALLBACK_DB_REINDEXING_IDLE);
            dispatchIntentBroadcastEvent(bundle);
        }
    }
}
