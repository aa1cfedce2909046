/*
 * Defines the Couchbase Lite map/reduce views on one database and keeps a list of their names.
 * Each create method builds a "design/view" name, registers it, fetches the view with getView and
 * installs a Mapper with a version string. latest_version also gets a Reducer. Fixed views use
 * literal versions, while createOrUpdateView gets one from updateViewVersion, so a changed query
 * schema gets a new version. Mappers filter documents by $type, $tableId or the table-id column
 * and emit list keys, valued by the document _id or by a field copy from copyDocumentFields.
 */
package app.views;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.View;
import com.talrovik.ag.storage.api.forms.ViewType;
import com.obrolio.entities.QuerySchema;
import com.obrolio.storage.StorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.FileNames;
import app.log.AppLogger;
import app.storage.AppDirectories;
import app.util2.PreferenceUtils;
import app.util2.SyncConstants;

/**
 * Every create method works on the database given to the constructor; only createOrUpdateView also
 * uses designDocName.
 */
class DatabaseViews {
    /**
     * Log tag for every AppLogger call, including those made from the anonymous mappers through
     * DatabaseViews.TAG.
     */
    private static String TAG = "DatabaseViews";
    /**
     * Registry of view names, each stored as the database name, an underscore and the design/view
     * string. registerViewName keeps it free of duplicates. It is raw-typed, but only Strings are
     * added to it.
     */
    private List viewNames;
    /**
     * Design-document prefix used only by createOrUpdateView; the fixed views take their prefix
     * from SyncConstants instead.
     */
    private String designDocName;
    /**
     * Database in which every view is fetched and from which the latest_version reducer loads
     * documents. Only createOrUpdateView checks it for null; the other create methods use it
     * directly.
     */
    private Database database;

    /**
     * Starts with an empty registry; nothing is registered until a create method runs.
     */
    DatabaseViews(Database database, String designDocName) {
        this.database = database;
        this.designDocName = designDocName;
        this.viewNames = new ArrayList();
    }

    /**
     * Emits unique-index rows for one column of a document, valued by its _id, and does nothing
     * when the document lacks that column. The key prefix is the document's table-id value up to
     * and including its last "__", followed by the safe form of tableName, or
     * FileNames.fallbackName() when that form is over 120 characters. For example, the value
     * "c1__app__Other" and the safe name "Contacts" give "c1__app__Contacts". If the value has no
     * "__", lastIndexOf yields -1, so only its first character is kept.
     */
    private void emitMappedEntries(final View dataView, final String tableName, Map document, Emitter emitter, String key) {
        List keys;
        if (document.containsKey(key)) {
            // The table-id value must be present, because toString is called on it outside any try
            // block.
            String str = document.get(SyncConstants.tableIdColumn).toString();
            String substring = str.substring(0, str.lastIndexOf("__") + 2) + (FileNames.toSafeName(tableName).length() <= 120 ? FileNames.toSafeName(tableName) : FileNames.fallbackName());
            // keys is [prefix, normalized value]; the branches below inspect index 1, the
            // normalized value.
            keys = buildCompositeKey(substring, document, Collections.singletonList(key));
            // A list of email maps becomes one row per address, keyed [prefix, ADDRESS IN UPPER
            // CASE], so lookups must upper-case the address as well.
            if (ObjectUtils2.isEmailList(keys.get(1))) {
                try {
                    Iterator it = ((ArrayList) keys.get(1)).iterator();
                    while (it.hasNext()) {
                        HashMap emailMap = (HashMap) it.next();
                        ArrayList compositeKey = new ArrayList();
                        compositeKey.add(substring);
                        compositeKey.add(emailMap.get("email").toString().toUpperCase());
                        emitter.emit(compositeKey, document.get("_id"));
                    }
                } catch (Exception e) {
                    // A failure on any element ends the loop. Rows already emitted for earlier
                    // elements stay, and the error is only printed.
                    e.printStackTrace();
                }
            } else if (ObjectUtils2.isPhoneList(keys.get(1))) {
                try {
                    Iterator it = ((ArrayList) keys.get(1)).iterator();
                    while (it.hasNext()) {
                        HashMap phoneMap = (HashMap) it.next();
                        ArrayList compositeKey = new ArrayList();
                        compositeKey.add(substring);
                        compositeKey.add(phoneMap.get("phoneNumber").toString().replace(" ", ""));
                        emitter.emit(compositeKey, document.get("_id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ObjectUtils2.isIdList(keys.get(1))) {
                try {
                    ArrayList reportList = (ArrayList) keys.get(1);
                    for (int i = 0; i < reportList.size(); i++) {
                        HashMap reportMap = (HashMap) reportList.get(i);
                        ArrayList compositeKey = new ArrayList();
                        compositeKey.add(substring);
                        List reportIdList = new ArrayList();
                        reportIdList.add(reportMap.get("id").toString().toUpperCase());
                        compositeKey.add(reportIdList);
                        emitter.emit(compositeKey, document.get("_id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                emitter.emit(keys, document.get("_id"));
            }
            // Logs the composite key before any list expansion, so for list values the logged key
            // differs from the keys actually emitted.
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "EMMITED(" + database.getName() + "/" + dataView.getName() + "): " + keys + ", VALUE:" + document.get("_id"));
        }
    }

    /**
     * Returns [tableId, then the normalized value of each column in the given order], calling
     * ObjectUtils2.normalize with the column name and the document's value. A column missing from
     * the document passes null to normalize. With columns ["a","b"] the result has three elements.
     */
    private ArrayList buildCompositeKey(String tableId, Map docInJson, List columns) {
        ArrayList compKey = new ArrayList();
        compKey.add(tableId);
        ObjectUtils2 converter = new ObjectUtils2();
        Iterator columnIter = columns.iterator();
        while (columnIter.hasNext()) {
            String column = (String) columnIter.next();
            compKey.add(converter.normalize(column, docInJson.get(column)));
        }
        return compKey;
    }

    /**
     * Builds the value emitted when a query's emit type is not "id": a new map with seven fixed
     * system fields plus every field whose name starts with neither "$" nor "_". The seven fixed
     * keys are always present and hold null when the source lacks them. Other $- or _-prefixed
     * fields, such as $type, are dropped.
     */
    private Map copyDocumentFields(Map document) {
        Map docInJson = new HashMap();
        docInJson.put("_id", document.get("_id"));
        docInJson.put("$company", document.get("$company"));
        docInJson.put("$createdBy", document.get("$createdBy"));
        docInJson.put("$createdOn", document.get("$createdOn"));
        docInJson.put("$timestamp", document.get("$timestamp"));
        docInJson.put("$tableId", document.get("$tableId"));
        docInJson.put("$appId", document.get("$appId"));
        // Values are put as the same objects found in the source map, so nested maps and lists are
        // shared rather than copied.
        Iterator keyIter = document.keySet().iterator();
        while (keyIter.hasNext()) {
            String key = (String) keyIter.next();
            if (!key.startsWith("$") && !key.startsWith("_")) {
                docInJson.put(key, document.get(key));
            }
        }
        return docInJson;
    }

    /**
     * Computes a query view's version string and persists it in preferences keyed by the view
     * name. It reads the stored schema hash and the stored version, both defaulting to 0. If the
     * stored version is 0, it starts from the integer in the preference "queriesVer" plus the
     * current app folder path, defaulting to 0. If the stored hash differs from the schema
     * hashcode, it adds one and stores both values. Example: with a fallback of 5 and hash 1234,
     * the first call stores 1234 and 6 and returns "6"; a later call with hash 1234 returns "6"
     * again.
     */
    private String updateViewVersion(View dataView, QuerySchema queryDescription) {
        Integer oldVersion = 0;
        Integer oldVersionHash = PreferenceUtils.getInt("view_" + queryDescription.getViewName() + "_hashcode", oldVersion);
        Integer newVersionHash = PreferenceUtils.getInt("view_" + queryDescription.getViewName() + "_version", oldVersion);
        if (newVersionHash.intValue() == 0) {
            String currDir = AppDirectories.INSTANCE.getCurrentAppFolder().getPath();
            // Integer.parseInt throws NumberFormatException for a non-numeric preference.
            // createOrUpdateView catches it, and no map function is installed in that call.
            newVersionHash = Integer.parseInt(PreferenceUtils.getString("queriesVer" + currDir, oldVersion.toString()));
        }
        // On first use the stored hash is 0, so any nonzero schema hashcode triggers the
        // increment; a schema hashcode of exactly 0 does not.
        if (oldVersionHash.intValue() != queryDescription.getHashcode()) {
            newVersionHash = newVersionHash + 1;
            PreferenceUtils.putInt("view_" + queryDescription.getViewName() + "_hashcode", queryDescription.getHashcode());
            PreferenceUtils.putInt("view_" + queryDescription.getViewName() + "_version", newVersionHash);
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "View update: " + queryDescription.getViewName() + " is updating to " + newVersionHash);
        }
        // Couchbase Lite rebuilds a view's index when the version given to setMapReduce changes,
        // so this string decides whether the existing rows are kept.
        return Integer.toString(newVersionHash);
    }

    /**
     * Stores the name prefixed with the database name and an underscore, skipping names already
     * present, using a linear contains check. The parameter shadows the field, though every caller
     * passes this.database.
     */
    private void registerViewName(Database database, String shortViewName) {
        String newViewName = database.getName() + "_" + shortViewName;
        if (!this.viewNames.contains(newViewName)) {
            this.viewNames.add(newViewName);
        }
    }

    /**
     * Sets up the column-uniqueness view <couchDbColumn>/<company>_<table>_<column>_unique at
     * version "107". A document is indexed when its $tableId ends with the safe table name, or the
     * fallback name when the safe one exceeds 120 characters. It is also indexed when the relation
     * registry lists its $tableId as a category related to this table and column. Documents
     * without $tableId produce no rows.
     */
    void createUniqueView(final String companyId, final String tableId, final String columnName) {
        String viewName = String.format("%s/%s", SyncConstants.couchDbColumn, companyId + "_" + tableId + "_" + columnName + "_unique");
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, viewName);
        registerViewName(this.database, viewName);
        // getView returns the existing view of this name or creates it, so calling this again
        // replaces the map function on that same view.
        final View dataView = this.database.getView(viewName);
        dataView.setMapReduce(new Mapper() {
            public void map(final Map document, Emitter emitter) {
                String referredId = (String) document.get("$tableId");
                if (referredId != null) {
                    String end;
                    // Uses the same 120-character rule as emitMappedEntries, so the suffix tested
                    // here matches the one put into the key prefix.
                    if (FileNames.toSafeName(tableId).length() <= 120) {
                        end = FileNames.toSafeName(tableId);
                    } else {
                        end = FileNames.fallbackName();
                    }
                    if (referredId.endsWith(end)) {
                        emitMappedEntries(dataView, tableId, document, emitter, columnName);
                        return;
                    }
                    // Registry entries are keyed "table|column"; each related entry names a source
                    // table in "category" and that table's field in "item".
                    ArrayList relColumn = StorageManager.getInstance().getRelationRegistry().relatedColumns.get(tableId + "|" + columnName);
                    if (relColumn != null) {
                        for (HashMap emailMap : (ArrayList<HashMap>) relColumn) {
                            String relRawTableId = emailMap.get("category").toString();
                            String relFieldName = emailMap.get("item").toString();
                            // The category must equal $tableId exactly, not just as a suffix. Rows
                            // from a related table are still given a prefix built from this view's
                            // tableId, so their key prefix ends with this table's name rather than
                            // their own.
                            if (referredId.equals(relRawTableId) && document.containsKey(relFieldName)) {
                                emitMappedEntries(dataView, tableId, document, emitter, relFieldName);
                            }
                        }
                    }
                }
            }
        }, null, "107");
    }

    /**
     * Indexes commandExecution requests whose company field equals "mainUser". The key is that
     * company, so every row carries the key ["mainUser"], with the request's _id string as value.
     */
    void createAnonymousCommandExecutionRequestsView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : anonymousCommandExecutionRequests on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "anonymousCommandExecutionRequests"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "anonymousCommandExecutionRequests"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String type = (String) doc.get("$type");
                if (type != null && type.equals("request")) {
                    type = (String) doc.get("requestType");
                    if (type != null && type.equals("commandExecution")) {
                        if (doc.get("company").equals("mainUser")) {
                            List key = Collections.singletonList(doc.get("company").toString());
                            emitter.emit(key, doc.get("_id").toString());
                            AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                        }
                    }
                }
            }
        }, null, "100");
    }

    /**
     * Indexes table documents ($type "table") by [$company, appId], with _id as value. The company
     * field is $-prefixed but appId is not. Documents missing either field are skipped.
     */
    void createByCompanyAndAppIdView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : by_company_and_appId on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "by_company_and_appId"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "by_company_and_appId"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                if (doc.get("$type") != null) {
                    String str = "$type";
                    if (doc.get(str).equals("table")) {
                        if (doc.get("$company") == null) {
                            return;
                        }
                        if (doc.get("appId") == null) {
                            return;
                        }
                        str = "appId";
                        ArrayList key = new ArrayList(Arrays.asList(new Object[]{doc.get("$company"), doc.get(str)}));
                        emitter.emit(key, doc.get("_id"));
                        AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                    }
                }
            }
        }, null, "100");
    }

    /**
     * Works like by_company_and_appId with name added as a third key part, giving [$company,
     * appId, name]. Any exception while mapping a document is printed, and that document yields no
     * row.
     */
    void createByCompanyAndAppIdAndNameView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : by_company_and_app_id_and_name on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "by_company_and_app_id_and_name"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "by_company_and_app_id_and_name"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                try {
                    String str = "$type";
                    if (doc.get(str) != null && doc.get(str).equals("table")) {
                        if (doc.get("$company") == null) {
                            return;
                        }
                        if (doc.get("name") == null) {
                            return;
                        }
                        if (doc.get("appId") == null) {
                            return;
                        }
                        str = "appId";
                        ArrayList key = new ArrayList(Arrays.asList(new Object[]{doc.get("$company"), doc.get(str), doc.get("name")}));
                        emitter.emit(key, doc.get("_id"));
                        AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, null, "100");
    }

    /**
     * Indexes only documents whose $tableId is exactly mainUser__system__LauncherCommands. The key
     * ["LauncherCommands", _id] places every row under one constant first element, ordered by
     * document id.
     */
    void createLauncherCommandsView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : LauncherCommands on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "LauncherCommands"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "LauncherCommands"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String str = "$tableId";
                String tableId = (String) doc.get(str);
                str = "mainUser__system__LauncherCommands";
                if (tableId != null && tableId.equals(str)) {
                    ArrayList key = new ArrayList(Arrays.asList(new Object[]{"LauncherCommands", doc.get("_id")}));
                    emitter.emit(key, doc.get("_id"));
                    AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                }
            }
        }, null, "100");
    }

    /**
     * Indexes configurationSet documents that have an appId, with key [appId] and value _id.
     */
    void createConfigurationSetByAppIdView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : configurationSetByAppId on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.configurationSet, "configurationSetByAppId"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.configurationSet, "configurationSetByAppId"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String type = (String) doc.get("$type");
                String str = "appId";
                if (type != null && doc.get(str) != null && type.equals("configurationSet")) {
                    List key = Collections.singletonList(doc.get(str));
                    emitter.emit(key, doc.get("_id"));
                    AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                }
            }
        }, null, "100");
    }

    /**
     * Maps exactly like configurationSetByAppId, key [appId] and value _id, under its own view
     * name; no company field is read.
     */
    void createConfigurationSetByNameNoCompanyView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : configurationSetByNameNoCompany on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.configurationSet, "configurationSetByNameNoCompany"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.configurationSet, "configurationSetByNameNoCompany"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String type = (String) doc.get("$type");
                String str = "appId";
                if (type != null && doc.get(str) != null && type.equals("configurationSet")) {
                    List key = Collections.singletonList(doc.get(str));
                    emitter.emit(key, doc.get("_id"));
                    AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                }
            }
        }, null, "100");
    }

    /**
     * Indexes configurationSet documents that carry a company field and a version, keyed by
     * [$company]. Its reducer keeps the id of the highest-version document per group.
     */
    void createLatestVersionView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : latest_version on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.configurationSet, "latest_version"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.configurationSet, "latest_version"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String type;
                type = "$type";
                String type2 = (String) doc.get(type);
                // -1 marks a missing version, so a version string that parses to exactly -1 is
                // excluded the same way. The version must be a numeric String, otherwise the cast
                // or parseDouble throws.
                Double id = Double.valueOf(-1.0d);
                if (doc.containsKey("version")) {
                    id = Double.valueOf(Double.parseDouble((String) doc.get("version")));
                }
                String str = "company";
                String company = (String) doc.get(str);
                // The check reads the company field while the key reads $company, so a document
                // needs company to be indexed but is grouped by $company.
                if (type2 != null && type2.equals("configurationSet") && company != null && id.doubleValue() != -1.0d) {
                    List key = Collections.singletonList(doc.get("$company"));
                    emitter.emit(key, doc.get("_id"));
                    AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                }
            }
        }, new Reducer() {
            // Loads each value's document and returns the id with the strictly greatest version.
            // Trace for versions 2, 5, 5: the first value sets maxVer to 2. The second gives
            // max(5,2)=5, which is greater than 2, so it wins. The third gives 5, which is not
            // greater, so the second id stays. If every version is 0 or less, nothing passes the
            // greater-than check and null is returned. On a rereduce the values are ids returned
            // earlier, and the same loop picks among them.
            public Object reduce(List keys, List values, boolean rereduce) {
                Object maxWithData = null;
                Double maxVer = Double.valueOf(0.0d);
                for (Object value : values) {
                    // Each value must be the id of a document that still exists and holds a
                    // numeric version String.
                    Map valueV = database.getExistingDocument((String) value).getProperties();
                    Double d = Double.valueOf(Double.parseDouble((String) valueV.get("version")));
                    Double versionD = Double.valueOf(d.doubleValue());
                    // After the first pick, d is replaced by the running maximum, so the Math.max
                    // below exceeds maxVer only when this document's version is higher.
                    if (maxWithData != null) {
                        d = maxVer;
                    }
                    d = Double.valueOf(Math.max(versionD.doubleValue(), d.doubleValue()));
                    if (d.doubleValue() > maxVer.doubleValue()) {
                        maxVer = d;
                        maxWithData = value;
                    }
                }
                return maxWithData;
            }
        }, "100");
    }

    /**
     * Installs the map function for a query described by a QuerySchema. The view is named
     * <designDocName>/<appId>_<viewName>, or <companyId>_<viewName> when the schema has no appId,
     * and its version comes from updateViewVersion. Documents of $type "request" are never
     * indexed. Values are the _id for emit type "id", otherwise a copyDocumentFields map. Keys
     * depend on the view type: the lists from CartesianProduct when the type is null, one row per
     * key for AND, OR and INDEX, and two name rows for NFZEVENTCUSTOM. Other types emit nothing.
     */
    void createOrUpdateView(final QuerySchema queryDescription, final String companyId) {
        View dataView;
        if (this.database == null) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "createUpdateView: db is NULL!");
            return;
        }
        if (queryDescription.getAppId() != null) {
            dataView = this.database.getView(String.format("%s/%s", this.designDocName, queryDescription.getAppId() + "_" + queryDescription.getViewName()));
            registerViewName(this.database, String.format("%s/%s", this.designDocName, queryDescription.getAppId() + "_" + queryDescription.getViewName()));
        } else {
            registerViewName(this.database, String.format("%s/%s", this.designDocName, companyId + "_" + queryDescription.getViewName()));
            dataView = this.database.getView(String.format("%s/%s", this.designDocName, companyId + "_" + queryDescription.getViewName()));
        }
        if (dataView == null) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "createUpdateView: dataView is NULL!");
            return;
        }
        try {
            String updatedQueryVersion = updateViewVersion(dataView, queryDescription);
            // Read once, outside the mapper. A null emit type makes equals throw here, which is
            // caught below before any map function is set.
            final boolean emitId = queryDescription.getEmitType().equals("id");
            dataView.setMapReduce(new Mapper() {
                public void map(Map document, Emitter emitter) {
                    String str = "$type";
                    if (((String) document.get(str)) != null && document.get(str).equals("request")) {
                        return;
                    }
                    // Without a table filter, a document qualifies if it contains at least one
                    // schema column. The do-while returns once the iterator is exhausted and falls
                    // through on the first match.
                    if (queryDescription.getTableIdWithoutCompany() == null) {
                        Iterator iterator = queryDescription.getColumns().iterator();
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }
                        } while (!document.containsKey((String) iterator.next()));
                    } else {
                        // With a table filter, $tableId must end with the company-less table id,
                        // so documents whose $tableId differs only in the part before that suffix
                        // all match.
                        str = "$tableId";
                        if (!document.containsKey(str) || !((String) document.get(str)).endsWith(queryDescription.getTableIdWithoutCompany())) {
                            return;
                        }
                    }
                    ArrayList permutedKey = new ArrayList();
                    str = SyncConstants.tableIdColumn;
                    // The base key is the table-id column value, followed by the normalized value
                    // of each schema key in order.
                    if (queryDescription.getViewType() == null) {
                        ObjectUtils2 converter = new ObjectUtils2();
                        permutedKey.add(document.get(str));
                        if (queryDescription.getKeys() != null) {
                            for (String key : queryDescription.getKeys()) {
                                permutedKey.add(converter.normalize(key, document.get(key)));
                            }
                        }
                        // Each list returned by combinations() is emitted as its own key with the
                        // same value. The log line shows the document id even when the emitted
                        // value is a field copy.
                        for (ArrayList permutation : (ArrayList<ArrayList>) new CartesianProduct(permutedKey).combinations()) {
                            if (emitId) {
                                emitter.emit(permutation, document.get("_id"));
                            } else {
                                emitter.emit(permutation, copyDocumentFields(document));
                            }
                            AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + dataView.getName() + "): " + permutation + ", VALUE:" + document.get("_id"));
                        }
                    } else if (queryDescription.getViewType() == ViewType.AND || queryDescription.getViewType() == ViewType.OR || queryDescription.getViewType() == ViewType.INDEX) {
                        // Emits one row per schema key, shaped [table-id value, normalized value];
                        // keys ["a","b"] give two rows, [T, a'] and [T, b']. A null normalized
                        // value ends mapping for the whole document, so later keys emit nothing
                        // while earlier rows remain.
                        if (queryDescription.getKeys() != null) {
                            ObjectUtils2 converter = new ObjectUtils2();
                            for (String key2 : queryDescription.getKeys()) {
                                if (permutedKey == null) {
                                    permutedKey = new ArrayList();
                                }
                                permutedKey.add(document.get(str));
                                Object keyValue = converter.normalize(key2, document.get(key2));
                                if (keyValue == null) {
                                    return;
                                }
                                permutedKey.add(keyValue);
                                if (!emitId) {
                                    emitter.emit(permutedKey, copyDocumentFields(document));
                                } else {
                                    emitter.emit(permutedKey, document.get("_id"));
                                }
                                AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + dataView.getName() + "): " + permutedKey + ", VALUE:" + document.get("_id"));
                                // Nulling the list makes the next iteration start a fresh one, so
                                // a list already passed to emit is never changed afterwards. The
                                // first iteration uses the list created before the branch.
                                permutedKey = null;
                            }
                        }
                    } else if (queryDescription.getViewType() == ViewType.NFZEVENTCUSTOM) {
                        // Builds two independent keys, [T, FIRSTNAME, expiration] and [T,
                        // LASTNAME, expiration], so a lookup by either name plus the expiration
                        // finds the document. String values are upper-cased, so queries must use
                        // upper case too.
                        ArrayList lastNameKey = new ArrayList();
                        permutedKey.add(document.get(str));
                        lastNameKey.add(document.get(str));
                        ObjectUtils2 converter = new ObjectUtils2();
                        Object firstName = converter.normalize("attendee_firstName", document.get("attendee_firstName"));
                        if (firstName instanceof String) {
                            firstName = firstName.toString().toUpperCase();
                        }
                        Object lastName = converter.normalize("attendee_lastName", document.get("attendee_lastName"));
                        if (lastName instanceof String) {
                            lastName = lastName.toString().toUpperCase();
                        }
                        Object expirationDate = converter.normalize("attendee_expirationDate", document.get("attendee_expirationDate"));
                        if (expirationDate instanceof String) {
                            expirationDate = expirationDate.toString().toUpperCase();
                        } else if (expirationDate instanceof Double) {
                            double expDate = ((Double) expirationDate).doubleValue();
                            long longExpDate = (long) expDate;
                            if (expDate == ((double) longExpDate)) {
                                expirationDate = Long.valueOf(longExpDate);
                            }
                        }
                        // Each key is emitted only when its name and the expiration are both
                        // non-null; a document with only a last name yields just the second row.
                        if (!(firstName == null || expirationDate == null)) {
                            permutedKey.add(firstName);
                            permutedKey.add(expirationDate);
                            if (emitId) {
                                emitter.emit(permutedKey, document.get("_id"));
                            } else {
                                emitter.emit(permutedKey, copyDocumentFields(document));
                            }
                            AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + dataView.getName() + "): " + permutedKey + ", VALUE:" + document.get("_id"));
                        }
                        if (!(lastName == null || expirationDate == null)) {
                            lastNameKey.add(lastName);
                            lastNameKey.add(expirationDate);
                            if (emitId) {
                                emitter.emit(lastNameKey, document.get("_id"));
                            } else {
                                emitter.emit(lastNameKey, copyDocumentFields(document));
                            }
                            AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + dataView.getName() + "): " + lastNameKey + ", VALUE:" + document.get("_id"));
                        }
                    }
                }
            }, null, updatedQueryVersion);
        } catch (Exception ex) {
            // Exceptions raised while preparing the view, from updateViewVersion or getEmitType,
            // are printed, and setMapReduce is not reached in this call.
            ex.printStackTrace();
        }
    }

    /**
     * Inverts references: every $references entry becomes a row keyed [referenced id], valued by
     * the referring document's _id string. Querying one document id therefore lists the documents
     * that point to it.
     */
    void createDocumentReferralsView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : documentReferrals on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "documentReferrals"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "documentReferrals"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String str = "$type";
                ArrayList references;
                Iterator iterator;
                Map reference;
                List key;
                // Non-request documents, and deleteEntry or reportGenerator requests, carry
                // $references at top level. Other requests carry them inside "content", if they
                // have one (a commandExecution or remoteConfirm request has none).
                if (doc.get(str) == null || !doc.get(str).equals("request") || doc.get("requestType").equals("deleteEntry") || doc.get("requestType").equals("reportGenerator")) {
                    references = (ArrayList) doc.get("$references");
                    if (references != null) {
                        iterator = references.iterator();
                        while (iterator.hasNext()) {
                            reference = (HashMap) iterator.next();
                            key = Collections.singletonList(reference.get("id").toString());
                            emitter.emit(key, doc.get("_id").toString());
                            // The logged VALUE is the referenced id, not the emitted referring
                            // _id.
                            AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + reference.get("id"));
                        }
                    }
                } else if (!doc.get("requestType").equals("deleteEntry")) {
                    Map content = (Map) doc.get("content");
                    references = content == null ? null : (ArrayList) content.get("$references");
                    if (references != null) {
                        iterator = references.iterator();
                        while (iterator.hasNext()) {
                            reference = (HashMap) iterator.next();
                            key = Collections.singletonList(reference.get("id").toString());
                            emitter.emit(key, doc.get("_id").toString());
                            AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + reference.get("id"));
                        }
                    }
                }
            }
        }, null, "104");
    }

    /**
     * Groups documents by table: the key is [table-id column value] and the value is the _id
     * string. Documents lacking either field are skipped.
     */
    void createDocumentsByTableIdView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : documentsByTableId on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "documentsByTableId"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "documentsByTableId"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String str = SyncConstants.tableIdColumn;
                String tableId = (String) doc.get(str);
                if (tableId == null) {
                    return;
                }
                str = "_id";
                if (doc.get(str) == null) {
                    return;
                }
                List key = Collections.singletonList(tableId);
                emitter.emit(key, doc.get(str).toString());
                AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
            }
        }, null, "100");
    }

    /**
     * Indexes every commandExecution request regardless of company, keyed by its own _id. Unlike
     * anonymousCommandExecutionRequests there is no mainUser filter, and each key belongs to one
     * request.
     */
    void createForDeleteCommandExecutionRequestsView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : forDeleteCommandExecutionRequests on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "forDeleteCommandExecutionRequests"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "forDeleteCommandExecutionRequests"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String type = (String) doc.get("$type");
                if (type != null && type.equals("request")) {
                    type = (String) doc.get("requestType");
                    if (type != null && type.equals("commandExecution")) {
                        List key = Collections.singletonList(doc.get("_id").toString());
                        emitter.emit(key, doc.get("_id").toString());
                        AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE: " + doc.get("_id"));
                    }
                }
            }
        }, null, "100");
    }

    /**
     * Returns the live registry rather than a copy, so callers see later registrations and any
     * change they make alters it.
     */
    List<String> getViewNames() {
        return this.viewNames;
    }

    /**
     * Builds the same view name as createUniqueView, so for one company, table and column both
     * methods address one view. Whichever runs last installs its map function and version ("101"
     * here, "107" there). Matching here uses only the $tableId suffix test, with no relation
     * lookup. The key is [full table-id value, normalized value of each record key], emitted once
     * without list expansion.
     */
    void createKeyedUniqueView(final String companyId, final String tableId, final List recordKeys, final String columnName) {
        String viewName = String.format("%s/%s", SyncConstants.couchDbColumn, companyId + "_" + tableId + "_" + columnName + "_unique");
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, viewName);
        registerViewName(this.database, viewName);
        final View dataView = this.database.getView(viewName);
        dataView.setMapReduce(new Mapper() {
            public void map(Map document, Emitter emitter) {
                String str;
                String referredId = (String) document.get("$tableId");
                if (referredId != null) {
                    if (FileNames.toSafeName(tableId).length() <= 120) {
                        str = FileNames.toSafeName(tableId);
                    } else {
                        str = FileNames.fallbackName();
                    }
                    if (referredId.endsWith(str)) {
                        String tableKey = (String) document.get(SyncConstants.tableIdColumn);
                        List compositeKey = buildCompositeKey(tableKey, document, recordKeys);
                        emitter.emit(compositeKey, document.get("_id"));
                        AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + dataView.getName() + "): " + compositeKey + ", VALUE:" + document.get("_id"));
                    }
                }
            }
        }, null, "101");
    }

    /**
     * Maps each request that names a docId to a row keyed [docId], valued by the request's _id, so
     * all requests aimed at one document can be fetched together.
     */
    void createModificationRequestsByOriginalDocIdView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : modificationRequestsByOriginalDocId on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "modificationRequestsByOriginalDocId"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "modificationRequestsByOriginalDocId"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String str = "$type";
                String type = (String) doc.get(str);
                if (type != null && type.equals("request")) {
                    str = "docId";
                    if (doc.get(str) == null) {
                        return;
                    }
                    List key = Collections.singletonList(doc.get(str).toString());
                    emitter.emit(key, doc.get("_id").toString());
                    AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                }
            }
        }, null, "100");
    }

    /**
     * Indexes only documents whose $tableId is exactly mainUser__system__LauncherPreparedCommands.
     * The key is the constant ["LauncherPreparedCommands"], so every row shares one key and a
     * query on it returns them all.
     */
    void createLauncherPreparedCommandsView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : LauncherPreparedCommands on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "LauncherPreparedCommands"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "LauncherPreparedCommands"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String str = "$tableId";
                String tableId = (String) doc.get(str);
                str = "mainUser__system__LauncherPreparedCommands";
                if (tableId != null && tableId.equals(str)) {
                    List key = Collections.singletonList("LauncherPreparedCommands");
                    emitter.emit(key, doc.get("_id"));
                    AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
                }
            }
        }, null, "100");
    }

    /**
     * Keys translation documents by [table-id column value, resourceId] with _id as value.
     * Documents missing the table id, _id or resourceId are skipped.
     */
    void createTranslationsByTableAndResourceIdView() {
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Method create/update view : translationsByTableAndResourceId on DB : " + this.database.getName());
        registerViewName(this.database, String.format("%s/%s", SyncConstants.couchDbTable, "translationsByTableAndResourceId"));
        final View view = this.database.getView(String.format("%s/%s", SyncConstants.couchDbTable, "translationsByTableAndResourceId"));
        view.setMapReduce(new Mapper() {
            public void map(Map doc, Emitter emitter) {
                String str = SyncConstants.tableIdColumn;
                String relatedTableId = (String) doc.get(str);
                if (relatedTableId == null) {
                    return;
                }
                if (doc.get("_id") == null) {
                    return;
                }
                str = "resourceId";
                if (doc.get(str) == null) {
                    return;
                }
                ArrayList key = new ArrayList(Arrays.asList(new Object[]{relatedTableId, doc.get(str)}));
                emitter.emit(key, doc.get("_id"));
                AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseViews.TAG, "EMMITED(" + DatabaseViews.this.database.getName() + "/" + view.getName() + "): " + key + ", VALUE:" + doc.toString());
            }
        }, null, "100");
    }
}
