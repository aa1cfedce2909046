/*
 * Finishes a first-run data pull on its own thread once FirstRunTask has seen the sync go idle. It
 * first reindexes the app databases. If the task's replicator is the registry's first-run data
 * replicator, it also records the per-user first-run flag, broadcasts completion, waits for a
 * logged-in user and starts the geofence pull when that user's company has the geofences table.
 * Whether or not that branch runs, it then stops the first-run replicator and starts the
 * continuous table, data and update-request pulls for the same database, passing the replicator's
 * filter params as the appId.
 */
package app.replication;

import android.content.Intent;

import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnLogin;

import app.log.AppLogger;

import java.util.concurrent.ConcurrentHashMap;

import app.views.Replicator;
import app.views.ReplicatorRegistry;

class FirstRunFinisher implements Runnable {

    final FirstRunTask task;

    FirstRunFinisher(FirstRunTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        // Reindexing comes first, so views are current before the flag is saved and the continuous
        // pulls start; reindexAll also sends the reindex-idle broadcast when it ends.
        ReplicationManager.reindexAll();
        Replicator dataReplicator = null;
        // The registry's map is copied and the copy is searched; the first replicator whose name
        // ends with the first-run data name is taken, and if none matches dataReplicator stays
        // null.
        ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<>(ReplicatorRegistry.getInstance().getReplicators());
        for (Replicator r : replicators.values()) {

            if (r.getName().endsWith("replicatorPullAllDataFirstRun")) {
                dataReplicator = r;
                break;
            }
        }

        //only after each replicator finishes first run set appropriate flag!
        if (task.replicator == dataReplicator) {
            // This is a reference comparison, so the flag, the completion broadcast and the
            // geofence start happen only when the finishing task holds that same registered
            // first-run data replicator instance.
            ReplicationManager.saveFirstRunFlagFor(task.manager, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            AppLogger.log(AppLogger.LogGroup.REPLICATION, ReplicationManager.getTag(), "First run flag set for app: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

            Intent i = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
            i.setAction("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE");
            StorageManager.getInstance().getContext().sendBroadcast(i);


            AppLogger.log(AppLogger.LogGroup.REPLICATION, ReplicationManager.getTag(), "Replicator: " + task.replicatorName + ", initial replication complete");

            if (GnLogin.loggedInUser == null) {
                // Blocks this thread and polls once a second until a user is logged in, because
                // the geofence lookup below reads that user's company.
                while (GnLogin.loggedInUser == null) {
                    try {
                        Thread.sleep(1000);
                        AppLogger.log(AppLogger.LogGroup.CONNECTION, ReplicationManager.getTag(), "Waiting to receive user that logged in.");
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }


            }
            AbstractAgDocument geofencesDocument = StorageManager.getInstance().getTableRepository("system").getTableByCompanyAndAppIdAndName(GnLogin.loggedInUser.getCompany(), "system", "SystemGeofences");

            if (geofencesDocument != null) {

                // The geofence pull is started only when the SystemGeofences table already exists
                // for the user's company in the system repository.
                task.manager.startGeofencesPull();

            }
        }


        ReplicatorRegistry r = ReplicatorRegistry.getInstance();
        // The one-shot first-run replicator is stopped before the continuous pulls for the same
        // database are registered.
        r.stop(task.replicatorName, task.database);

        task.manager.startTablesPull(task.database, task.replicator.getFilterParams());
        task.manager.startContinuousDataPull(task.database, task.replicator.getFilterParams());

        task.manager.startUpdateRequestsPull(task.database);


    }

}
