package app.views;

import com.couchbase.lite.Database;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.ReplicationState;
import com.obrolio.widgets.GnLogin;

import app.auth.ReplicationManager;
import io.reactivex.functions.Consumer;
import app.log.AppLogger;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util2.DatabaseMaintenance;
import app.util2.PreferenceUtils;

/**
 * This objects wraps a Replication object and provides a set of helper functions to get the
 * relevant parameters.
 */
public class Replicator {

    public static final String TAG = "Replicator";
    // the database instance to which this replicator is related
    Database database;

    // the replicator name without the database name
    private String name;
    /**
     * Starts true. ReplicatorRegistry.restartUnauthorized rebuilds every wrapper where it is false
     * and sets it back to true.
     */
    private boolean authorized = true;

    public enum ReplicatorType {
        PUSH, PULL;
    }

    public enum SyncScope {
        TABLE, DATA, SYSTEM, TABLEANDDATA;
    }

    private ReplicatorType type;
    private SyncScope scope;

    private boolean continuous;
    private List channels;
    private String filterName;

    private String filterParams;

    // convenient reference to the Replication object.
    private Replication replication;

    /**
     * The change listener writes this on any error event. The registry clears it before each start
     * or restart.
     */
    public Throwable lastError = null;

    // lifecycle methods

    /**
     * Instantiate a Replicator.
     *
     * @param database       the database to which this replicator is connected
     * @param name           the name of the replicator
     * @param replicatorType PUSH or PULL
     * @param dataorsystem   the sync scope of the replicator
     * @param continuous     make the replicator continuous or not
     * @param channels       a list of couch channels to be replicated
     */
    public Replicator(Database database, String name, Replicator.ReplicatorType replicatorType, Replicator.SyncScope dataorsystem, boolean continuous,
                      List channels, String filter, String filterParams) {
        this.database = database;
        this.name = name;
        this.type = replicatorType;
        this.scope = dataorsystem;
        this.continuous = continuous;
        this.channels = channels;
        this.filterName = filter;
        this.filterParams = filterParams;
        // This must come after type is assigned, since only PUSH wrappers get a heartbeat. It
        // begins at construction, before any registration.
        startHeartbeat();
    }



    /**
     * Apply a set of cookies to the current replicator (to avoid having to pass all credentials
     * again).
     *
     * @param r the Replication object to set the cookies
     */
    private void applyCookies(Replication r) {
        Map<String, String> cookies = ReplicationManager.replicationDetails.getReplicationCookies();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            try {
                // Each cookie is removed before being set again. A failing removal is ignored so
                // the new value is still set. Only cookie names are logged, never values.
                r.deleteCookie(entry.getKey());
            } catch (Exception ignored) {
            }
            r.setCookie(entry.getKey(), entry.getValue(), null, null, true, true);
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicator: " + this.getName() + ", cookie:" + entry.getKey());
        }
    }

    /**
     * Attaches a change listener to the replication unless it already has one.
     * This guarantees that the listener is not added twice.
     */
    private void attachChangeListener() {
        // The check reads the Replication's private changeListeners field. createReplication
        // always builds a new Replication, so each one gets exactly this one listener.
        if (hasNoChangeListeners(getReplication())) {
            getReplication().addChangeListener(new Replication.ChangeListener() {
                // True when the previous event carried a transition. A RUNNING to IDLE transition
                // that directly follows another transition is therefore not reported as idle.
                boolean wasTransitioning = false;
                @Override
                public void changed(Replication.ChangeEvent event) {
                    logEvent(event, name);
                    // An event carrying an error is stored in lastError and ends here, so no
                    // listener is notified for it, except onRemoved for a 401.
                    if(event.getError()!=null){
                    	lastError = event.getError();
                    }
                    if ( isUnauthorized(event) ) {
                        // mark the replicator
                        setAuthorized(false);
                        // stop the replication
                        getReplication().stop();
                        Replicator.this.notifyRemoved();
                        return;
                    }
                    if(event.getError()!=null){
                        return;
                    }

                    // Active is reported only for continuous replications that are not idle.
                    if(getReplication()!=null)
                    if(getReplication().isContinuous()) {
                        if (event.getSource().getStatus() != Replication.ReplicationStatus.REPLICATION_IDLE) {
                            notifyActive();
                        }
                    }

                    // Idle is reported only for a RUNNING to IDLE transition with no pending
                    // document IDs (null or empty) and no transition on the previous event.
                    if (event.getTransition() != null && event.getTransition().getSource() == ReplicationState.RUNNING
                            && event.getTransition().getDestination() == ReplicationState.IDLE
                            && (getReplication().getPendingDocumentIDs() == null || (getReplication().getPendingDocumentIDs() != null && getReplication().getPendingDocumentIDs().size() == 0))
                            && !wasTransitioning) {

                        notifyIdle(event);
                    }

                    // Each event that gets this far notifies exactly one of stopped or progress.
                    if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                        notifyStopped();
                    } else {
                        notifyProgress(event);
                    }
                    if (event.getTransition() != null) {
                        wasTransitioning = true;
                    } else {
                        wasTransitioning = false;
                    }
                }
            });
        }
    }

    public void compactDatabase(){
        if(GnLogin.loggedInUser != null) {
            if(getReplication()!=null&&getReplication().getStatus()==Replication.ReplicationStatus.REPLICATION_IDLE) {
                // Compacts at most once per 24 h (86,400,000 ms) per database name, only while a
                // user is logged in and the replication is idle. The default 0 makes the first
                // check compact.
                if(PreferenceUtils.getLong(database.getName()+"_LAST_COMPACTION",0L)<new Date().getTime()-24*60*60*1000) {
                    // The timestamp is stored before compacting, so a compaction that throws is
                    // not retried for another 24 h.
                    PreferenceUtils.putLong(database.getName()+"_LAST_COMPACTION", (new Date().getTime()));
                    DatabaseMaintenance.compactDatabase(database, GnLogin.loggedInUser.getUserId());
                    DatabaseMaintenance.executeModificationRequestsCleanup(database);
                }
            }
        }
    }

    private String buildName(String originalName1, Database d) {
        return d.getName() + "_" + originalName1;
    }

    private boolean hasNoChangeListeners(Object r) {
        try {
            // getDeclaredField only sees fields declared on the exact runtime class. If the field
            // is absent or unreadable, true is returned and a listener is attached anyway.
            Field f = r.getClass().getDeclaredField("changeListeners");
            f.setAccessible(true);
            Collection c = (Collection) f.get(r);
            if (c == null || c.size() == 0) return true;
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
            // in the unlikely case that we cannot retrieve the changeListeners collection, we assume there are none
            return true;
        }
        return false;
    }

    /**
     * Logs a replication change event.
     */
    private void logEvent(Replication.ChangeEvent event, String originalName) {
        try {
            ArrayList<String> docIds = null;

            // Failures while building the log text are only printed. The per-document logging
            // below is outside the try, so its exceptions reach the change listener.
            if(event.getSource().getDocIds()!=null) {
                docIds = new ArrayList<String>(event.getSource().getDocIds());
            }

            String event4Log = "\nREPLICATOR: " + buildName(originalName, database) +
                    "\nDATABASE: " + event.getSource().getLocalDatabase().getName() +
                    "\nCHANNELS: " + event.getSource().getFilterParams() +
                    "\nCH.COUNT: " + event.getChangeCount() + ", COMPL.CH.COUNT: " + event.getCompletedChangeCount() +
                    ", ERROR: " + event.getError() +
                    "\nSTATUS: " + event.getSource().getStatus() +
                    ", HEADERS: " + event.getSource().getHeaders() +
                    ", LAST ERROR: " + event.getSource().getLastError() +
                    ", DOC IDS: " + docIds + "]" +
                    "\nTRANSITION: " + (event.getTransition() != null ? "(" +
                            "trigger: " + event.getTransition().getTrigger() +
                            ", source: " + event.getTransition().getSource() +
                            ", destination: " + event.getTransition().getDestination()
                            + ")" : "null");
            AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, event4Log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(event.getSource().getDocIds()!=null) {
            for (String docId : new ArrayList<String>(event.getSource().getDocIds())) {
                // Logs every field of each listed document, so its full content ends up in the
                // replication log.
                RevisionInternal rev = database.getDocument(docId, null, true);
                if (rev != null) {
                    String id = rev.getDocID();
                    String revId = rev.getRevID();
                    String p = String.valueOf(rev.getProperties());
                    AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "DOC: _id=" + id + ", _rev=" + revId + "\n" + "fields=" + p);
                }
            }
        }
    }

    public void createReplication() {
        try {
            // Any previous Replication is stopped and dropped first, so a wrapper owns at most
            // one.
            if (replication != null) {
                //stop replication if any:
                replication.stop();
                replication = null;
            }
            // Push replications always get the filter name, even a null one; pulls never do. Each
            // pull resumes from its own checkpoint, which Couchbase Lite keeps in the database.
            if (type == ReplicatorType.PUSH) {
                AppLogger.log(AppLogger.LogGroup.REPLICATION, "REPLICATIONTEST", name + " : " + null + " : false");
                replication = database.createPushReplication(new URL(ReplicationManager.replicationDetails.getUrl()));
                replication.setFilter(filterName);
            } else if (name.equals("replicatorPullAllTablesFirstRun") || name.equals("replicatorPullAllDataFirstRun")) {//first pulls
                AppLogger.log(AppLogger.LogGroup.REPLICATION, "REPLICATIONTEST", name + " : " + null + " : false");
                replication = database.createPullReplication(new URL(ReplicationManager.replicationDetails.getUrl()));
            } else {//all other pulls
                AppLogger.log(AppLogger.LogGroup.REPLICATION, "REPLICATIONTEST", name + " : " + PreferenceUtils.getString(database.getName() + "_PULL_FIRST_SEQUENCE_END",null) + " : true");
                replication = database.createPullReplication(new URL(ReplicationManager.replicationDetails.getUrl()));
            }
            // A null channel list leaves the channels unset, and start() then refuses to run a
            // pull replicator.
            if (channels != null) {
                replication.setChannels(channels);
            }
            applyCookies(replication);
            replication.setContinuous(continuous);
            // Nothing here starts the replication.
            attachChangeListener();
        } catch (MalformedURLException e) {
            // Any failure, including a malformed URL, is only printed and can leave replication
            // null, which start() then reports.
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // listener support

    /**
     * This interface collects all listener methods that can be triggered by a replication change
     * event.
     */
    public interface ReplicatorListener {

        public void onStopped(Database couchDb,Replicator replicator);
        public void onActive(String replicatorName);
        public void onProgress(String replicatorName, Replication.ChangeEvent event, int changesCount, int totalChanges);
        public void onRemoved(String replicatorName);

    }

    public interface IdleListener {
        public void onIdle(Replication.ChangeEvent event, String replicatorName);
    }

    public void notifyStopped() {
        // The notify methods iterate the registry's shared lists directly, so a listener must not
        // add or clear listeners inside its callback.
        for (ReplicatorListener l : ReplicatorRegistry.getInstance().replicatorListeners) {
            l.onStopped(this.database,this);
        }

    }

    public void notifyIdle(Replication.ChangeEvent event) {
        for (IdleListener l : ReplicatorRegistry.getInstance().changeListeners) {
            l.onIdle(event, getName());
        }

    }

    public void notifyActive() {
        for (ReplicatorListener l : ReplicatorRegistry.getInstance().replicatorListeners) {
            l.onActive(getName());
        }
    }

    public void notifyProgress(Replication.ChangeEvent event) {
        for (ReplicatorListener l : ReplicatorRegistry.getInstance().replicatorListeners) {
            l.onProgress(getName(), event, event.getSource().getCompletedChangesCount(), event.getSource().getChangesCount());
        }
    }

    public void notifyRemoved() {
        for (ReplicatorListener l : ReplicatorRegistry.getInstance().replicatorListeners) {
            l.onRemoved(getName());
        }
    }


    /**
     * @return the filter parameters
     */
    public String getFilterParams() {
        return filterParams;
    }


    /**
     * @return the channels
     */
    public List getChannels() {
        return channels;
    }

    /**
     * @return the replication object related to this replicator.
     */
    public Replication getReplication() {
        return replication;
    }

    /**
     * @return the type
     */
    public ReplicatorType getType() {
        return type;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the scope
     */
    public SyncScope getScope() {
        return scope;
    }

    /**
     * Returns false after the replicator was stopped because of an unauthorized session.
     *
     * @return authorized
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Returns true if the replicator has encountered an error due to a unauthorized session.
     *
     * @param event the ChangeEvent that was triggered when the change occurred
     * @return true if the error is a 401 response
     */
    public boolean isUnauthorized(Replication.ChangeEvent event) {
        // Only a RemoteRequestResponseException with code 401 counts. Other errors and codes, e.g.
        // 403, return false.
        if (event.getError() != null) {
            Throwable error = event.getError();
            if (error instanceof RemoteRequestResponseException) {
                if (((RemoteRequestResponseException) error).getCode() == 401) {
                    AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Unauthorized replicator: " + getName());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the authorized property.
     *
     * @param authorized the new property value
     */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * Sets the Replication object.
     *
     * @param r the replication object to set.
     */
    public void setReplication(Replication r){
        this.replication = r;
    }

    Disposable heartbeat;
    public void startHeartbeat(){
        // The first tick fires immediately, then one every 60 seconds.
        if(type==Replicator.ReplicatorType.PUSH){
            // every 60 seconds a push replicator checks whether the database should be compacted
            heartbeat = Observable.interval(0L,60L, TimeUnit.SECONDS).subscribe(new Consumer() {
                public void onTick(Long elapsed) {
                    // Each tick runs compactDatabase on a new thread, outside the timer callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            compactDatabase();
                        }
                    }).start();
                }

                @Override
                public void accept(Object o) {
                    onTick((Long) o);
                }
            });
        }
    }
}
