package app.views;

import android.os.Handler;
import android.os.Looper;

import app.log.AppLogger;

import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to all replicators and keeps them while the app is running.
 */
public class ReplicatorRegistry {
    private static final String TAG = "ReplicatorRegistry";
    private static ReplicatorRegistry instance;

    /**
     * Keys are "<database name>_<replicator name>" from buildKey. Values are Replicator wrappers.
     */
    private ConcurrentHashMap replicators = new ConcurrentHashMap();

    // a list of replication listeners, that get triggered when the status of any replicator changes.
    List<Replicator.ReplicatorListener> replicatorListeners = new ArrayList<>();
    /**
     * Replicator's notify methods iterate both lists directly, so they must not change while a
     * notification runs.
     */
    List<Replicator.IdleListener> changeListeners = new ArrayList<>();

    // singleton implementation
    private ReplicatorRegistry() {
    }

    public static ReplicatorRegistry getInstance() {
        if (instance == null) instance = new ReplicatorRegistry();
        return instance;
    }

    /**
     * Builds the registry key from the database name and the replicator name.
     *
     * @param name the replicator name
     * @param d    the database of the replicator
     * @return the key, or null if the database is not ready yet
     */
    private String buildKey(String name, Database d) {
        // A null key makes ConcurrentHashMap lookups throw NullPointerException. Public methods
        // given a null database therefore throw rather than report a miss; only start returns
        // early and stop catches it.
        if (d == null) {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Trying to start replicator " + name + " but database is not ready yet. Aborting");
            return null;
        }
        // Example: database "system" and name "replicatorPullConfigurationSetUpdate" give
        // "system_replicatorPullConfigurationSetUpdate", the key register tests literally.
        return d.getName() + "_" + name;
    }

    /**
     * Adds a listener to the replication registry. A listener is added only if
     * it is not yet present in the collection.
     *
     * @param l the listener to be added.
     */
    public void addListener(Replicator.ReplicatorListener l) {
        // Uses equals, so adding the same listener twice keeps one entry.
        if (!replicatorListeners.contains(l)) {
            this.replicatorListeners.add(l);
        }
    }

    /**
     * Adds a change listener to the replication registry. A listener is added only if
     * it is not yet present in the collection.
     *
     * @param l the listener to be added.
     */
    public void addChangeListener(Replicator.IdleListener l) {
        if (!changeListeners.contains(l)) {
            this.changeListeners.add(l);
        }
    }

    /**
     * Drops the entries without stopping their replications. stopAll stops them first.
     */
    public void clearReplicators() {
        this.replicators.clear();
    }

    public void clearListeners() {
        this.replicatorListeners.clear();
    }

    public void clearChangeListeners() {
        this.changeListeners.clear();
    }


    /**
     * Get the registry of replicators.
     *
     * @return the replicator registry.
     */
    public ConcurrentHashMap getReplicators() {
        return replicators;
    }


    /**
     * Return one single replicator from the registry.
     *
     * @param name the name of the replicator to retrieve
     * @return the replicator object identified by name.
     */
    public Replicator getReplicator(String name, Database d) {
        return (Replicator) replicators.get(buildKey(name, d));
    }

    /**
     * Adds a replicator to the registry, replacing a registered one unless that one is still running.
     *
     * @param r a replicator wrapper object.
     */
    public void register(String name, Replicator r) {
        // Order of checks: if the channel setup changed, the old replication is stopped and
        // replaced. Otherwise a running continuous one, or the running configuration set update,
        // is kept and the new wrapper is discarded. In all other cases the old entry is
        // overwritten without being stopped.
        String key = buildKey(name, r.database);
        if (replicators.get(key) != null) {
            // stop the registered replication if the new replicator differs from it
            if (isDifferent((Replicator) replicators.get(key), r)) {
                ((Replicator) replicators.get(key)).getReplication().stop();
            } else if (((Replicator) replicators.get(key)).getReplication() != null && (((Replicator) replicators.get(key)).getReplication().isContinuous() || key.equals("system_replicatorPullConfigurationSetUpdate"))
                    && ((Replicator) replicators.get(key)).getReplication().isRunning()) {
                AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " already registered, but running. Not inserting.");
                return;
            }
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " already registered, overwriting.");
        }
        // The new Replication is built, with cookies and listener, before the wrapper becomes
        // visible in the map. It is not started here.
        r.createReplication();
        replicators.put(key, r);
    }

    /**
     * Checks if two replicators are different. At the moment it compares only their channels.
     *
     * @return boolean value.
     */
    public boolean isDifferent(Replicator registeredReplicator, Replicator newReplicator) {
        // Only null-ness, channel counts and, for a continuous registered replication, channel
        // contents are compared; order is ignored, and two nulls are not different.
        if (registeredReplicator == null && newReplicator != null || registeredReplicator != null && newReplicator == null) {
            return true;
        } else if (registeredReplicator != null && newReplicator != null) {
            if (registeredReplicator.getChannels() != null && newReplicator.getChannels() == null ||
                    registeredReplicator.getChannels() == null && newReplicator.getChannels() != null) {
                return true;
            }
            if (registeredReplicator.getChannels() != null && newReplicator.getChannels() != null && (registeredReplicator.getChannels().size() != newReplicator.getChannels().size()
                    || registeredReplicator.getReplication() != null && registeredReplicator.getReplication().isContinuous()
                    && !new HashSet(registeredReplicator.getChannels()).equals(new HashSet(newReplicator.getChannels())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops all replicators that are running, and removes them from the registry. This removal is needed in order to
     * avoid accidentally restarted replicators to be reused, e.g. at re-login.
     */
    public void stopAll() {
        // Stopping before clearing leaves no running replication without a registry entry.
        stopAllReplications();
        replicators.clear();
        AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "All replicators stopped and removed.");
    }

    public void unregister(String name, Database d) {
        // This must run before remove, since stop looks the replicator up in the map. Reversed, it
        // would log "not found" and keep running.
        stop(name, d);
        String key = buildKey(name, d);
        replicators.remove(key);
        AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator " + key + " stopped and removed.");

    }

    public void removeByType(Replicator.SyncScope searched) {
        // The loop runs over a snapshot, so other threads changing the map do not affect it.
        Set<Map.Entry<String, Replicator>> set = new HashSet(replicators.entrySet());
        Iterator<Map.Entry<String, Replicator>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Replicator> entry = it.next();
            if (entry.getValue().getScope() == searched) {
                stopByType(searched);
                replicators.remove(entry.getKey());
            }
        }

    }

    /**
     * Detects all unauthorized replicators and restarts them with the current credentials.
     */
    public void restartUnauthorized() {
        try {
            Set<Replicator> unauthorized = new HashSet<>();
            // Unauthorized wrappers are collected from a snapshot first, then restarted one by
            // one.
            Set<Map.Entry<String, Replicator>> set = new HashSet(replicators.entrySet());
            Iterator<Map.Entry<String, Replicator>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Replicator> entry = it.next();
                if (!entry.getValue().isAuthorized()) {
                    unauthorized.add(entry.getValue());
                }
            }
            Iterator<Replicator> uit = unauthorized.iterator();
            while (uit.hasNext()) {
                Replicator r = uit.next();
                // The flag is reset before rebuilding. createReplication applies the current
                // cookies from ReplicationManager, and start goes through the registry so its
                // pull-channel check and lastError reset apply.
                r.setAuthorized(true);
                r.createReplication();
                AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Restarting unauthorized replicator:" + r.getName());
                start(r.getName(), r.database);
            }
        } catch (ConcurrentModificationException e) {
            // A concurrent change retries the whole pass after 200 ms, with no retry limit. Any
            // other exception is only printed.
            e.printStackTrace();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            restartUnauthorized();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Convenient method to restart a replicator given its name.
     * It first stops the replication, then after five seconds resets the last error and starts it again.
     *
     * @param name    The name of the replicator that should be restarted
     * @param couchDb the database to which this replicator refers
     */
    public void restart(String name, final Database couchDb) {

        final String key = buildKey(name, couchDb);
        AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, key + "  RESTART");
        if (!replicators.containsKey(key)) {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " not restarted. Not found");
            return;
        }
        final Set<Map.Entry<String, Replicator>> set = new HashSet(replicators.entrySet());
        Iterator<Map.Entry<String, Replicator>> it = set.iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Replicator> entry = it.next();
            // Stops now and restarts the same Replication object 5000 ms later on the main thread.
            // It is not rebuilt, so its cookies stay as they were.
            if (entry.getKey().equals(key) && entry.getValue().getReplication() != null) {
                entry.getValue().getReplication().stop();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // Read again at run time. If the entry was removed or replaced, or the
                        // replication was cleared in the meantime, nothing is restarted.
                        if(replicators.get(key) == entry.getValue() && entry.getValue().getReplication()!=null) {
                            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " restarting.");

                            entry.getValue().lastError = null;

                            entry.getValue().getReplication().start();
                        }else{
                            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " not found, not restarted.");
                        }
                    }
                }, 5000);
            }
        }

    }

    /**
     * Starts a registered replicator identified by its name and database.
     *
     * @param name The name of the replicator that should be started
     * @param d    the CouchDatabase to which this replicator refers
     */
    public void start(String name, Database d) {

        String key = buildKey(name, d);
        if (key == null) {
            return;
        }
        AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, key + "  START");
        Replicator r1 = (Replicator) replicators.get(key);
        if (r1 != null) {
            Replication r = r1.getReplication();
            if (r != null) {
                // Pull replicators need channels on both the wrapper and the Replication. Push
                // replicators may run without them.
                if (r1.getType() == Replicator.ReplicatorType.PULL && (r1.getChannels() == null || r.getChannels() == null)) {
                    AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + "  is a pull replicator and can not have empty channels. Not started.");
                    return;
                }
                if (!r.isRunning()) {
                    // lastError is cleared right before start, so it only holds errors from this
                    // run.
                    AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " channels before run: " + r.getChannels());
                    //reset lastError.
                    r1.lastError = null;
                    r.start();
                    AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " started");

                } else {
                    AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + " already running");
                }
            } else {
                AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + "  does not have Replication object!");
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + key + "  not found!");
        }
    }


    /**
     * Starts every registered replicator that is not running yet (see start).
     */
    public void startAll() {
        for (Object o : new ArrayList(replicators.values())) {
            Replicator r = (Replicator) o;
            start(r.getName(), r.database);
        }
    }

    public void stopAllReplications() {
        // Entries stay registered; only their replications are stopped.
        Set<Map.Entry<String, Replicator>> set = new HashSet(replicators.entrySet());
        Iterator<Map.Entry<String, Replicator>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Replicator> entry = it.next();
            if (entry.getValue() != null && entry.getValue().getReplication() != null) {
                entry.getValue().getReplication().stop();
            }
        }
    }

    public void stop(String name, Database couchDb) {
        try {
            // The parameter now holds the full key for the logs below. A null database causes a
            // NullPointerException, which is caught and logged as "null not stopped".
            name = buildKey(name, couchDb);
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, name + "  STOP");
            if (!replicators.containsKey(name)) {
                AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + name + " not stopped. Not found");
                return;
            }
            // Iterates a plain copy, so changes to the map during the loop do not affect it.
            Map<String, Replicator> copy = new HashMap(replicators);
            Set<Map.Entry<String, Replicator>> set = copy.entrySet();
            Iterator<Map.Entry<String, Replicator>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Replicator> entry = it.next();
                if (entry.getKey().equals(name) && entry.getValue().getReplication() != null) {
                    entry.getValue().getReplication().stop();
                }
            }
        }catch (Exception e){
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + name + " not stopped. EXCEPTION!");
            e.printStackTrace();
        }
    }

    public void stopByType(Replicator.SyncScope type) {
        Set<Map.Entry<String, Replicator>> set = new HashSet(replicators.entrySet());
        Iterator<Map.Entry<String, Replicator>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Replicator> entry = it.next();
            // Stops every matching replication but keeps the entries in the map.
            if (entry.getValue().getScope() == type && entry.getValue().getReplication() != null) {
                entry.getValue().getReplication().stop();
            }
        }

    }

}
