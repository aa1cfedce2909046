/*
 * Collects row writes, updates and deletes in insertion order and commits them grouped by database
 * name, each group running inside that database's own transaction on a separate thread.
 * addTransaction appends to a lazily created LinkedHashSet. commitTransactions gathers the
 * distinct database names and starts one thread per name, and each thread runs executeForDatabase
 * inside runInTransaction. The threads share two ConcurrentHashMaps: in resultStatuses each group
 * posts its own outcome and then polls until every group has posted, and in finishedTransactions
 * each thread stores its final result, which the calling thread polls for every 200 ms. The commit
 * succeeds only if every database's result is true.
 */
package com.obrolio.storage;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;

import app.log.AppLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionQueue {

    /**
     * Kind of queued operation. Each PendingTransaction constructor fixes it, and
     * executeForDatabase picks the StorageManager call from it.
     */
    enum TransactionType {
        WRITE, UPDATE, DELETE, QUERY
    }

    /**
     * One queued operation. The class does not override equals or hashCode, so sets compare
     * entries by identity.
     */
    public class PendingTransaction {

        AgUser user;

        TransactionType type;

        String databaseName;

        String rowKey;

        String tableName;

        Table table;

        Map values;

        /**
         * Builds a DELETE entry that carries only the database and row key. Table name, table and
         * values stay null, so the failure log in executeForDatabase prints null for them.
         */
        PendingTransaction(String databaseName, String rowKey) {
            this.databaseName = databaseName;
            this.type = TransactionType.DELETE;
            this.rowKey = rowKey;
        }

        /**
         * Builds a WRITE entry. rowKey stays null because writeRow receives only the table and the
         * values.
         */
        PendingTransaction(String databaseName, String tableName, Table table, Map row, StorageHelper content, AgUser user) {
            this.type = TransactionType.WRITE;
            this.databaseName = databaseName;
            this.tableName = tableName;
            this.table = table;
            this.values = row;
            this.user = user;
        }

        /**
         * Builds an UPDATE entry. rowKey is stored, but executeForDatabase passes updateRow only
         * the table and the values.
         */
        PendingTransaction(String databaseName, String tableName, String rowKey, Table table, Map row, AgUser user) {
            this.type = TransactionType.UPDATE;
            this.databaseName = databaseName;
            this.tableName = tableName;
            this.table = table;
            this.rowKey = rowKey;
            this.values = row;
            this.user = user;
        }

        TransactionType getType() {
            return type;
        }

        public String getTableName() {
            return tableName;
        }

        public Table getTable() {
            return table;
        }

        public StorageHelper getContent() {
            return null;
        }

        public Map getValues() {
            return this.values;
        }

        public String getDatabaseName() {
            return databaseName;
        }
    }

    private static final String TAG = "TransactionQueue";


    /**
     * Insertion-ordered pending operations, created on the first addTransaction. Null means
     * nothing was ever added, which commitTransactions reports as failure. clearTransactions
     * leaves an empty set, which commits with success because no threads start and the wait loop
     * ends at once.
     */
    private Set<PendingTransaction> pendingTransactions = null;

    /**
     * Runs this database's entries in queue order and stops at the first storage call that returns
     * false. It then posts the outcome into the shared status map and blocks until every database
     * in allDatabasesInQueue has posted. It returns false if any posted result is false, so the
     * callback of a database that succeeded still returns false when another database failed. It
     * walks the whole shared set and skips entries that belong to other databases.
     */
    private boolean executeForDatabase(final String databaseName, final Map<String, Boolean> finishedTransactions, Set<String> allDatabasesInQueue) {
        boolean shouldCommitAllTransactions = true;
        for (PendingTransaction pendingTransaction : pendingTransactions) {

            // Checked before the next entry is handled, so after a failure it logs the entry that
            // will not run, which may belong to another database, and stops.
            if (!shouldCommitAllTransactions) {
                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Transaction failed, " +
                        "transaction table name: " + pendingTransaction.getTableName() + ", " +
                        "transaction entry: " + pendingTransaction.getValues());
                break;
            }

            if (pendingTransaction.databaseName.equals(databaseName)) {
                if (pendingTransaction.getType() == TransactionType.WRITE) {
                    shouldCommitAllTransactions = StorageManager.getInstance().writeRow(pendingTransaction.getDatabaseName(),
                            pendingTransaction.getTableName(),
                            pendingTransaction.getTable(),
                            pendingTransaction.getValues(),
                            true);
                } else if (pendingTransaction.getType() == TransactionType.UPDATE) {
                    shouldCommitAllTransactions = StorageManager.getInstance().updateRow(pendingTransaction.getDatabaseName(),
                            pendingTransaction.getTableName(), pendingTransaction.getTable(),
                            pendingTransaction.getValues(), true);
                } else if (pendingTransaction.getType() == TransactionType.DELETE) {
                    shouldCommitAllTransactions = StorageManager.getInstance().deleteRow(pendingTransaction.getDatabaseName(), pendingTransaction.rowKey, true);
                } else if (pendingTransaction.getType() == TransactionType.QUERY) {
                    // Query entries always end in a NullPointerException.
                    StorageManager.getInstance();
                    pendingTransaction.getContent();
                    throw null;
                }
            }
        }
        // Posting before waiting lets the other threads see this result. A database whose thread
        // threw before this point gets false from the catch in commitTransactions instead.
        finishedTransactions.put(databaseName, shouldCommitAllTransactions);
        // Waits in 200 ms steps. An interrupt is printed and the wait goes on.
        while (finishedTransactions.size() != allDatabasesInQueue.size()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for (String completeTransactionDescription : finishedTransactions.keySet()) {
            if (!finishedTransactions.get(completeTransactionDescription)) {
                shouldCommitAllTransactions = false;
                break;
            }
        }
        return shouldCommitAllTransactions;
    }

    /**
     * Duplicates are found by identity only, so adding the same instance twice logs a message and
     * keeps one copy, while two equal-looking entries are both kept.
     */
    void addTransaction(PendingTransaction pendingTransaction) {
        if (pendingTransactions == null) {
            pendingTransactions = new LinkedHashSet<>();
        }
        if (!pendingTransactions.contains(pendingTransaction)) {
            pendingTransactions.add(pendingTransaction);
        } else {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Row already added to pending transactions, skipping.");
        }
    }

    public void clearTransactions() {
        if (pendingTransactions != null) {
            pendingTransactions.clear();
        }
    }

    /**
     * Returns false when nothing was ever queued and true for an empty queue. The queue is not
     * cleared afterwards, so a second call runs the same entries again.
     */
    public boolean commitTransactions() {
        if (pendingTransactions == null) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "No transactions in queue, aborting.");
            return false;
        }
        boolean allTransactionsSuccessful = true;
        // The distinct names set how many threads start and how many results each wait loop
        // expects. For example, entries for databases A, B, A give two threads.
        Set<String> databaseNames = new HashSet<>();
        for (PendingTransaction pendingTransaction : pendingTransactions) {
            databaseNames.add(pendingTransaction.databaseName);
        }
        final Map<String, Boolean> finishedTransactions = new ConcurrentHashMap<>();
        // resultStatuses is the map that each executeForDatabase posts to and waits on.
        // finishedTransactions holds each thread's final value for the loop below.
        final Map<String, Boolean> resultStatuses = new ConcurrentHashMap<>();
        for (final String databaseName : databaseNames) {
            // Each database runs its transaction on its own thread, since every one waits for the
            // others' results before it ends. The result of runInTransaction is stored for each
            // database, keyed by database name.
            new Thread(() -> {
                try {
                    finishedTransactions.put(databaseName, StorageManager.getInstance().getDatabaseProvider().getDatabase(databaseName).runInTransaction(() -> executeForDatabase(databaseName, resultStatuses, databaseNames)));
                } catch (RuntimeException e) {
                    AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Transaction failed for database: " + databaseName + ", " + e);
                    // putIfAbsent keeps a result that executeForDatabase already posted; otherwise
                    // it records false so the other threads' waits can end.
                    resultStatuses.putIfAbsent(databaseName, false);
                    finishedTransactions.put(databaseName, false);
                }
            }).start();
        }
        // Blocks the calling thread until every database thread has stored a result, checking
        // every 200 ms.
        while (finishedTransactions.size() != databaseNames.size()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Any single false result makes the whole commit false.
        for (String completeTransactionDescription : finishedTransactions.keySet()) {
            if (!finishedTransactions.get(completeTransactionDescription)) {
                allTransactionsSuccessful = false;
                break;
            }
        }

        return allTransactionsSuccessful;
    }
}
