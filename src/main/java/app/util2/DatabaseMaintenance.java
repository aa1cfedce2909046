/*
 * Cleans up Couchbase Lite databases by purging or deleting local documents and by reconciling
 * modification requests with a server. compactDatabase runs the main pass. It purges documents of
 * non-replicated tables, deletes command-execution requests in the "system" database, then walks
 * every document (tombstones included), purging deleted ones and passing each through the purge
 * filters before compacting. A purge filter rule has an app id, table ids and a query string:
 * purgeFiltersExecution splits the query into clauses, matchesFilterClause tests each clause, and
 * parseRelativeTime turns date placeholders into UTC epoch millis.
 * executeModificationRequestsCleanup separately posts request ids to a server in chunks and acts
 * on the status returned for each document. Exceptions inside the try blocks are printed and
 * swallowed, so callers get no error signal.
 */
package app.util2;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.PurgeFilterLoader;
import com.obrolio.storage.StorageManager;
import app.filters.FilterRule;
import app.log.AppLogger;
import app.storage.AppDirectories;
import app.views.DatabaseManager;
import launcher.LauncherUrls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no instance state; being abstract, it cannot be instantiated
 * directly.
 */
public abstract class DatabaseMaintenance {

    //region Fields
    private static final String logTag = "DatabaseMaintenance";
    //endregion

    public static void compactDatabase(Database db, String userId) {
        // The table purge and the request deletion run before the all-documents query is created,
        // so documents they purge are not met again by the scan below.
        try {
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "compactDatabase() START: " + db.getName());

            // Purges documents of tables whose replication type is TABLE, except tables named in
            // the settings exclusion list.
            purgeNonReplicatedTables(db);

            // Always works on the "system" database, whatever database was passed in.
            deleteCommandExecutionRequests();

            Query allDocsQuery = db.createAllDocumentsQuery();
            allDocsQuery.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
            // Without this, tombstones would not be returned and the isDeleted branch below could
            // never purge them.
            allDocsQuery.setIncludeDeleted(true);
            Iterator<QueryRow> iter = allDocsQuery.run();

            // Loaded once per pass and shared by every document in the loop.
            ArrayList<FilterRule> filters = PurgeFilterLoader.getPurgeFilters();

            QueryRow row = null;
            Document doc;
            // Counts rows for the log line only.
            int i = 0;
            while (iter.hasNext()) {
                i++;
                row = iter.next();
                doc = row.getDocument();
                if (doc != null) {
                    if (doc.isDeleted()) {
                        doc.purge();
                        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "compactDatabase() Document purged!: " + i + " : " + doc.getId());
                    }

                    // Each non-null document is tested against the rules; the first matching rule
                    // purges it.
                    purgeFiltersExecution(doc, userId, filters);
                }
            }

            // Runs only after every purge in this pass, so the compaction sees the final set of
            // documents.
            db.compact();
        } catch (Exception ex) {
            // The END log in the finally block is written whether or not this was reached.
            ex.printStackTrace();
        } finally {
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "compactDatabase() END: " + db.getName());
        }
    }

    // Resolves a relative date placeholder ($DAYSINPAST_n etc.) to epoch millis at the start of
    // the period (UTC); any other value is parsed as a plain number
    private static long parseRelativeTime(String date) {
        // The count is the text after the first underscore, so "$DAYSINPAST_7" gives 7; a
        // placeholder without an underscore makes index 1 throw, and the exception reaches the
        // caller.
        if (date.startsWith("$DAYSINPAST")) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date());
            int daysInPast = Integer.parseInt(date.split("_")[1]);
            // Example: at Wednesday 15:30 UTC with n = 2, this lands on Monday and the fields
            // below reset it to Monday 00:00:00.000 UTC.
            cal.add(Calendar.DATE, -daysInPast);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        } else if (date.startsWith("$WEEKSINPAST")) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date());
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting dayOfWeek - 1 days
            // reaches Sunday of the current week.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            int weeksInPast = Integer.parseInt(date.split("_")[1]);
            // back to the start of the current week (Sunday), then the given number of weeks
            cal.add(Calendar.DATE, -(dayOfWeek - 1) - weeksInPast * 7);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        } else if (date.startsWith("$MONTHSINPAST")) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date());
            int monthsInPast = Integer.parseInt(date.split("_")[1]);
            cal.add(Calendar.MONTH, -monthsInPast);
            // Example: with n = 1 the result is the first day of last month at 00:00 UTC; n = 0
            // gives the start of the current month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        } else if (date.startsWith("$HALFYEARSINPAST")) {
            int monthsInPast = Integer.parseInt(date.split("_")[1]);
            // n half-years become 6n months; the date is then snapped to January 1 or July 1 of
            // whatever year the subtraction lands in.
            monthsInPast *= 6;
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date());
            cal.add(Calendar.MONTH, -monthsInPast);
            // Example: in October with n = 1, the month becomes April, before July, so the result
            // is January 1 of the same year; in March with n = 1, it becomes September of the
            // previous year, so July 1 of that year.
            if (cal.get(Calendar.MONTH) >= Calendar.JULY) {
                cal.set(Calendar.MONTH, Calendar.JULY);
            } else {
                cal.set(Calendar.MONTH, Calendar.JANUARY);
            }
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        } else if (date.startsWith("$YEARSINPAST")) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date());
            int yearsInPast = Integer.parseInt(date.split("_")[1]);
            // Example: n = 1 gives January 1 of last year at 00:00 UTC.
            cal.add(Calendar.YEAR, -yearsInPast);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        } else {
            // Values without a placeholder must be whole numbers; "1.5" makes Long.parseLong throw
            // NumberFormatException.
            return Long.parseLong(date);
        }
    }

    /**
     * Deletes every document returned by the forDeleteCommandExecutionRequests view in the
     * "system" database; deleting leaves tombstones rather than removing the documents outright.
     */
    public static void deleteCommandExecutionRequests() {
        final Database systemDatabase = StorageManager.getInstance().getDatabaseHelper().getDatabase("system");
        // A missing "system" database is logged under the exception group and ends the method with
        // nothing deleted.
        if (systemDatabase == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "deleteCommandExecutionRequests(): Database instance is empty!!!");
            return;
        }
        // Brings the anonymousCommandExecutionRequests view index up to date in the "system"
        // database before the query runs.
        StorageManager.getInstance().getDatabaseHelper().updateView("system", SyncConstants.couchDbTable + "/anonymousCommandExecutionRequests");

        Query commandExecutionRequestsQuery = systemDatabase.getView(SyncConstants.couchDbTable + "/forDeleteCommandExecutionRequests").createQuery();
        // Map-only: rows come straight from the map function, with no reduce step.
        commandExecutionRequestsQuery.setMapOnly(true);

        QueryEnumerator qEnum = null;
        try {
            qEnum = commandExecutionRequestsQuery.run();
            if (qEnum.getCount() != 0) {
                while (qEnum.hasNext()) {
                    // Each row's document is loaded by id and deleted; an exception here stops the
                    // loop, and the remaining rows stay undeleted.
                    systemDatabase.getExistingDocument(qEnum.next().getDocumentId()).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes and purges every live document whose id starts with "MIRROR" in any letter case,
     * then records a per-database flag in preferences.
     */
    public static void deleteMirrorDocuments(Database oDatabase) {
        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "deleteMirrorDocuments from " + oDatabase.getName() + " - START");
        try {
            Query query = oDatabase.createAllDocumentsQuery();
            // Deleted documents are not included, since this query does not set includeDeleted.
            query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
            Iterator<QueryRow> iter = query.run();

            QueryRow row = null;
            Document doc;
            int i = 0;
            while (iter.hasNext()) {
                i++;
                row = iter.next();
                doc = row.getDocument();
                if (doc != null) {
                    // The upper-case comparison means ids such as "mirror_1" or "Mirror-x" also
                    // match.
                    if (doc.getId().toUpperCase().startsWith("MIRROR")) {
                        doc.delete();
                        // After the delete, the purge also removes the document and its revision
                        // history from the local database.
                        doc.purge();
                        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "deleteMirrorDocuments() from " + oDatabase.getName() + " - Mirror document deleted and purged!: " + i + " : " + doc.getId());
                    }
                }
            }
            // The key is "deleteMirrorDocuments_" plus the database name; it is set only when the
            // loop finishes without an exception.
            PreferenceUtils.putBoolean("deleteMirrorDocuments_" + oDatabase.getName(), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "deleteMirrorDocuments from " + oDatabase.getName() + " - END");
    }

    /**
     * Sends the ids of local modification requests to the server and, based on each returned
     * status, purges, re-saves or keeps the matching local document.
     */
    public static void executeModificationRequestsCleanup(Database db) {
        try {
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - START");

            // The current activity must be a LayoutActivity with an SSO user; without a ticket
            // nothing is sent, because the ticket becomes the Authorization header below.
            if (((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getSsoUser().getTicket() == null) {
                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - ticket is NULL! Aborting...");
                return;
            }

            final Calendar cal = Calendar.getInstance();
            // The cutoff is five months before now in the device's default time zone, unlike the
            // UTC placeholders in parseRelativeTime.
            cal.add(Calendar.MONTH, -5);

            // Null keys select every row of the view; each row's document id is what gets sent to
            // the server.
            QueryEnumerator qEnum = StorageManager.getInstance().getQueryHelper(DatabaseManager.getAppIdFromName(db)).queryEnumerator(SyncConstants.couchDbTable + "/modificationRequestsByOriginalDocId", null);

            boolean success;
            String status;
            if (qEnum != null && qEnum.getCount() > 0) {
                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - active requests: " + qEnum.getCount());
                // Requests are sent to the server in chunks of 100
                int startElement = 0;
                int chunksize = 100;
                // Example: 250 rows are sent as three requests, with indexes 0–99, 100–199 and
                // 200–249; the inner loop breaks once the index passes the last row.
                while (startElement < qEnum.getCount()) {
                    JSONArray postData = new JSONArray();
                    for (int i = startElement; i < startElement + chunksize; i++) {
                        if (i <= qEnum.getCount() - 1) {
                            postData.put(qEnum.getRow(i).getDocumentId());
                        } else {
                            break;
                        }
                    }
                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - requests in chunk: " + postData.length());

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    // The body is a JSON array of document id strings.
                    RequestBody body = RequestBody.create(postData.toString(), JSON);
                    Request request = new Request.Builder()
                            .url(LauncherUrls.getMyConfig("api/ag/modifyRequests/touchDeletedModifyRequests").getUrl())
                            .addHeader("Authorization", ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getSsoUser().getTicket())
                            .post(body)
                            .build();
                    // A new client is built for each chunk; execute() is synchronous, so the
                    // calling thread blocks for up to 60 s to connect and 300 s to read per chunk.
                    Response response = (new OkHttpClient().newBuilder()).connectTimeout(60L, TimeUnit.SECONDS).readTimeout(300L, TimeUnit.SECONDS).build().newCall(request).execute();

                    // The reply must be a JSON array of objects with "id" and an optional
                    // "stateInfo"; any other body throws and ends the whole cleanup, skipping
                    // later chunks.
                    JSONArray jArray = new JSONArray(response.body().string());
                    if (jArray.length() > 0) {
                        for (int i = 0; i
                                < jArray.length(); ++i) {
                            JSONObject itemJSON = jArray.getJSONObject(i);
                            Document doc = StorageManager.getInstance().getDatabaseHelper().getDocument(db, itemJSON.get("id").toString());
                            if (doc != null) {
                                // The age check comes before the server status, so a document with
                                // a timestamp older than the cutoff is purged whatever the server
                                // reported.
                                if (doc.getProperty("timestamp") != null && (Long) doc.getProperty("timestamp") < cal.getTime().getTime()) {
                                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - document older than 5 months, purging: " + doc.getId());
                                    doc.purge();
                                } else {
                                    // Already deleted local documents that are newer than the
                                    // cutoff are left untouched.
                                    if (!doc.isDeleted()) {
                                        success = false;
                                        status = null;
                                        // With no "stateInfo" key, status stays null and the
                                        // document is logged as not owned by the current user.
                                        status = itemJSON.optString("stateInfo", status);
                                        if (status != null) {
                                            switch (status) {
                                                case "DOES_NOT_EXIST":
                                                    success = true;
                                                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - document doesn't exist on the server, touching: " + doc.getId());
                                                    // Saves a new revision carrying the same properties
                                                    // as the current one.
                                                    doc.createRevision().save();
                                                    break;
                                                case "DELETED":
                                                    success = true;
                                                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - document deleted on the server, purging: " + doc.getId());
                                                    doc.purge();
                                                    break;
                                                case "IN_PROGRESS":
                                                    success = true;
                                                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - document is currently processing: " + doc.getId());
                                                    break;
                                            }
                                            // Any status other than the three handled above is
                                            // only logged; the document is kept as it is.
                                            if (!success) {
                                                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - unknown status " + status + ": " + doc.getId());
                                            }
                                        } else {
                                            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - the current user is not the owner of the document, skipping: " + doc.getId());
                                        }
                                    }
                                }
                            } else {
                                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - document doesn't exist locally: " + itemJSON.get("id").toString());
                            }
                        }
                    }

                    // Advancing by the full chunk size ends the outer loop once startElement
                    // reaches or passes the row count.
                    startElement += chunksize;
                }
            }

            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "executeModificationRequestsCleanup - END");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Documents of type "file" are checked against their owner row, not against the rules; every
     * other document is purged by the first rule that matches.
     */
    private static void purgeFiltersExecution(Document doc, String userId, ArrayList<FilterRule> filters) {
        try {
            if (doc.getProperties() != null) {
                // A missing $type becomes "", which sends the document to the rule branch.
                String type = doc.getProperty("$type") != null ? (String) doc.getProperty("$type") : "";
                if (type.equals("file")) {
                    // A file document with no fileOwner property is purged straight away.
                    if (doc.getProperty("fileOwner") != null) {
                        HashMap<String, Object> fileOwner = (HashMap) doc.getProperty("fileOwner");
                        String parentId = (String) fileOwner.get("rowId");
                        // A file whose owner id is missing is kept.
                        if (parentId == null) {
                            return;
                        }

                        Document parentDoc = doc.getDatabase().getExistingDocument(parentId);
                        // A file whose owner document does not exist locally is kept, not purged.
                        if (parentDoc == null) {
                            return;
                        }

                        ArrayList<Object> attachments = (ArrayList) parentDoc.getProperty("$attachments");
                        // A file still listed in its owner's $attachments is kept; otherwise it is
                        // purged below.
                        if (attachments != null && attachments.contains(doc.getId())) {
                            return;
                        }
                    }

                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "purgeFiltersExecution() Attachment purged!: " + doc.getId());
                    doc.purge();
                } else {
                    String docAppId = (String) doc.getProperty("$appId");
                    String docTableId = (String) doc.getProperty("$tableId");

                    // A null or empty rule list leaves every non-file document in place.
                    if (filters != null && filters.size() > 0) {
                        for (FilterRule filterRule : filters) {
                            boolean matches = true;

                            // A null app id on either side does not exclude the rule. A rule that
                            // lists tables matches only documents of those tables, so table
                            // documents and requests (no $tableId) never match it.
                            if (docAppId != null && filterRule.getAppId() != null && !docAppId.equals(filterRule.getAppId())) {
                                matches = false;
                            }

                            // Example: a rule listing tables "T1" and "T2" matches a document
                            // whose $tableId is "T2", and no document whose $tableId is "T3" or
                            // absent.
                            if (matches && filterRule.getTableIds() != null && filterRule.getTableIds().size() > 0) {
                                matches = false;

                                Iterator<String> tableIterator = filterRule.getTableIds().iterator();
                                while (tableIterator.hasNext()) {
                                    String filterTable = tableIterator.next();

                                    if (filterTable.equals(docTableId)) {
                                        matches = true;
                                        break;
                                    }
                                }
                            }

                            if (matches && filterRule.getQuery() != null) {
                                int nrOfConditions = 0;
                                // Clause texts and the operators between them are gathered
                                // separately, so clause k is joined to the running result by
                                // operator k - 1; "doc/a == $TRUE AND doc/b != $NULL" yields two
                                // clauses and one "AND".
                                String[] filterQueryPartsArray = filterRule.getQuery().split("AND|OR");
                                ArrayList<String> logicalConditions = new ArrayList<>();
                                ArrayList<Boolean> evaluations = new ArrayList<>();
                                String currentLogicalOperator = null;
                                Pattern p = Pattern.compile("AND|OR");
                                Matcher m = p.matcher(filterRule.getQuery());
                                while (m.find()) {
                                    logicalConditions.add(m.group());
                                }

                                // Every clause is evaluated up front, with no short-circuiting;
                                // any exception thrown by a clause ends this document's processing
                                // in the catch below.
                                for (String question : filterQueryPartsArray) {
                                    evaluations.add(matchesFilterClause(doc, userId, question));
                                }

                                Boolean result = true;
                                // Clauses combine strictly left to right with no precedence, so "a
                                // OR b AND c" means "(a OR b) AND c".
                                for (Boolean evaluation : evaluations) {
                                    // The first clause seeds the result; each later one is folded
                                    // in with the operator that preceded it.
                                    if (nrOfConditions == 0) {
                                        result = evaluation;
                                    } else {
                                        currentLogicalOperator = logicalConditions.get(nrOfConditions - 1);

                                        if (currentLogicalOperator.equals("AND")) {
                                            if (result && evaluation) {
                                                result = true;
                                            } else {
                                                result = false;
                                            }
                                        } else if (currentLogicalOperator.equals("OR")) {
                                            if (result || evaluation) {
                                                result = true;
                                            } else {
                                                result = false;
                                            }
                                        }
                                    }
                                    nrOfConditions++;
                                }

                                matches = result;
                            }

                            if (matches) {
                                // Purged before logging; the break stops any further rules from
                                // being checked for this document.
                                doc.purge();
                                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "purgeFiltersExecution() FILTER: " + filterRule.getAppId() + " : " + filterRule.getTableIds() + " : " + filterRule.getQuery());
                                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "purgeFiltersExecution() Document purged!: " + doc.getId());

                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception leaves the document unpurged, and the caller moves on to the next one.
            ex.printStackTrace();
        }
    }

    /**
     * Collects the ids of tables replicated as TABLE that are not excluded, then purges every
     * document the documentsByTableId view lists for each of them.
     */
    private static void purgeNonReplicatedTables(Database db) {
        try {
            ArrayList<String> tableIds = new ArrayList<>();
            // Holds only the design-document prefix; the view name is appended where it is used.
            String allTablesViewName = SyncConstants.couchDbTable;

            Query getAllTablesQuery = db.getView(SyncConstants.couchDbTable + "/by_company_and_appId").createQuery();
            getAllTablesQuery.setMapOnly(true);
            Iterator<QueryRow> iter = getAllTablesQuery.run();
            while (iter.hasNext()) {
                QueryRow row = iter.next();
                // Each row's document id is treated as a table id and looked up in the repository
                // for this database's app id.
                Table table = StorageManager.getInstance().getTableRepository(DatabaseManager.getAppIdFromName(db)).getTableById(row.getDocumentId());
                if (table != null && table.getReplicationType() == TableReplicationType.TABLE) {
                    if (isPurgeAllowedForTable(table.getName())) {
                        tableIds.add(table.getId());
                    }
                }
            }

            // Ids are gathered first, so the table listing is complete before any document is
            // purged.
            for (String tableId : tableIds) {
                ArrayList keys = new ArrayList<>();
                keys.add(tableId);
                for (DtRow row : StorageManager.getInstance().getQueryHelper(DatabaseManager.getAppIdFromName(db)).queryViewByKeys(allTablesViewName + "/documentsByTableId", keys).getRows()) {
                    GnValue id = row.get("_id");
                    // The "_id" column of each row is read as text to load the document.
                    Document doc = db.getDocument(id.getValue(DtText.class).getText());
                    if (doc != null) {
                        doc.purge();
                        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "purgeNonReplicatedTables() Document purged! " + doc.getId());
                    }
                }
            }
        } catch (Exception ex) {
            // A failure for one table stops the purge for the remaining tables as well.
            ex.printStackTrace();
        }
    }

    // Evaluates one filter clause of the form "<prefix>/<field> <operator> <value>" against the document
    private static boolean matchesFilterClause(Document doc, String userId, String filterClause) {
        String fieldName = null;
        Object fieldValue = null;
        String operator = null;
        String operatorValue = null;

        // Tokens are runs of non-whitespace: the first is the field path, the second the operator,
        // the third the value; any further tokens are ignored.
        Matcher m2 = Pattern.compile("[^\\s]+").matcher(filterClause);
        while (m2.find()) {
            if (fieldName == null && !m2.group().trim().equals("")) {
                fieldName = m2.group();
                // Keeps the segment after the first slash, so "doc/status" gives "status" and
                // "a/b/c" gives "b"; a path without a slash throws.
                fieldName = fieldName.split("/")[1];
            } else if (operator == null && !m2.group().trim().equals("")) {
                operator = m2.group();
                // A placeholder may stand in the operator position: "doc/created $DAYSINPAST_30"
                // becomes created < midnight UTC thirty days ago.
                if (operator.startsWith("$DAYSINPAST") || operator.startsWith("$WEEKSINPAST") || operator.startsWith("$MONTHSINPAST") ||
                        operator.startsWith("$HALFYEARSINPAST") || operator.startsWith("$YEARSINPAST")) {
                    operatorValue = operator;
                    operator = "<";
                }
            } else if (operatorValue == null && !m2.group().trim().equals("")) {
                operatorValue = m2.group();
            }
        }

        fieldValue = doc.getProperty(fieldName);

        if (fieldValue != null) {
            // Comparison operators parse the field as a double and the value through
            // parseRelativeTime, so the value is either a placeholder or a whole number.
            if (operator.equals("<") || operator.equals("<=") || operator.equals(">") || operator.equals(">=")) {
                double numericValue = Double.parseDouble(fieldValue.toString());
                double operatorRealValue = parseRelativeTime(operatorValue);
                // Example: "doc/count >= 5" with count 7 passes, since 7 is not less than 5; each
                // case returns false only when its comparison fails.
                switch (operator) {
                    case "<":
                        if (numericValue >= operatorRealValue) {
                            return false;
                        }
                        break;
                    case "<=":
                        if (numericValue > operatorRealValue) {
                            return false;
                        }
                        break;
                    case ">":
                        if (numericValue <= operatorRealValue) {
                            return false;
                        }
                        break;
                    case ">=":
                        if (numericValue < operatorRealValue) {
                            return false;
                        }
                        break;
                }
            } else if (operator.equals("==")) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so "$TRUE"
                // fails for values such as "1" or "yes".
                if (operatorValue.equals("$TRUE")) {
                    if (!Boolean.parseBoolean(fieldValue.toString())) {
                        return false;
                    }
                } else if (operatorValue.equals("$FALSE")) {
                    if (Boolean.parseBoolean(fieldValue.toString())) {
                        return false;
                    }
                } else if (operatorValue.equals("$USERID")) {
                    // "$USERID" compares the field's text with the userId passed into
                    // compactDatabase.
                    if (!fieldValue.toString().equals(userId)) {
                        return false;
                    }
                } else if (fieldValue instanceof Double) {
                    Double fieldDouble = (Double) fieldValue;
                    Double operatorDouble = Double.parseDouble(operatorValue);
                    // Doubles are compared by their string forms, so a field of 5.0 equals a value
                    // of "5", since both print as "5.0".
                    if (!fieldDouble.toString().equals(operatorDouble.toString())) {
                        return false;
                    }
                } else {
                    // Other values are compared as exact, case-sensitive strings.
                    if (!fieldValue.toString().equals(operatorValue)) {
                        return false;
                    }
                }
            } else if (operator.equals("!=")) {
                // Mirrors the "==" checks with each outcome inverted.
                if (operatorValue.equals("$TRUE")) {
                    if (Boolean.parseBoolean(fieldValue.toString())) {
                        return false;
                    }
                } else if (operatorValue.equals("$FALSE")) {
                    if (!Boolean.parseBoolean(fieldValue.toString())) {
                        return false;
                    }
                } else if (operatorValue.equals("$USERID")) {
                    if (fieldValue.toString().equals(userId)) {
                        return false;
                    }
                } else if (fieldValue instanceof Double) {
                    Double fieldDouble = (Double) fieldValue;
                    Double operatorDouble = Double.parseDouble(operatorValue);
                    if (fieldDouble.toString().equals(operatorDouble.toString())) {
                        return false;
                    }
                } else {
                    if (fieldValue.toString().equals(operatorValue)) {
                        return false;
                    }
                }
            }
        } else {
            // A missing or null field matches only "== $NULL"; "!= $NULL" and every other value
            // fail.
            if (!operatorValue.equals("$NULL")) {
                return false;
            } else {
                if (operator.equals("!=")) {
                    return false;
                }
            }
        }
        // Reached when no check failed; with a non-null field and an operator outside those
        // handled above, the clause also counts as matched.
        return true;
    }

    private static boolean isPurgeAllowedForTable(String tableName) {
        // The comma-separated exclusion list is re-read from common.xml on every call; names match
        // exactly and case-sensitively, and spaces after commas are kept, so "a, b" excludes " b"
        // rather than "b".
        String[] dontPurgeTables = XmlResourceParser.readStringResourceFromFile(
                AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"),
                "disablePurgingNonReplicatedTables").split(",");

        for (String tableNameElement : dontPurgeTables) {
            if (tableName.equals(tableNameElement)) {
                return false;
            }
        }
        return true;
    }
}
