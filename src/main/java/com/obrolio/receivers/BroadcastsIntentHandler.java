/*
 * Keeps one shared list of BroadcastedIntentEventListener objects and passes each incoming Intent
 * to all of them. Callers get the lazily created singleton from getInstance, register listeners on
 * it, and hand Intents to resolveIntent, which drops any Intent without an action. close empties
 * the list and discards the instance, so the next getInstance starts with no listeners.
 */
package com.obrolio.receivers;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BroadcastsIntentHandler {
	private static final String TAG = BroadcastsIntentHandler.class.getName();

    private static BroadcastsIntentHandler INSTANCE = null;
    private List<BroadcastedIntentEventListener> intentListeners;

    /**
     * The list is cleared before the instance is dropped, so code still holding the old reference
     * stops delivering to those listeners too.
     */
    public static void close(){
        if(INSTANCE!=null) {
            if(INSTANCE.intentListeners!=null)
                INSTANCE.intentListeners.clear();

            INSTANCE=null;
        }
    }

    /**
     * The unlocked check skips locking once the instance exists, and the check inside the lock
     * stops two threads from each creating one.
     */
    public static BroadcastsIntentHandler getInstance(){
        if( INSTANCE==null)
            synchronized ( BroadcastsIntentHandler.class ){
                if( INSTANCE ==null)
                    try{
                        INSTANCE = new BroadcastsIntentHandler();
                    }catch(Exception e){e.printStackTrace();}
            }

        return INSTANCE;
    }

    private void notifyIntentEventListeners(Intent i) {
        if (i.getAction().equals("com.obrolio.CONFIGURATION_REPLICATED"))
            Log.e(TAG, "REDEPLOY APP NOTIFY INTENT LISTENERS:"+i.getStringExtra("appId"));

        if (intentListeners != null) {
            // Iterating a copy lets a listener add or remove listeners during its callback. A
            // listener that throws is logged and the remaining listeners still run.
            ArrayList<BroadcastedIntentEventListener> listeners = new ArrayList<BroadcastedIntentEventListener>(intentListeners);
            for (BroadcastedIntentEventListener listener : listeners) {
                try {
                    if (listener != null) {
                        listener.newBroadcastIntentArrived(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void addBroadcastedIntentEventListener(BroadcastedIntentEventListener listener) {
        if (intentListeners == null) {
            intentListeners = new ArrayList<BroadcastedIntentEventListener>();
        }

        // Duplicates are ignored, so a listener receives each Intent once.
        if (!intentListeners.contains(listener))
            intentListeners.add(listener);
    }

    public void removeBroadcastedIntentEventListener(BroadcastedIntentEventListener listener) {
        if (intentListeners != null)
            intentListeners.remove(listener);
    }

    public void resolveIntent(Intent i) {
        if (i.getAction() != null)
            notifyIntentEventListeners(i);
    }
}
