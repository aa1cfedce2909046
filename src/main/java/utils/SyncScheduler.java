package utils;

import com.obrolio.storage.StorageManager;

import app.log.AppLogger;

/**
 * Starts synchronisations of the local databases with the server on request of the screens.
 */
public class SyncScheduler {

    private static final String TAG = SyncScheduler.class.getName();

    /** Pushes the local changes of the system and app databases now. */
    public static final String IMMEDIATELY = "IMMEDIATELY";

    /**
     * With IMMEDIATELY the push replicators ("replicatorPushAll") are started, or restarted when
     * they stopped; pushes stay off while the replication is locked. A failure is only logged so
     * the caller's periodic schedule goes on.
     */
    public void startSync(String mode) {
        if (!IMMEDIATELY.equals(mode)) {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "startSync(): unknown mode " + mode);
            return;
        }
        try {
            StorageManager.getInstance().getReplicationManager().pushAll();
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "startSync(): " + e);
        }
    }
}
