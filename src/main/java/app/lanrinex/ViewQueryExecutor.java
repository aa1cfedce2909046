/*
 * Runs Couchbase Lite map-only view queries and turns the results into typed rows. Caller keys
 * first pass through convertKeys, which reduces typed values to plain view-key values. They then
 * pass through uppercaseKeys, which uppercases every component after the first. The keys then go
 * to createViewQuery for exact-key lookups or to createRangeQuery for start/end ranges. queryRows
 * picks the path: a range when end keys are given, exact keys when no mode is set, and
 * querySplitKeys for the SPLITKEYVALUES mode, which runs one query per listed value and merges the
 * results. buildRows either converts the map values the view emitted or loads each matched
 * document by id, and toRow uses toGnValue to type each stored field by its column's data type.
 */
package app.lanrinex;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteFullException;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.talrovik.ag.storage.api.forms.ViewType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.views.DatabaseManager;
import app.log.AppLogger;
import queries.ViewQueryHandler;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.SpeedLogger;
import app.util2.SyncConstants;

/**
 * Keeps one database name and the manager that opens it; createViewQuery, queryEnumerator and
 * queryViewByKeys open that database through the stored manager, while createRangeQuery and some
 * row-building steps go through the StorageManager's database manager instead. The static helpers
 * keep no state.
 */
public class ViewQueryExecutor implements ViewQueryHandler {
    /**
     * Log tag passed to every AppLogger and SpeedLogger call in the class.
     */
    private static String TAG = "ViewQueryExecutor";
    /**
     * Database in which views are ensured and opened; queryRows passes it on to the private query
     * methods, and the query builders also use it as the app id part of the view name.
     */
    private String databaseName;
    /**
     * Opens the database by name for the exact-key queries and when result rows are built from a
     * finished query.
     */
    private DatabaseManager database;

    /**
     * How applyKeyBounds treats key components: START drops nulls and empty strings to form a
     * lower bound, END turns empty strings into empty maps to form an upper bound, and NONE copies
     * the key unchanged.
     */
    private enum KeyBound {START, END, NONE}

    public ViewQueryExecutor(String databaseName, DatabaseManager database) {
        this.database = database;
        this.databaseName = databaseName;
    }

    /**
     * Uppercases key components in place, starting at index 1, so the first component keeps its
     * case. Strings are uppercased, a DtPointer is replaced by its uppercased id text, and each
     * element of a nested ArrayList is uppercased. Numbers, booleans and other types stay as they
     * are, and a null or empty list is left untouched.
     */
    private void uppercaseKeys(List keys) {
        if (keys != null && keys.size() > 0) {
            // Starting at 1 means that ["app1", "red", 5] becomes ["app1", "RED", 5].
            for (int i = 1; i < keys.size(); i++) {
                if (keys.get(i) instanceof String) {
                    keys.set(i, ((String) keys.get(i)).toUpperCase());
                } else if (keys.get(i) instanceof DtPointer) {
                    DtPointer pointer = (DtPointer) keys.get(i);
                    keys.set(i, pointer.getId().getText().toUpperCase());
                } else if (keys.get(i) instanceof ArrayList) {
                    ArrayList inner = (ArrayList) keys.get(i);
                    for (int j = 0; j < inner.size(); j++) {
                        // Elements of a nested list must be strings, because each one is cast
                        // before it is uppercased.
                        inner.set(j, ((String) inner.get(j)).toUpperCase());
                    }
                    keys.set(i, inner);
                }
            }
        }
    }

    /**
     * Builds a typed value from one raw stored field, with the type chosen by the column's data
     * type definition id, or TEXT when there is no column. A null raw value or an unknown type id
     * gives null, as do ROWSCOLUMN and DATETIMEDIFF. A non-null result is tagged with the column
     * field, the table id and the row id.
     */
    public static GnValue toGnValue(Column column, Object object, String appId, String rowId, String tableId) {
        GnValue value = null;
        // With no column the raw value is read as text, so toGnValue(null, 42, ...) gives the text
        // "42". The POINTER, LOOKUP and ENUM cases, which read column settings, are therefore only
        // reached with a column.
        DataType dataType = DataType.TEXT;
        if (column != null) dataType = DataType.getDataTypeByValue(column.getDataTypeDefinitionId());
        if (object == null || dataType == null) {
            value = null;
        } else {
            switch (dataType) {
                case TEXT:
                    value = new DtText(object.toString());
                    break;

                case NUMBER:
                    // The string form of the raw value is parsed, so both the number 3 and the
                    // text "3" give 3.0. Non-numeric text throws NumberFormatException to the
                    // caller.
                    value = new DtNumber(Double.valueOf(Double.parseDouble(object.toString())));
                    break;

                case STATUS:
                    // Boolean.parseBoolean gives true only for "true", in any letter case. Every
                    // other value, such as "1" or "yes", gives false.
                    value = new DtStatus(Boolean.parseBoolean(object.toString()));
                    break;

                case DATETIME:
                    // The string form must be a whole number: a stored 1500 gives 1500L. DATE,
                    // TIME and COUNTER below parse the same way.
                    value = new DtDateTime(Long.valueOf(Long.parseLong(object.toString())));
                    break;
                case POINTER: {
                    // The target column decides how the pointer's value and original are typed. A
                    // "reference" setting names the target table ("category") and field ("item")
                    // in the app schema. Otherwise a bare column carrying only the "dataType"
                    // setting is used.
                    Column referenceColumn = new Column();

                    if (column.getSettings().get("reference") != null) {
                        HashMap referenceInfo = (HashMap) column.getSettings().get("reference");
                        String cateid = referenceInfo.get("category").toString();
                        String colid = referenceInfo.get("item").toString();
                        referenceColumn = com.obrolio.storage.StorageManager.getInstance().getAppSchema(appId).getTableById(cateid).getColumnByFieldName(colid);
                    } else {
                        referenceColumn.setDataTypeDefinitionId(column.getSettings().get("dataType").toString());
                    }

                    // The raw pointer must be a HashMap. Its "value" and "original" entries are
                    // converted recursively with the target column, so a pointer to a NUMBER field
                    // gives numeric values.
                    HashMap gnPointer = (HashMap) object;
                    Object id = gnPointer.get("value");
                    Object orginal = gnPointer.get("original");
                    GnValue referencedValue = toGnValue(referenceColumn, id, appId, rowId, tableId);
                    GnValue original = toGnValue(referenceColumn, orginal, appId, rowId, tableId);
                    value = DtPointer.deserializeFromDbPointer(object, original, referencedValue);
                }
                break;
                case LOOKUP: {
                    // A raw lookup is a HashMap whose "value" entry holds the referenced value.
                    // The target column is found the same way as for POINTER.
                    Object gnlookup = ((HashMap) object).get("value");
                    Column referenceColumn = new Column();
                    if (column.getSettings().get("reference") != null) {
                        HashMap referenceInfo = (HashMap) column.getSettings().get("reference");
                        String cateid = referenceInfo.get("category").toString();
                        String colid = referenceInfo.get("item").toString();
                        referenceColumn = com.obrolio.storage.StorageManager.getInstance().getAppSchema(appId).getTableById(cateid).getColumnByFieldName(colid);
                    } else {
                        referenceColumn.setDataTypeDefinitionId(column.getSettings().get("dataType").toString());
                    }

                    GnValue referencedValue = null;
                    // When the referenced value is itself a map with a "text" entry, only that
                    // text is converted; a value of {"text": "abc", ...} is converted as "abc".
                    if (gnlookup instanceof HashMap && ((HashMap) gnlookup).containsKey("text")) {
                        referencedValue = toGnValue(referenceColumn, ((HashMap) gnlookup).get("text").toString(), appId, rowId, tableId);
                    } else {
                        referencedValue = toGnValue(referenceColumn, gnlookup, appId, rowId, tableId);
                    }
                    value = DtLookup.deserializeFromDbLookup(object, referencedValue);
                }
                break;
                case ASSIGNMENT:
                    value = DtAssignment.deserializeFromDbAssignment(object);
                    break;
                case DATE:
                    value = new DtDate(Long.valueOf(Long.parseLong(object.toString())));
                    break;
                case TIME:
                    value = new DtTime(Long.valueOf(Long.parseLong(object.toString())));
                    break;

                case COUNTER:
                    value = new DtCounter(Long.parseLong(object.toString()));
                    break;
                case ENUM:
                    try {
                        // The "valuesList" setting maps each enum key to its map of labels. The
                        // current key is the raw value, or its first element when the raw value is
                        // a list. Any exception, such as a missing setting, is printed and gives
                        // null.
                        value = new DtEnum();
                        String currentKey = null;
                        if (object instanceof ArrayList) {
                            ((DtEnum) value).setEnumList((HashMap<String, String>) ((HashMap<String, HashMap>) column.getSettings().get("valuesList")).get(((ArrayList) object).get(0)));
                            currentKey = ((ArrayList) object).get(0).toString();
                        } else {
                            ((DtEnum) value).setEnumList((HashMap<String, String>) ((HashMap<String, HashMap>) column.getSettings().get("valuesList")).get(object));
                            currentKey = object.toString();
                        }
                        ((DtEnum) value).setCurrentKey(currentKey);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        value = null;
                    }
                    break;

                case WEEKDAY:
                    // The raw value must be a List of weekday strings.
                    value = new DtWeekDay(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList((List<String>) object));
                    break;

                case EMAIL:
                    // When the converter returns null, the result is an empty email list rather
                    // than a null value. Phone numbers and bank details below follow the same
                    // rule.
                    List<EmailAddress> add = com.obrolio.storage.JsonConverter.convertList(object, EmailAddress.class);

                    List<EmailAddress> list = new ArrayList<EmailAddress>();
                    if (add != null) for (EmailAddress e : add) {
                        list.add(e);
                    }
                    value = new DtEmail();
                    ((DtEmail) value).setEmails(list);
                    break;
                case FREQUENCY:
                    value = new DtFrequency(object.toString());
                    break;
                case GPS:
                    try {
                        // The string form is parsed as JSON and must carry numeric "latitude" and
                        // "longitude". A JSONException, which includes a missing field, is printed
                        // and gives null.
                        JSONObject jsonObject = new JSONObject(object.toString());
                        double longitude, latitude;
                        latitude = jsonObject.getDouble("latitude");
                        longitude = jsonObject.getDouble("longitude");
                        value = new DtGps();
                        ((DtGps) value).setLatitude(latitude);
                        ((DtGps) value).setLongitude(longitude);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        value = null;
                    }
                    break;
                case ROWSCOLUMN:
                    // No value is built here, so ROWSCOLUMN fields come back as null.
                    break;
                case PHONENUMBERS:
                    List<PhoneNumber> pha = com.obrolio.storage.JsonConverter.convertList(object, PhoneNumber.class);
                    List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
                    if (pha != null)
                        for (PhoneNumber e : pha) {
                            phoneNumbers.add(e);
                        }
                    value = new DtPhoneNumbers();
                    ((DtPhoneNumbers) value).setPhoneNumbers(phoneNumbers);
                    break;
                case BANKDETAILS:
                    List<BankDetails> banks = new ArrayList<BankDetails>();
                    List<BankDetails> bank = com.obrolio.storage.JsonConverter.convertList(object, BankDetails.class);
                    if (bank != null && bank.size() > 0)
                        for (BankDetails e : bank) {
                            banks.add(e);
                        }
                    value = new DtBankDetails();
                    ((DtBankDetails) value).setBankDetails(banks);
                    break;

                case SIGNATURES:
                case PICTURES:
                case AUDIO:
                case VIDEO:
                case DOCUMENTS:
                    // The five file-based types share this conversion: each file entry becomes a
                    // MediaAddress bound to the containing row id, and only the holder class
                    // differs.
                    List<FileInfo> files = com.obrolio.storage.JsonConverter.convertList(object, FileInfo.class);
                    List<MediaAddress> medias = new ArrayList<>();
                    if (files != null) {
                        for (FileInfo e : files) {
                            // A file that has an id but no thumbnail id gets the "thumbnailId" of
                            // its own stored entry, when that entry has one. The entry is read
                            // from the data store of the app currently running in the launcher,
                            // not the one given by appId. A failed read is printed, and the file
                            // is kept without a thumbnail.
                            if (e.getId() != null && e.getThumbnailId() == null) {
                                Map<String, Object> map = null;
                                try {
                                    map = (Map<String, Object>) com.obrolio.storage.StorageManager.getInstance().getDataStore(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getEntryById(e.getId());
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                    map = null;
                                }
                                if (map != null && map.get("thumbnailId") != null)
                                    e.setThumbnailId((String) map.get("thumbnailId"));
                            }
                            medias.add(new MediaAddress(rowId, e));
                        }
                    }
                    // This inner switch covers the same five types as the case labels above, so
                    // value is set before the DtMedia cast.
                    switch (dataType) {

                        case SIGNATURES:
                            value = new DtSignatures();
                            break;
                        case PICTURES:
                            value = new DtPictures();
                            break;
                        case AUDIO:
                            value = new DtAudio();
                            break;
                        case VIDEO:
                            value = new DtVideo();
                            break;
                        case DOCUMENTS:
                            value = new DtDocuments();
                            break;
                    }
                    ((DtMedia) value).setMediaAddress(medias);
                    break;

                case IBEACON:
                    value = new DtIBeacon(object.toString());
                    break;
            }
        }
        // DATETIMEDIFF fields are never converted and always come back as null.
        if (dataType == DataType.DATETIMEDIFF) value = null;
        if (value != null) {
            // Only a non-null value is tagged. Without a column the column id stays unset, while
            // the table and row ids are set even when they are null.
            if (column != null) value.setColumn_Id(column.getField());
            value.setTable_Id(tableId);
            value.setContainingRow_Id(rowId);
        }
        return value;
    }

    /**
     * Gives the full view name. A name that already starts with SyncConstants.couchDbColumn is
     * used as it is; any other gets the prefix "AgViews/" + appId + "_", so appId "a1" and
     * "byStatus" give "AgViews/a1_byStatus".
     */
    public static String viewName(String appId, String viewName) {
        if (!viewName.startsWith(SyncConstants.couchDbColumn)) {
            viewName = "AgViews/" + appId + "_" + viewName;
            return viewName;
        } else {
            return viewName;
        }
    }

    /**
     * Wraps the arguments as one compound key inside an outer list, the shape setKeys takes;
     * keyList("A", 5) gives [["A", 5]].
     */
    public static List keyList(Object... keys) {
        List list = new ArrayList();
        for (Object obj : keys) list.add(obj);
        return applyKeyBounds(list, KeyBound.NONE, true);
    }

    /**
     * With start true the list is wrapped as one compound key for setKeys, so [k] becomes [[k]].
     * With false it is copied flat for setStartKey or setEndKey. A null list gives null.
     */
    public static List toKeys(List keys, boolean start) {
        return applyKeyBounds(keys, KeyBound.NONE, start);
    }

    /**
     * Copies a compound key and shapes it as a range bound. START drops null and empty-string
     * components, leaving a shorter key that sorts before every longer key with the same prefix.
     * END keeps nulls and turns each empty string into an empty map, which sorts after strings,
     * numbers and arrays in view key collation. For example, ["A", ""] gives the bounds ["A"] and
     * ["A", {}], which cover every key that starts with "A".
     */
    public static List applyKeyBounds(List keys, KeyBound bound, boolean flat) {
        List list = new ArrayList();
        if (keys == null) return null;
        for (Object obj : keys) {
            if (bound == KeyBound.END) {
                if (obj != null && obj.equals("")) {
                    list.add(new HashMap());
                } else {
                    list.add(obj);
                }
            } else if (bound == KeyBound.START) {
                if (obj != null && !obj.equals("")) {
                    list.add(obj);
                }
            } else if (bound == KeyBound.NONE) {
                list.add(obj);
            }
        }

        // With flat true the result is wrapped once more as a single-element list.
        if (flat) {
            List temp = new ArrayList();
            temp.add(list);
            return temp;
        } else {
            return list;
        }
    }

    /**
     * Ensures the view exists in the database named by the field, then builds a map-only query on
     * it; appId only forms the view name, and queryKeys passes its database name there. REGULAR,
     * PAGING and COUNT look up the one exact compound key in descending order. The SORT types scan
     * a range derived from that key by applyKeyBounds. REVERSE yields null.
     */
    private Query createViewQuery(String appId, String viewName, List keyList, QueryType queryType, int limit, int offset) {
        com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().ensureView(databaseName, viewName(appId, viewName));
        Query query = database.openDatabase(databaseName).getView(viewName(appId, viewName)).createQuery();
        switch (queryType) {
            case REGULAR:
                query.setMapOnly(true);
                query.setDescending(true);
                // The whole key list becomes one compound key, so only rows whose emitted key
                // equals it exactly, such as ["app1", "RED"], match.
                query.setKeys(toKeys(keyList, true));
                break;
            case PAGING:
                query.setMapOnly(true);
                query.setDescending(true);
                // A limit of 0 or less leaves the query unlimited, and an offset below 0 skips
                // nothing, so passing 0 and -1 turns paging off.
                if (limit > 0) query.setLimit(limit);
                if (offset > -1) query.setSkip(offset);
                query.setKeys(toKeys(keyList, true));
                break;
            case COUNT:
                query.setMapOnly(true);
                query.setDescending(true);
                query.setKeys(toKeys(keyList, true));
                break;
            case SORT:
                query.setMapOnly(true);
                if (limit > 0) query.setLimit(limit);
                if (offset > -1) query.setSkip(offset);
                // Ascending scan from the key without its empty components to the key with those
                // components replaced by {}. The key ["app1", ""] covers everything from ["app1"]
                // up to ["app1", {}].
                query.setStartKey(applyKeyBounds(keyList, KeyBound.START, false));
                query.setEndKey(applyKeyBounds(keyList, KeyBound.END, false));
                break;
            case SORTTOP:
                query.setMapOnly(true);
                // Same range as SORT but without limit or skip. For the TOP types, buildRows keeps
                // only the first row.
                query.setStartKey(applyKeyBounds(keyList, KeyBound.START, false));
                query.setEndKey(applyKeyBounds(keyList, KeyBound.END, false));
                break;
            case SORTREVERSE:
                query.setMapOnly(true);
                query.setDescending(true);
                if (limit > 0) query.setLimit(limit);
                if (offset > -1) query.setSkip(offset);
                // A descending scan runs from high keys to low keys, so the END bound becomes the
                // start key and the START bound becomes the end key.
                query.setStartKey(applyKeyBounds(keyList, KeyBound.END, false));
                query.setEndKey(applyKeyBounds(keyList, KeyBound.START, false));
                break;
            case SORTREVERSETOP:
                query.setMapOnly(true);
                query.setDescending(true);
                query.setStartKey(applyKeyBounds(keyList, KeyBound.END, false));
                query.setEndKey(applyKeyBounds(keyList, KeyBound.START, false));
                break;
            case REVERSE:
                query = null;
                break;
        }
        return query;
    }

    /**
     * Builds a map-only query from separate start and end keys, which are copied flat and never
     * wrapped. Its databaseName parameter shadows the field. It is used both to open the database
     * through the StorageManager's manager and as the app id part of the view name.
     */
    private Query createRangeQuery(String databaseName, String viewName, List startKey, List endKey, QueryType queryType, int limit, int offset) {
        com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().ensureView(databaseName, viewName(databaseName, viewName));
        Query query = com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().openDatabase(databaseName).getView(viewName(databaseName, viewName)).createQuery();
        switch (queryType) {
            case REGULAR:
                query.setMapOnly(true);
                // REGULAR and COUNT scan in ascending order from the start key to the end key, as
                // given.
                query.setStartKey(toKeys(startKey, false));
                query.setEndKey(toKeys(endKey, false));
                break;
            case PAGING:
                query.setMapOnly(true);
                query.setStartKey(toKeys(startKey, false));
                query.setEndKey(toKeys(endKey, false));
                // Here limit and skip are applied as passed. createViewQuery, by contrast, leaves
                // them unset for a limit of 0 or less or an offset below 0.
                query.setLimit(limit);
                query.setSkip(offset);
                break;
            case REVERSE:
                query.setMapOnly(true);
                // REVERSE swaps the two keys without setting descending.
                query.setStartKey(toKeys(endKey, false));
                query.setEndKey(toKeys(startKey, false));
                break;
            case COUNT:
                query.setMapOnly(true);
                query.setStartKey(toKeys(startKey, false));
                query.setEndKey(toKeys(endKey, false));
                break;
            case SORT:
                query.setMapOnly(true);
                // The start key gets the START bound and the end key the END bound. For these
                // types convertKeys has already replaced the last end component with {}, so an end
                // key ["app1", "X"] arrives here as ["app1", {}].
                query.setStartKey(applyKeyBounds(startKey, KeyBound.START, false));
                query.setEndKey(applyKeyBounds(endKey, KeyBound.END, false));
                break;
            case SORTTOP:
                query.setMapOnly(true);
                query.setStartKey(applyKeyBounds(startKey, KeyBound.START, false));
                query.setEndKey(applyKeyBounds(endKey, KeyBound.END, false));
                break;
            case SORTREVERSE:
                query.setMapOnly(true);
                // The scan is descending, so the END-bounded end key becomes the start and the
                // START-bounded start key becomes the end.
                query.setDescending(true);
                query.setEndKey(applyKeyBounds(startKey, KeyBound.START, false));
                query.setStartKey(applyKeyBounds(endKey, KeyBound.END, false));
                break;
            case SORTREVERSETOP:
                query.setMapOnly(true);
                query.setDescending(true);
                // Without end keys the start key serves for both bounds: its END form starts the
                // descending scan, and the end key stays null, so the scan has no lower limit.
                if (endKey == null) {
                    query.setStartKey(applyKeyBounds(startKey, KeyBound.END, false));
                    query.setEndKey(applyKeyBounds(endKey, KeyBound.START, false));
                } else {
                    query.setStartKey(applyKeyBounds(endKey, KeyBound.END, false));
                    query.setEndKey(applyKeyBounds(startKey, KeyBound.START, false));
                }
                break;
        }
        return query;
    }

    /**
     * True when any component is an ArrayList, which convertKeys produces for ASSIGNMENT and
     * ROWSCOLUMN values; queryKeyRange sends such start keys to queryCompositeKeys. A null list
     * gives false.
     */
    private boolean hasNestedList(List list) {
        boolean hasList = false;
        if (list == null) return hasList;
        for (Object obj : list) {
            if (obj instanceof ArrayList) hasList = true;
        }
        return hasList;
    }

    /**
     * Builds rows from a finished query, taking the document ids from the enumerator.
     */
    public static DtRows toRows(Database database, QueryEnumerator enumerator, QueryType type, String columns) {
        return buildRows(database, null, enumerator, type, columns);
    }

    /**
     * Turns query results into rows in one of three ways. COUNT gives one row whose "$count" is
     * the number of distinct document ids, so three emitted rows from two documents give 2. If the
     * view emitted map values, each value is converted directly with toRow. If the first value is
     * a string, or no enumerator is given, each document is loaded by id. With neither ids nor an
     * enumerator, the result is empty.
     */
    private static DtRows buildRows(Database database, Set docIds, QueryEnumerator enumerator, QueryType type, String columns) {
        DtRows rows = new DtRows();
        String[] columnNames = null;
        // A comma-separated list of field names with no trimming: "name,price" keeps those two
        // fields, while null keeps every field.
        if (columns != null) columnNames = columns.split(",");
        Set records = null;
        if (enumerator != null) records = documentIds(enumerator);
        // Ids passed in take precedence over those read from the enumerator.
        if (docIds == null) docIds = records;
        if (docIds == null) return rows;
        if (type == QueryType.COUNT) {
            DtRow row = new DtRow();
            if (docIds.size() > 0) {
                DtNumber count = new DtNumber(Integer.valueOf(docIds.size()));
                row.put("$count", count);
            } else {
                DtNumber count = new DtNumber(Integer.valueOf(0));
                row.put("$count", count);
            }
            rows.addRow(row);
        } else if (enumerator != null && (enumerator.getCount() <= 0 || !(enumerator.getRow(0).getValue() instanceof String))) {
            // Only the first emitted value chooses the branch. If the result is empty, or the
            // first value is neither a string nor a map (for example null), no rows are produced.
            if (enumerator.getCount() > 0 && enumerator.getRow(0).getValue() instanceof Map) {
                Iterator it = enumerator.iterator();
                QueryRow row;
                while (it.hasNext()) {
                    row = (QueryRow) it.next();
                    Map valueMap = (Map) row.getValue();
                    // Values without "_id" or "$appId" are logged and skipped, because toRow needs
                    // the app id to find the table.
                    if (valueMap.get("_id") == null) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "_id is null. skipping");
                        continue;
                    }
                    if (valueMap.get("$appId") == null) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "$appId is null. skipping docId = " + valueMap.get("_id"));
                        continue;
                    }
                    rows.addRow(toRow((Map) row.getValue(), columnNames));
                    // The TOP query types keep only the first converted row.
                    if (type == QueryType.SORTTOP || type == QueryType.SORTREVERSETOP) break;
                }
            }
        } else if (docIds.size() > 0) {
            // Each id is loaded through the data store of the app whose id DatabaseManager derives
            // from the database. Ids whose entry is missing or lacks "_id" are skipped silently,
            // and entries without "$appId" are logged and skipped. Ids from documentIds keep the
            // order in which the view returned them.
            Iterator<String> it = docIds.iterator();
            String docId;
            while (it.hasNext()) {
                docId = it.next();
                Map record = com.obrolio.storage.StorageManager.getInstance().getDataStore(DatabaseManager.getAppIdFromName(database)).getEntry(database, docId);
                if (record == null || (String) record.get("_id") == null) continue;
                if (record.get("$appId") == null) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "$appId is null. skipping docId = " + record.get("_id").toString());
                    continue;
                }
                rows.addRow(toRow(record, columnNames));
                if (type == QueryType.SORTTOP || type == QueryType.SORTREVERSETOP) break;
            }
        }
        return rows;
    }

    /**
     * Builds rows for ids already collected by loading each document; for COUNT it counts the ids
     * instead.
     */
    public static DtRows rowsFromDocIds(Database database, Set docIds, QueryType type, String columns) {
        return buildRows(database, docIds, null, type, columns);
    }

    /**
     * Exact-key query. A Couchbase Lite error is printed and gives null rows. Full-disk or
     * corrupt-database errors show a dialog, and the rows returned are empty.
     */
    private DtRows queryKeys(String databaseName, String viewName, List keys, QueryType queryType, int limit, int offset, String columns) {
        long start = System.currentTimeMillis();
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "query START: " + (System.currentTimeMillis() - start) / 1000.0);
        DtRows rows = new DtRows();
        // The keys are converted with prepareRange false, so the last component is never replaced
        // by {}. They are then uppercased from the second component on.
        List startKeys = ViewQueryExecutor.convertKeys(keys, queryType, false);
        uppercaseKeys(startKeys);
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Query keys: " + startKeys);
        // The databaseName parameter only names the view; both the query and the row building use
        // the database named by the field.
        Query query = createViewQuery(databaseName, viewName, startKeys, queryType, limit, offset);
        try {
            SpeedLogger.SpeedObject speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
            QueryEnumerator enumerator = query.run();
            SpeedLogger.INSTANCE.end(speedStart);
            rows = toRows(database.openDatabase(this.databaseName), enumerator, queryType, columns);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            rows = null;
        } catch (SQLiteFullException e) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxDiskIsFull"));
        } catch (SQLiteDatabaseCorruptException e) {
            DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxDatabaseIsCorrupted"));
        }
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "query END: " + (System.currentTimeMillis() - start) / 1000.0);
        return rows;
    }

    /**
     * Runs a range query between startKeys and endKeys. End keys are converted with prepareRange
     * true, so for the SORT types their last component becomes {} and the range reaches every key
     * under the preceding prefix. A Couchbase Lite error is printed and leaves the result empty
     * rather than null.
     */
    private DtRows queryKeyRange(String databaseName, String viewName, List startKeys, List endKeys, QueryType queryType, int limit, int offset, String columns) {
        long start = System.currentTimeMillis();
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "queryRange START: " + (System.currentTimeMillis() - start) / 1000.0);
        DtRows rows = new DtRows();
        startKeys = ViewQueryExecutor.convertKeys(startKeys, queryType, false);
        endKeys = ViewQueryExecutor.convertKeys(endKeys, queryType, true);

        uppercaseKeys(startKeys);
        uppercaseKeys(endKeys);

        // Only the start keys are checked. The end keys must hold a nested list at least as long,
        // because queryCompositeKeys reads it index by index.
        if (hasNestedList(startKeys)) {
            return queryCompositeKeys(databaseName, viewName, startKeys, endKeys, queryType, limit, offset, columns);
        } else {
            Query query = createRangeQuery(databaseName, viewName, startKeys, endKeys, queryType, limit, offset);
            try {
                SpeedLogger.SpeedObject speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
                QueryEnumerator enumerator = query.run();
                SpeedLogger.INSTANCE.end(speedStart);
                rows = toRows(database.openDatabase(this.databaseName), enumerator, queryType, columns);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY startKeys: " + startKeys + ",endKeys:" + endKeys);
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "queryRange END: " + (System.currentTimeMillis() - start) / 1000.0);
        return rows;
    }

    /**
     * Expands a key with a nested list into one range query per list element, then merges the
     * matched document ids. Start ["app1", ["a", "b"], 5] gives ranges starting at ["app1", "A",
     * 5] and ["app1", "B", 5], with end keys built the same way. The ids are gathered in a
     * HashSet, so duplicates across ranges collapse, view order is lost, and the rows are then
     * loaded by id.
     */
    private DtRows queryCompositeKeys(String databaseName, String viewName, List startKeys, List endKeys, QueryType queryType, int limit, int offset, String columns) {
        long start = System.currentTimeMillis();
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "queryWithListKey START: " + (System.currentTimeMillis() - start) / 1000.0);
        List sTemp = new ArrayList();
        List eTemp = new ArrayList();
        ArrayList innerStart = new ArrayList();
        ArrayList innerEnd = new ArrayList();
        // If several components are lists, only the last one is expanded; the rest are dropped
        // from the key.
        Iterator iterator = startKeys.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            if (key instanceof ArrayList) innerStart = (ArrayList) key;
            else sTemp.add(key);
        }

        iterator = endKeys.iterator();
        while (iterator.hasNext()) {
            Object end = iterator.next();
            if (end instanceof ArrayList) innerEnd = (ArrayList) end;
            else eTemp.add(end);
        }

        Set docIds = new HashSet();
        for (int i = 0; i < innerStart.size(); i++) {
            // The list element is always inserted at index 1, whatever its original position. This
            // needs at least one scalar component, or add throws IndexOutOfBoundsException.
            ArrayList startKey = new ArrayList(sTemp);
            startKey.add(1, innerStart.get(i).toString().toUpperCase());

            ArrayList endKey = new ArrayList(eTemp);
            endKey.add(1, innerEnd.get(i).toString().toUpperCase());
            // limit and offset apply to each range separately, not to the merged result.
            Query query = createRangeQuery(databaseName, viewName, startKey, endKey, queryType, limit, offset);
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "STARTKEYS: " + startKey.toString());
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "ENDKEYS: " + endKey.toString());
            try {
                SpeedLogger.SpeedObject speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
                QueryEnumerator records = query.run();
                SpeedLogger.INSTANCE.end(speedStart);
                while (records.hasNext()) {
                    QueryRow row = records.next();
                    docIds.add(row.getDocumentId());
                }
            } catch (CouchbaseLiteException e) {
                // A failed range is printed and skipped; ids from the other ranges are still used.
                e.printStackTrace();
            }
        }
        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY startKeys: " + startKeys + ",endKeys:" + endKeys);
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "queryWithListKey END: " + (System.currentTimeMillis() - start) / 1000.0);
        // For COUNT the merged ids are counted; otherwise each document is loaded from the
        // database named by the parameter.
        return rowsFromDocIds(com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().openDatabase(databaseName), docIds, queryType, columns);
    }

    /**
     * Converts one stored document map into a typed row for the table named by its "$appId" and
     * "$tableId", which must both be present. Given a column list, it keeps the system fields
     * $company, $tableId and $createdBy as text and $createdOn and $timestamp as date-times, and
     * converts other names through the table's columns. Without a list, every map key that names a
     * column is converted. If the table is not in the schema, it logs and returns null.
     */
    public static DtRow toRow(Map map, String[] columns) {
        Table table = com.obrolio.storage.StorageManager.getInstance().getAppSchema(map.get("$appId").toString()).getTableById(map.get("$tableId").toString());
        if (table == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "queried table is null. Aborting");
            return null;
        }
        DtRow row = new DtRow();
        if (columns != null) {
            for (String col : columns) {
                // A missing or unparsable system field is stored as a null entry rather than left
                // out.
                if (col.equals("$company") || col.equals("$tableId") || col.equals("$createdBy")) {
                    try {
                        row.put(col, new DtText(map.get(col).toString()));
                    } catch (Exception e) {
                        row.put(col, null);
                    }
                } else if (col.equals("$createdOn") || col.equals("$timestamp")) {
                    try {
                        row.put(col, new DtDateTime(Long.valueOf(Long.parseLong(map.get(col).toString()))));
                    } catch (Exception e) {
                        row.put(col, null);
                    }
                } else {
                    // Columns are found by field name, but the raw value is read under the
                    // column's name, and the row is keyed by the field again. Requested names that
                    // match no column are left out.
                    Column column = table.getColumnByFieldName(col);
                    if (column != null) {
                        Object entry = map.get(column.getName());
                        String appId = null;
                        String rowId = null;
                        String tableId = null;
                        if (map.get("$appId") != null) appId = map.get("$appId").toString();
                        if (map.get("_id") != null) rowId = map.get("_id").toString();
                        if (map.get("$tableId") != null) tableId = map.get("$tableId").toString();
                        GnValue value = ViewQueryExecutor.toGnValue(column, entry, appId, rowId, tableId);
                        row.put(column.getField(), value);
                    }
                }
            }
        } else {
            // Each map key is tried as a field name, and keys that match no column are skipped.
            Iterator iterator = map.entrySet().iterator();
            String appId = null;
            String rowId = null;
            String tableId = null;
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Column column = table.getColumnByFieldName((String) entry.getKey());
                if (column != null) {
                    Object rawValue = map.get(column.getName());
                    if (map.get("$appId") != null) appId = map.get("$appId").toString();
                    if (map.get("_id") != null) rowId = map.get("_id").toString();
                    if (map.get("$tableId") != null) tableId = map.get("$tableId").toString();
                    GnValue value = ViewQueryExecutor.toGnValue(column, rawValue, appId, rowId, tableId);
                    row.put(column.getField(), value);
                }
            }
        }
        // These entries replace any of the same name set above, and the stored values must be
        // strings because they are cast.
        if (map.get("_id") != null) row.put("_id", new DtText((String) map.get("_id")));
        if (map.get("_rev") != null) row.put("_rev", new DtText((String) map.get("_rev")));
        if (map.get("$tableId") != null) row.put("$tableId", new DtText((String) map.get("$tableId")));
        return row;
    }


    /**
     * Collects distinct document ids in the order the rows are read, skipping rows without a
     * document id; rows for d1, d2, d1 give [d1, d2]. A null enumerator gives an empty set. The
     * enumerator is advanced to its end.
     */
    public static Set documentIds(QueryEnumerator records) {
        Set docIds = new LinkedHashSet();
        if (records == null) return docIds;
        while (records.hasNext()) {
            QueryRow row = records.next();
            if (row.getDocumentId() != null) docIds.add(row.getDocumentId());
        }
        return docIds;
    }

    /**
     * Turns caller keys into plain view-key values. Strings, integers, longs, booleans and null
     * pass through, and typed values are reduced to a form the view can compare. Any other object,
     * such as a Double, is dropped, so the result can be shorter than the input. A null list gives
     * null.
     */
    public static List convertKeys(List keys, QueryType type, boolean prepareRange) {
        if (keys == null) return null;
        List convertedkeys = new ArrayList();
        Iterator iterator = keys.iterator();
        int counter = 0;
        while (iterator.hasNext()) {
            counter++;
            Object key = iterator.next();
            // For end keys of the SORT types, the last component is replaced by an empty map
            // whatever its value, so that the end bound covers every key under the preceding
            // prefix.
            if (prepareRange && counter == keys.size() && (type == QueryType.SORT || type == QueryType.SORTREVERSE || type == QueryType.SORTREVERSETOP || type == QueryType.SORTTOP))
                convertedkeys.add(new HashMap());
            else if (key instanceof String) convertedkeys.add(key);
            else if (key instanceof Integer) convertedkeys.add(key);
            else if (key instanceof Long) convertedkeys.add(key);
            else if (key instanceof Boolean) convertedkeys.add(key);
            else if (key == null) convertedkeys.add(key);
            else if (key instanceof GnValue) {
                switch (((GnValue) key).getDataType()) {
                    case TEXT:
                        DtText textValue = (DtText) key;
                        // Empty text becomes null, which START bounds drop and END bounds keep.
                        if (textValue.getText().equals("")) {
                            convertedkeys.add(null);
                        } else {
                            convertedkeys.add(textValue.getText());
                        }
                        break;
                    case NUMBER:
                        DtNumber numberValue = (DtNumber) key;
                        double value = numberValue.getNumber().doubleValue();
                        // Whole numbers are sent as longs, so 3.0 gives 3L while 2.5 stays 2.5.
                        if (value == (long) value) {
                            convertedkeys.add((long) value);
                        } else {
                            convertedkeys.add(value);
                        }
                        break;
                    case STATUS:
                        DtStatus statusValue = (DtStatus) key;
                        convertedkeys.add(statusValue.getStatus());
                        break;
                    case DATETIME:
                        DtDateTime datetimeValue = (DtDateTime) key;
                        convertedkeys.add(datetimeValue.getDateTime());
                        break;
                    case POINTER:
                        DtPointer pointerValue = (DtPointer) key;
                        convertedkeys.add(pointerValue.getId().getText());
                        break;
                    case LOOKUP:
                        DtLookup lookupValue = (DtLookup) key;
                        convertedkeys.add(lookupValue.getReference().getText());
                        break;
                    case ASSIGNMENT:
                        // An assignment becomes a nested list of its item ids; in start keys this
                        // sends queryKeyRange down the composite path.
                        DtAssignment assignmentValue = ((GnValue) key).getValue(DtAssignment.class);
                        ArrayList assignmentIds = new ArrayList();
                        for (DtAssignmentItem item : assignmentValue.getAssignmentList()) {
                            assignmentIds.add(item.get("id").toString());
                        }

                        convertedkeys.add(assignmentIds);
                        break;
                    case DATE:
                        DtDate dateValue = (DtDate) key;
                        convertedkeys.add(dateValue.getDate());
                        break;
                    case TIME:
                        DtTime timeValue = (DtTime) key;
                        convertedkeys.add(timeValue.getTime());
                        break;
                    case ROWSCOLUMN:
                        // Each cell's toString is used, and the result is also a nested list.
                        DtRowsColumn rowsColumnValue = (DtRowsColumn) key;
                        ArrayList rowsColumn = new ArrayList();
                        for (GnValue cell : rowsColumnValue.getRowsColumn()) {
                            rowsColumn.add(cell.toString());
                        }
                        convertedkeys.add(rowsColumn);
                        break;
                    case COUNTER:
                        DtCounter counterValue = (DtCounter) key;
                        convertedkeys.add(counterValue.getLongNumber());
                        break;
                    case ENUM:
                        DtEnum enumValue = (DtEnum) key;
                        convertedkeys.add(enumValue.getCurrentKey());
                        break;
                    case WEEKDAY:
                        DtWeekDay weekdayValue = (DtWeekDay) key;
                        // Each selected weekday is added as its own uppercased component, so one
                        // value can add several components or none.
                        for (DtWeekDay.WeekDays w : weekdayValue.getWeekdays()) {
                            convertedkeys.add(w.getValue().toUpperCase());
                        }
                        break;

                    case EMAIL:
                        DtEmail emailValue = (DtEmail) key;
                        // Only the first email is used, so the list must not be empty. Phone
                        // numbers and bank details below take their first entry's "phoneNumber"
                        // and "iban" the same way.
                        EmailAddress emails = emailValue.getEmails().get(0);
                        convertedkeys.add(emails.get("email"));
                        break;
                    case FREQUENCY:
                        DtFrequency frequencyValue = (DtFrequency) key;
                        convertedkeys.add(frequencyValue.getFrequency().getValue());
                        break;
                    case GPS:
                        DtGps gpsValue = (DtGps) key;
                        // A location key is a map of its latitude and longitude.
                        HashMap<String, Double> gpsMap = new HashMap<>();
                        gpsMap.put("latitude", gpsValue.getLatitude());
                        gpsMap.put("longitude", gpsValue.getLongitude());
                        convertedkeys.add(gpsMap);
                        break;
                    case PHONENUMBERS:
                        DtPhoneNumbers numbers = (DtPhoneNumbers) key;
                        PhoneNumber phoneNumber = numbers.getPhoneNumbers().get(0);
                        convertedkeys.add(phoneNumber.get("phoneNumber"));
                        break;
                    case BANKDETAILS:
                        DtBankDetails bankDetails = (DtBankDetails) key;
                        BankDetails bankD = bankDetails.getBankDetails().get(0);
                        convertedkeys.add(bankD.get("iban"));
                        break;
                    // The file-based types add nothing, so each one shortens the key list by one.
                    case SIGNATURES:
                        break;
                    case PICTURES:
                        break;
                    case AUDIO:
                        break;
                    case VIDEO:
                        break;
                    case DOCUMENTS:
                        break;

                }

            }
        }
        return convertedkeys;
    }

    /**
     * Runs an exact-key query, in descending order, on the view named by designDoc as given, with
     * no AgViews prefix and no key conversion. It returns the raw results. The keys form one
     * compound key. Any exception is printed and gives null.
     */
    @Override
    public QueryEnumerator queryEnumerator(String designDoc, List keys) {
        QueryEnumerator enumerator = null;
        com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().ensureView(databaseName, designDoc);
        Query query = database.openDatabase(databaseName).getView(designDoc).createQuery();
        query.setDescending(true);
        query.setKeys(toKeys(keys, true));
        try {
            SpeedLogger.SpeedObject speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
            enumerator = query.run();
            SpeedLogger.INSTANCE.end(speedStart);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enumerator;
    }

    /**
     * Chooses the query path. End keys mean a range query. Otherwise, no mode means an exact-key
     * query and the mode "SPLITKEYVALUES" means a split-key query, which therefore always gets
     * null end keys. Any other mode gives null.
     */
    @Override
    public DtRows queryRows(String viewName, List startKeys, List endKeys, QueryType type, int limit, int offset, String mode, String columns) {
        DtRows rows = null;
        if (endKeys != null) rows = queryKeyRange(databaseName, viewName, startKeys, endKeys, type, limit, offset, columns);
        else if (mode == null) rows = queryKeys(databaseName, viewName, startKeys, type, limit, offset, columns);
        else if (mode.equals("SPLITKEYVALUES"))
            rows = querySplitKeys(databaseName, viewName, startKeys, endKeys, type, limit, offset, columns);
        else rows = null;
        return rows;
    }

    @Override
    public DtRows queryByKeys(String designDoc, List keys) {
        return queryViewByKeys(designDoc, keys);
    }

    /**
     * Works like queryEnumerator but turns the results into rows with every field kept. If the
     * query fails, the enumerator stays null and an empty row set is returned.
     */
    @Override
    public DtRows queryViewByKeys(String designDoc, List keys) {
        QueryEnumerator enumerator = null;
        com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().ensureView(databaseName, designDoc);
        Query query = database.openDatabase(databaseName).getView(designDoc).createQuery();
        query.setDescending(true);
        query.setKeys(toKeys(keys, true));
        try {
            SpeedLogger.SpeedObject speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
            enumerator = query.run();
            SpeedLogger.INSTANCE.end(speedStart);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRows(database.openDatabase(databaseName), enumerator, QueryType.REGULAR, null);
    }

    /**
     * Looks the view up among the loaded query view schemas. The name must be there, because its
     * schema is cast and read directly.
     */
    private boolean isOrView(String viewName) {
        ViewType type = ((QuerySchema) com.obrolio.storage.QueryViewLoader.loadQueryViews().get(viewName)).getViewType();
        return type == ViewType.OR;
    }

    /**
     * Handles text start keys that list several values. Each value runs as its own exact-key
     * REGULAR query, and the per-value results are then merged according to the view type. If any
     * value matches nothing on a view that is not an OR view, the result is empty. Start keys must
     * not be null.
     */
    public DtRows querySplitKeys(String databaseName, String viewName, List startKeys, List endKeys, QueryType queryType, int limit, int offset, String columns) {
        long start = System.currentTimeMillis();
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "querySplitKeys START: " + (System.currentTimeMillis() - start) / 1000.0);
        // COUNT reads only "_id", which is enough both to count rows and to match them by id.
        if (queryType == QueryType.COUNT) columns = "_id";
        QueryType subQueryType = QueryType.REGULAR;
        startKeys = ViewQueryExecutor.convertKeys(startKeys, subQueryType, false);
        // On calls from queryRows the end keys are null, so this gives null; they are not used
        // afterwards.
        endKeys = ViewQueryExecutor.convertKeys(endKeys, subQueryType, true);

        List keys = new ArrayList();
        ArrayList keysWithCommas = new ArrayList();

        for (Object key : startKeys) {
            if (key instanceof String) {
                String temp = (String) key;
                String[] values = {};

                // A text key splits on commas if it has any, otherwise on spaces: "red,blue" and
                // "red blue" both give red and blue, while "red" stays one key. Parts are not
                // trimmed, so "red, blue" gives " blue" with its space. Parts from all split keys
                // share one pool.
                if (temp.contains(",")) {
                    values = temp.split(",");
                } else {
                    values = temp.split(" ");
                }
                if (values.length > 1) {
                    for (String e : values) {
                        keysWithCommas.add(e);
                    }
                } else keys.add(values[0]);

            } else {
                keys.add(key);
            }
        }

        DtRows rows = null;
        SpeedLogger.SpeedObject speedStart;
        // Each part is queried with the unsplit keys first and that part appended last, so
        // ["app1", "red,blue"] runs ["app1", "RED"] and then ["app1", "BLUE"]. A split key that
        // sat in the middle of the key therefore moves to the end.
        if (keysWithCommas.size() > 0) {
            for (Object c : keysWithCommas) {
                List currentKeys = new ArrayList();
                currentKeys.addAll(keys);
                currentKeys.add(c);
                uppercaseKeys(currentKeys);
                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY : " + currentKeys);
                Query query = createViewQuery(databaseName, viewName, currentKeys, subQueryType, limit, offset);
                if (rows == null) {
                    try {
                        speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
                        QueryEnumerator enumerator = query.run();
                        SpeedLogger.INSTANCE.end(speedStart);
                        rows = toRows(com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().openDatabase(databaseName), enumerator, subQueryType, columns);
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }
                    // A failed first query leaves rows null, and the method then returns null.
                    if (rows == null) break;
                    // Except on OR views, the first part with no rows ends the loop with an empty
                    // result, so every part must match something.
                    if (rows.getRows().size() == 0 && !isOrView(viewName)) {
                        rows.getRows().clear();
                        break;
                    }
                } else {
                    // Later parts append their rows. On a view that is not an OR view, an empty
                    // part clears the result and stops the loop. A failed later query is printed,
                    // and its part is ignored.
                    try {
                        speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
                        QueryEnumerator enumerator = query.run();
                        SpeedLogger.INSTANCE.end(speedStart);
                        // Later parts build rows from the database named by the field, while the
                        // first part uses the one named by the parameter; queryRows passes the
                        // field, so the two match there.
                        DtRows currentRows = toRows(database.openDatabase(this.databaseName), enumerator, subQueryType, columns);
                        if (currentRows.getRows().size() > 0) rows.getRows().addAll(currentRows.getRows());
                        else if (!isOrView(viewName)) {
                            rows.getRows().clear();
                            break;
                        }
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Without split parts a single exact-key query runs, and its rows are used as they
            // are.
            uppercaseKeys(keys);
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY : " + keys);
            Query query = createViewQuery(databaseName, viewName, keys, subQueryType, limit, offset);
            try {
                speedStart = SpeedLogger.INSTANCE.start(TAG, "rawCouchQuery");
                QueryEnumerator enumerator = query.run();
                SpeedLogger.INSTANCE.end(speedStart);

                rows = toRows(com.obrolio.storage.StorageManager.getInstance().getDatabaseManager().openDatabase(databaseName), enumerator, subQueryType, columns);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }

        // Combine the results of the split keys: distinct rows for OR views, otherwise rows found more than once.
        if (keysWithCommas.size() > 0 && rows != null) {
            // The gathered rows are copied and the list is emptied, so that it can be refilled
            // with the merged rows.
            DtRows temp = rows.clone().getValue(DtRows.class);
            rows.getRows().clear();
            ViewType type = ((QuerySchema) com.obrolio.storage.QueryViewLoader.loadQueryViews().get(viewName)).getViewType();
            // OR views keep the first row for each _id in gathered order. Rows without an _id
            // never match another row, so each of them is kept.
            if (type != null && type == ViewType.OR) {
                for (Object anotherRow : temp.getRows()) {
                    boolean found = false;
                    for (Object nextRow : rows.getRows()) {
                        try {
                            if (((DtRow) anotherRow).get("_id") != null && ((DtRow) nextRow).get("_id") != null) {
                                if (((DtRow) anotherRow).get("_id").toString().equals(((DtRow) nextRow).get("_id").toString())) {
                                    found = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!found) ((List) rows.getRows()).add(anotherRow);
                }
            } else {
                // A row is kept only if another row with the same _id or the same $count comes
                // later in the gathered list, and that later copy is the one added. For example,
                // parts giving [d1, d2] and [d2] leave just d2. When the loop reaches the later
                // copy, rows already contains it, so it is skipped.
                for (Object anotherRow : temp.getRows()) {
                    if (rows.getRows().contains(anotherRow)) {
                        continue;
                    }
                    boolean found = false;
                    for (Object nextRow : temp.getRows()) {
                        if (anotherRow == nextRow) {
                            found = true;
                            continue;
                        }
                        try {
                            if (found && (((DtRow) anotherRow).get("_id") != null && ((DtRow) anotherRow).get("_id").toString().equals(((DtRow) nextRow).get("_id").toString()) || ((DtRow) anotherRow).get("$count") != null && ((DtRow) anotherRow).get("$count").toString().equals(((DtRow) nextRow).get("$count").toString()))) {
                                ((List) rows.getRows()).add(nextRow);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }


        // COUNT replaces the merged rows with one "$count" row holding their number, so two merged
        // rows give $count 2.
        if (queryType == QueryType.COUNT && rows != null) {
            DtRow row = new DtRow();
            DtNumber count = new DtNumber(Integer.valueOf(rows.getRows().size()));
            row.put("$count", count);
            rows.getRows().clear();
            rows.addRow(row);
        }
        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "querySplitKeys END: " + (System.currentTimeMillis() - start) / 1000.0);

        return rows;
    }
}
