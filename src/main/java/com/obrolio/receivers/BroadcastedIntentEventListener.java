package com.obrolio.receivers;

import android.content.Intent;

/**
 * Receives the intents that BroadcastsIntentHandler (and IntentHandler) hand on to their
 * registered listeners.
 */
public interface BroadcastedIntentEventListener {

    void newBroadcastIntentArrived(Intent intent);
}
