/*
 * Builds the singleton lazily in getInstance, and close clears its listeners before dropping it.
 * Unlike BroadcastsIntentHandler, a listener that throws here stops the loop, and the exception
 * reaches the caller of resolveIntent. checkIfEventListenerExistsAsClass reports whether any
 * registered listener has exactly the given listener's runtime class.
 */
package com.obrolio.receivers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that forwards Intents with a non-null action to every registered BroadcastedIntentEventListener.
 */
public class IntentHandler {

    private static IntentHandler INSTANCE = null;
    private List<BroadcastedIntentEventListener> intentListeners;

    public static void close(){
        if(INSTANCE!=null) {
            if(INSTANCE.intentListeners!=null)
                INSTANCE.intentListeners.clear();

            INSTANCE=null;
        }
    }

    public static IntentHandler getInstance(){
        if( INSTANCE==null)
            synchronized ( IntentHandler.class ){
                // The second check runs under the class lock, so two threads racing past the first
                // check still create only one instance.
                if( INSTANCE ==null)
                    try{
                        INSTANCE = new IntentHandler();
                    }catch(Exception e){e.printStackTrace();}
            }

        return INSTANCE;
    }

    private void notifyIntentEventListeners(Intent i) {
        if (intentListeners != null) {
            // The copy lets listeners register or unregister during their callback without a
            // ConcurrentModificationException.
            ArrayList<BroadcastedIntentEventListener> listeners = new ArrayList<BroadcastedIntentEventListener>(intentListeners);
            for (BroadcastedIntentEventListener listener : listeners) {
                listener.newBroadcastIntentArrived(i);
            }
        }
    }

    public void addIntentEventListener(BroadcastedIntentEventListener listener) {
        if (intentListeners == null) {
            intentListeners = new ArrayList<BroadcastedIntentEventListener>();
        }
        if (!intentListeners.contains(listener))
            intentListeners.add(listener);
    }

    /**
     * Compares exact runtime classes, so a subclass instance does not match its parent class.
     * Returns false when no listener has ever been added.
     */
    public boolean checkIfEventListenerExistsAsClass(BroadcastedIntentEventListener listener) {
        if (intentListeners == null)
            return false;
        for (BroadcastedIntentEventListener l : intentListeners) {
            if (l.getClass().equals(listener.getClass()))
                return true;
        }
        return false;
    }

    public void resolveIntent(Intent i) {
        if (i.getAction() != null)
            notifyIntentEventListeners(i);
    }
}
