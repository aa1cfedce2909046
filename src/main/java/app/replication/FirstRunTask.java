/*
 * Started by ReplicationManager when the first-run data pull stops, it polls once a second until
 * no first-run data replicator is running or holding an error. It then broadcasts first-run
 * progress, pauses one second, announces the reindex start and hands itself to a new
 * FirstRunFinisher thread.
 */
package app.replication;

import com.couchbase.lite.Database;

import app.auth.ReplicationNotifier;

import app.views.Replicator;

class FirstRunTask implements Runnable {

    final ReplicationManager manager;
    final Replicator replicator;
    final String replicatorName;
    final Database database;

    FirstRunTask(ReplicationManager manager, Replicator replicator, String replicatorName, Database database) {
        this.manager = manager;
        this.replicator = replicator;
        this.replicatorName = replicatorName;
        this.database = database;
    }

    @Override
    public void run() {
        while (!ReplicationManager.isSyncIdle(manager)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ReplicationNotifier.broadcastFirstRunProgress(true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ReplicationManager.announceReindexStart();
        new Thread(new FirstRunFinisher(this)).start();
    }

}
