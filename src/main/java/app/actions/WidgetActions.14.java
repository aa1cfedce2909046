package app.actions;
import android.view.View;
import app.log.ObrolioLogger;
import app.model.Action2;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.storage.StorageFolder;
import app.util2.ComparatorUtils2;
import app.util2.PreferenceUtils;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtRowsDebug;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.RowDisplayOptions;
import com.obrolio.widgets.ExpandedListAdapter;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class WidgetActions {

    private final HashMap cache = new HashMap();
    private static String logTag = "c5.j";
    private static long lastExecutionTime;

    /**
     * Parameters are "widgetId" or "widgetId;col1,col2". Without a column list, every column of a
     * row goes into its key. The widget's own value object is cleared and refilled, then set back
     * on the widget.
     */
    public void dedupeRows(final Action2 action, final View contextExecution) {

        String[] paramsFields = action.getParameters().split(";");

        String widgetId = paramsFields[0];
        String[] colFilters = null;

        if (paramsFields.length > 1) {
            colFilters = paramsFields[1].split(",");
        }

        GnWidgetDataChanges target = findWidget(action, contextExecution, widgetId);
        // A missing widget ends the action silently, without logging.
        if (target == null) {
            return;
        }

        GnValue targetValue = resolveObrolioValue(action, contextExecution, widgetId);

        if (targetValue != null) {

            if (targetValue.getDataType() == DataType.ROWS) {
                // Rows are keyed by their selected column values joined with no separator. Columns
                // "ab","c" and "a","bc" both give the key "abc" and count as duplicates. Because a
                // later row with the same key replaces the earlier one, the last occurrence
                // survives and the output comes back sorted by key rather than in the original
                // order.
                TreeMap rowSet = new TreeMap();
                String keyRow = null;

                DtRows targetRows = targetValue.getValue(DtRows.class);

                if (targetRows != null && targetRows.getRows() != null) {

                    for (DtRow tRow : targetRows.getRows()) {
                        keyRow = null;

                        for (String col : tRow.keySet()) {

                            if (colFilters != null) {
                                boolean alreadyInFilter = false;
                                for (String c : colFilters) {
                                    if (c.equals(col)) {
                                        alreadyInFilter = true;
                                        break;
                                    }
                                }

                                if (!alreadyInFilter) {
                                    continue;
                                }
                            }

                            if (keyRow == null)
                                keyRow = "";

                            GnValue v = tRow.get(col);
                            if (v.getDataType() == DataType.POINTER) {
                                keyRow += v.getValue(DtPointer.class).getValueAsString();
                            }
                            else if (v.getDataType() == DataType.LOOKUP) {
                                keyRow += v.getValue(DtLookup.class).getValueAsString();
                            }
                            else {
                                keyRow += v.toString();
                            }
                        }
                        // A row none of whose columns pass the filter leaves the key null and is
                        // dropped from the result, not kept.
                        if (keyRow != null) {
                            rowSet.put(keyRow, tRow);
                        }
                    }

                    targetRows.getRows().clear();

                    for (String key : (Set<String>) rowSet.keySet()) {
                        targetRows.getRows().add((DtRow) rowSet.get(key));
                    }

                    target.setData(targetRows);
                }

            } else if (targetValue.getDataType() == DataType.ROWSCOLUMN) {
                // The key is the pointer's value string, or toString for other entries. As with
                // rows, the last duplicate wins and the order becomes key order.
                TreeMap rowSet = new TreeMap();

                DtRowsColumn targetRowsCol = targetValue.getValue(DtRowsColumn.class);

                Iterator<GnValue> itRowsCol = targetRowsCol.getRowsColumn().iterator();
                while (itRowsCol.hasNext()) {
                    GnValue tRowsCol = itRowsCol.next();
                    String keyCol = "";
                    if (tRowsCol instanceof DtPointer) {
                        keyCol += ((DtPointer) tRowsCol).getValueAsString();
                    } else {
                        keyCol += tRowsCol.toString();
                    }
                    rowSet.put(keyCol, tRowsCol);
                }

                targetRowsCol.getRowsColumn().clear();
                for (String key : (Set<String>) rowSet.keySet()) {

                    // Only pointers and texts are written back, so entries of any other type
                    // disappear after dedupe. Each pointer is rewritten so that its containing row
                    // id is its own id and its table id is blank.
                    if (rowSet.get(key) instanceof DtPointer) {
                        DtPointer DEpoint = ((DtPointer) rowSet.get(key));
                        DEpoint.setContainingRow_Id(DEpoint.getId().getText());
                        DEpoint.setTable_Id("");
                        targetRowsCol.getRowsColumn().add(DEpoint);
                    } else if (rowSet.get(key) instanceof DtText) {
                        DtText DEText = ((DtText) rowSet.get(key));
                        targetRowsCol.getRowsColumn().add(DEText);
                    }
                }
                target.setData(targetRowsCol);

            } else {
                // Any other data type is only logged, and the widget is left unchanged.
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Datatype must be ROWS or ROWSCOLUMN!");
            }
        }
    }

    /**
     * Parameters are "enable|disable;validatorTypes;validatorIds;targetIds". Types and validator
     * ids are mutually exclusive. Any action word other than enable or disable passes every check
     * but changes nothing.
     */
    public void applyValidators(final Action2 action, final View contextExecution) {
        String elementId;
        ArrayList<ValidatorType> validationTypes = new ArrayList();
        ArrayList<String> validationIds = new ArrayList();
        List<View> validationTargets = null;
        String actionOptions;
        String[] fields;

        actionOptions = null;
        if (action.getParameters().contains(";")) {

            fields = action.getParameters().split(";");
            actionOptions = StringHelper.elementAt(fields, 0);

            String validatorTypes = StringHelper.elementAt(fields, 1);

            if (validatorTypes != null && validatorTypes.length() > 0) {
                String[] validatorTypeFields = validatorTypes.split(",");

                for (int iFields = 0; iFields < validatorTypeFields.length; iFields++) {
                    elementId = validatorTypeFields[iFields];

                    // Unknown type labels are added as null entries, not skipped.
                    ValidatorType validatorType = ValidatorType.findByValue(elementId);
                    validationTypes.add(validatorType);
                }
            }

            String validatorIds = StringHelper.elementAt(fields, 2);

            if (validatorIds != null && validatorIds.length() > 0) {
                String[] validatorIdFields = validatorIds.split(",");

                for (int iFields = 0; iFields < validatorIdFields.length; iFields++) {
                    elementId = validatorIdFields[iFields];
                    if (validationTargets == null) {
                        validationTargets = new ArrayList<View>();
                    }
                    validationIds.add(elementId);
                }
            }

            String tragetIds = StringHelper.elementAt(fields, 3);

            if (tragetIds != null && tragetIds.length() > 0) {
                String[] tragetIdFields = tragetIds.split(",");

                for (int iFields = 0; iFields < tragetIdFields.length; iFields++) {
                    elementId = tragetIdFields[iFields];
                    if (validationTargets == null) {
                        validationTargets = new ArrayList<View>();
                    }
                    validationTargets.add((View) findWidget(action, contextExecution, elementId));
                }
            }
        }

        // With no target ids, every view under the layout becomes a target. This runs before the
        // missing-action check, so it happens even when the action then aborts.
        if (validationTargets == null || validationTargets.isEmpty()) {
            validationTargets = ViewUtils2.getViewsUnder(getLayoutItems(), contextExecution);
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "No targets declared. Targeting all widgets on screen.");
        }

        if (actionOptions == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "validators - No action declared. Aborting.");
            return;
        }

        // When neither types nor ids are given, the type branch below runs with an empty list.
        if (validationTypes.size() > 0 && validationIds.size() > 0) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "validators - You can not declare both options validator types and at the same time target specific ids, please remove validatorTypes or ids. Aborting.");
            return;
        }

        if (validationIds.size() > 0) {
            // Targets that do not implement GnWidgetValidation are passed over silently.
            for (View target : validationTargets) {
                if (target instanceof GnWidgetValidation) {
                    if (actionOptions.equals("enable")) {
                        ((GnWidgetValidation) target).enableValidatorsById(validationIds);
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "validators -Enabling validators by validator id: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " id's " + validationIds.toString());
                    } else if (actionOptions.equals("disable")) {
                        ((GnWidgetValidation) target).disableValidatorsById(validationIds);
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "validators - Disabling validators by validator id: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " id's " + validationIds.toString());
                    }
                }
            }
        } else {
            for (View target : validationTargets) {
                if (target instanceof GnWidgetValidation) {
                    if (actionOptions.equals("enable")) {
                        ((GnWidgetValidation) target).enableValidators(validationTypes);
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "validators -Enabling validators: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " validators " + validationTypes.toString());
                    } else if (actionOptions.equals("disable")) {
                        ((GnWidgetValidation) target).disableValidators(validationTypes);
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "validators - Disabling validators: widget " + StringHelper.getMapValueTrimmed("android:id", target.getTag()) + " validators " + validationTypes.toString());
                    }
                }
            }
        }
    }

    /**
     * Parameters are "widgetId" or "widgetId;key,value;key,value". Each pair is split at its first
     * comma only, so option values may themselves contain commas.
     */
    public void debugPrint(final Action2 action, final View contextExecution) {
        String widgetId;
        String[] arrayData = StringHelper.splitAt(action.getParameters(), action.getParameters().indexOf(";"));
        String mapData = "";
        HashMap<String, String> options = new HashMap<>();

        if (arrayData != null) {
            widgetId = StringHelper.elementAt(arrayData, 0);
            mapData = StringHelper.elementAt(arrayData, 1);
            if (mapData != null) {
                String[] pairs = mapData.split(";");
                for (int i = 0; i <= pairs.length - 1; i++) {
                    String pair = pairs[i];
                    String[] keyValuePair = StringHelper.splitAt(pair, pair.indexOf(","));
                    options.put(StringHelper.elementAt(keyValuePair, 0), StringHelper.elementAt(keyValuePair, 1));
                }
            }
        } else {
            widgetId = action.getParameters();
        }

        GnWidgetDataChanges target = findWidget(action, contextExecution, widgetId);

        GnValue targetWidgetValue;

        targetWidgetValue = resolveObrolioValue(action, contextExecution, widgetId);

        if (targetWidgetValue != null) {

            // showRows is always forced on, overriding any value given in the parameters.
            options.put("showRows", Boolean.toString(true));
            String sessionTree = targetWidgetValue.toString(new RowDisplayOptions(options));
            // If the text is not valid JSON, the exception is ignored and the unfiltered text is
            // logged.
            try {
                JSONObject json = new JSONObject(sessionTree);
                // A second, separately parsed copy of the same text is passed as the comparison
                // object.
                JSONObject filteredJson = DtRowsDebug.Companion.removeRedundantFields(json, new JSONObject(sessionTree));
                sessionTree = filteredJson.toString();
            } catch (Exception e) {
            }

            ObrolioLogger.logEvent(logTag, ObrolioLogger.EventPhase.OP, ObrolioLogger.LogGroup.SESSION_TREE, action, widgetId, sessionTree);

            String widgetInfo = widgetId +
                    "|class: " + target.getClass().getCanonicalName() +
                    "|type: " + targetWidgetValue.getDataType().name() +
                    "|value: " + sessionTree;

            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "ACTION_DEBUG_PRINT: " + widgetInfo);
        }
    }

    /**
     * Parameters are "sourceId,destId[,add];col1,col2,...;compareToId,comparator,logic,mode".
     * Logic is AND or OR and is needed only when more than one column is listed. Mode is include
     * or exclude. With "add" the result is appended to the target, otherwise it replaces the
     * target's data.
     */
    public void filterRows(final Action2 action, final View contextExecution) {

        String sourceId;
        String destId;
        ArrayList<String> colFilters;
        String filterMode;
        String fAction;
        ComparatorUtils2.ComparatorType comparatorType;
        String comparatorLabel;
        String compareToId;
        LogicOperator logical = null;
        String targetFilter;
        String allFields;
        String[] fields;
        String fieldOptoins;

        // Without any ";", none of the three blocks can be present, so the action stops before
        // parsing.
        if (!action.getParameters().contains(";")) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Invalid syntax, missing \";\". Aborting.");
            return;
        }

        allFields = action.getParameters();

        fields = allFields.split(";");

        fieldOptoins = StringHelper.elementAt(fields, 0);
        String fieldFilters = StringHelper.elementAt(fields, 1);
        targetFilter = StringHelper.elementAt(fields, 2);

        if (fieldOptoins == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Missing sources and targets block. Aborting.");
            return;
        }

        String[] fieldOptionsArray = fieldOptoins.split(",");

        sourceId = StringHelper.elementAt(fieldOptionsArray, 0);
        destId = StringHelper.elementAt(fieldOptionsArray, 1);
        fAction = StringHelper.elementAt(fieldOptionsArray, 2);

        if (fieldFilters == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Missing columns block. Aborting.");
            return;
        }

        String[] fieldFiltersArray = fieldFilters.split(",");

        colFilters = new ArrayList((Arrays.asList(fieldFiltersArray)));

        if (targetFilter == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Missing conditions block. Aborting.");
            return;
        }

        String[] targetFilterArray = targetFilter.split(",");
        compareToId = targetFilterArray[0];
        comparatorLabel = targetFilterArray[1];
        if (colFilters.size() > 1) {
            logical = LogicOperator.findByValue(targetFilterArray[2]);
        }
        // The mode is always read from the fourth condition slot, so the logic slot must be
        // present even with a single column, e.g. "cmpId,equals,,include".
        filterMode = targetFilterArray[3];

        // With several columns, a logic value other than the exact, case-sensitive "AND" or "OR"
        // aborts the action.
        if (colFilters.size() > 1 && logical == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Invalid logical operator parameter for operation. Aborting.");
            return;
        }

        if (sourceId == null || destId == null || colFilters.size() == 0 || compareToId == null || comparatorLabel == null
                || filterMode == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "All action parameters have to be provided. Aborting.");
            return;
        }

        if (!filterMode.equals("include") && !filterMode.equals("exclude")) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Invalid action parameter for operation. Aborting.");
            return;
        }

        comparatorType = ComparatorUtils2.ComparatorType.fromLabel(comparatorLabel);

        if (comparatorType == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Invalid comparator parameter for operation. Aborting.");
            return;
        }

        GnWidgetDataChanges source = findWidget(action, contextExecution, sourceId);
        GnWidgetDataChanges target = findWidget(action, contextExecution, destId);
        GnWidgetDataChanges compareToWidget = findWidget(action, contextExecution, compareToId);

        if (target == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Target not found:" + destId);
            return;
        }

        if (source == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Source not found:" + sourceId);
            return;
        }

        if (compareToWidget == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Compared target not found:" + compareToId);
            return;
        }

        GnValue targetValue = source.getData();
        GnValue compareToValue = compareToWidget.getData();

        // The compare-to value may be null only for the EMPTY and NOTEMPTY comparators, which need
        // no second operand.
        if (targetValue != null && ((compareToValue != null)
                || comparatorType == ComparatorUtils2.ComparatorType.EMPTY
                || comparatorType == ComparatorUtils2.ComparatorType.NOTEMPTY)) {

            // The switch below also checks the data type, so a value whose instance and declared
            // type disagree ends in the default branch.
            if ((targetValue instanceof DtRows) || (targetValue instanceof DtRowsColumn)) {

                GnValue newValue = null;

                switch (targetValue.getDataType()) {

                    case ROWS:
                        DtRows filterRows;

                        new DtRows().setColumn_Id(targetValue.getColumn_Id());

                        DtRows rows = (DtRows) targetValue.getValue(DtRows.class);
                        filterRows = new DtRows();

                        // Mode was already checked case-sensitively, so only the exact values
                        // "include" and "exclude" reach this point.
                        if (filterMode.equalsIgnoreCase("include")) {

                            // Rows are cloned, so the source widget's rows are never shared with
                            // the target.
                            for (DtRow r : rows.getRows()) {

                                if (colFilters.size() == 1) {
                                    if (ComparatorUtils2.compare(comparatorType, r.get(colFilters.get(0)), compareToValue)) {
                                        filterRows.addRow(r.clone());
                                    }
                                } else {
                                    boolean includeRow = true;

                                    switch (logical) {
                                        case AND:
                                            for (String s : colFilters) {
                                                if (!ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    includeRow = false;
                                                    break;
                                                }
                                            }

                                            if (includeRow) {
                                                filterRows.addRow((DtRow) r.clone());
                                            }

                                            break;
                                        case OR:
                                            for (String s : colFilters) {
                                                if (ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    filterRows.addRow((DtRow) r.clone());
                                                    break;
                                                }
                                            }

                                            break;
                                    }
                                }
                            }
                        } else if (filterMode.equalsIgnoreCase("exclude")) {

                            for (DtRow r : rows.getRows()) {
                                if (colFilters.size() == 1) {
                                    if (!ComparatorUtils2.compare(comparatorType, r.get(colFilters.get(0)), compareToValue)) {
                                        filterRows.addRow(r.clone());
                                    }
                                } else {
                                    boolean allConditionFalse;

                                    switch (logical) {
                                        // Exclude with AND keeps a row only when no listed column
                                        // matches. With two columns where one matches, the row is
                                        // dropped here but kept under OR below.
                                        case AND:
                                            allConditionFalse = true;

                                            for (String s : colFilters) {
                                                if (ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    allConditionFalse = false;
                                                }
                                            }

                                            if (allConditionFalse) {
                                                filterRows.addRow((DtRow) r.clone());
                                            }

                                            break;
                                        // Exclude with OR keeps a row as soon as one listed column
                                        // fails to match, so only rows where every column matches
                                        // are dropped.
                                        case OR:

                                            boolean oneConditionFalse = false;

                                            for (String s : colFilters) {
                                                if (!ComparatorUtils2.compare(comparatorType, r.get(s), compareToValue)) {
                                                    oneConditionFalse = true;
                                                    break;
                                                }
                                            }

                                            if (oneConditionFalse) {
                                                filterRows.addRow((DtRow) r.clone());
                                            }

                                            break;
                                    }
                                }
                            }
                        }

                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Rows filtered. Setting to target. Count: " + filterRows.getRows().size());
                        newValue = filterRows;
                        break;

                    case ROWSCOLUMN:
                        DtRowsColumn filterRowsColumn;

                        new DtRowsColumn().setColumn_Id(targetValue.getColumn_Id());

                        DtRowsColumn rowsColumn = ((DtRowsColumn) targetValue.getValue(DtRowsColumn.class));
                        filterRowsColumn = new DtRowsColumn();
                        newValue = filterRowsColumn;

                        if (filterMode.equalsIgnoreCase("include")) {

                            // Entries are added without cloning, and null entries are skipped in
                            // both include and exclude modes.
                            for (GnValue r : rowsColumn.getRowsColumn()) {

                                if (r != null && ComparatorUtils2.compare(comparatorType, r, compareToValue)) {
                                    filterRowsColumn.addRow(r);
                                }
                            }
                        } else if (filterMode.equalsIgnoreCase("exclude")) {

                            for (GnValue r : rowsColumn.getRowsColumn()) {
                                if (r != null && !ComparatorUtils2.compare(comparatorType, r, compareToValue)) {
                                    filterRowsColumn.addRow(r);
                                }
                            }
                        }

                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "RowColumns filtered. Setting to target. Count: " + filterRowsColumn.getRowsColumn().size());
                        break;
                    default:
                        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Only row and rowscolumn as source is supported. Aborting.");
                        return;
                }

                // Only the exact lowercase "add" appends, and any other third field replaces the
                // target's data.
                if (fAction != null && fAction.equals("add")) {
                    target.addData(newValue);
                } else {
                    target.setData(newValue);
                }
            } else {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Source value should be row or rowscolumn. Aborting.");
            }
        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Value in source and compared target can not be null, except in case when using empty and notempty comparators.");
        }
    }

    /**
     * Only the first comma-separated field, the path, is used. It returns true only when both the
     * stored timestamp and the stored size exist and equal the file's current lastModified and
     * length, compared as decimal strings.
     */
    public boolean isFileCached(final Action2 action, final View contextExecution) {

        String options[] = action.getParameters().split(",");
        String path = options[0];

        if (path == null) {
            return false;
        }


        // The preference key is the app id plus the file name alone, so files with the same name
        // in different folders share one entry.
        String keyTimestamp = PreferenceUtils.getString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(path) + "timestamp", null);
        String keySize = PreferenceUtils.getString("FilePreferences", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + FilenameUtils.getName(path) + "size", null);

        if (keyTimestamp != null && keySize != null) {
            String timeStumpFile = null;
            String sizeFile = null;

            // Paths containing the drawable prefix are resolved through the resource cache, and
            // all others through storage.
            if (path.contains(ResourcePaths.DRAWABLE_PREFIX)) {
                timeStumpFile = String.valueOf(ResourceManager.getInstance().getResourceFile(path).lastModified());
                sizeFile = String.valueOf(ResourceManager.getInstance().getResourceFile(path).length());
            } else {
                timeStumpFile = String.valueOf(new StorageFolder(path).lastModified());
                sizeFile = String.valueOf(new StorageFolder(path).length());
            }

            if (timeStumpFile != null && sizeFile != null && timeStumpFile.equals(keyTimestamp) && sizeFile.equals(keySize)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first comma-separated field, the widget id, is read.
     */
    public void resumeDeleteRow(final Action2 action, final View contextExecution) {
        String[] fields = action.getParameters().split(",");

        String widgetId = fields[0];

        GnWidgetDataChanges target = findWidget(action, contextExecution, widgetId);

        // Only adapters of this type can resume row deletion, and any other widget is just logged.
        if (target instanceof ExpandedListAdapter) {
            ExpandedListAdapter adapter = (ExpandedListAdapter) target;
            adapter.resumeRowDeletion();
        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "Action gn:act_resumeDeleteRow can only be used on widgets that extend ExpandedListAdapter");
        }
    }

    enum LogicOperator {
        AND("AND"),
        OR("OR");

        LogicOperator(String label) {
            this.label = label;
        }

        private final String label;

        public String getLabel() {
            return this.label;
        }

        /**
         * The match is exact and case-sensitive, and null is returned when nothing matches.
         */
        public static LogicOperator findByValue(String v) {
            for (LogicOperator ltv : values()) {
                if (ltv.getLabel().equals(v)) {
                    return ltv;
                }
            }
            return null;
        }
    }

    /**
     * Validator types.
     */
    public enum ValidatorType {
        TEXT("TextValidator"),
        REQUIRED("RequiredValidator"),
        COMPARATOR("ComparatorValidator"),
        NUMBER("NumberValidator");

        private final String label;

        ValidatorType(String validatorLabel) {
            this.label = validatorLabel;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Labels must match exactly, e.g. "TextValidator". Anything else returns null.
         */
        public static ValidatorType findByValue(String v) {
            for (ValidatorType ltv : values()) {
                if (ltv.getLabel().equals(v)) {
                    return ltv;
                }
            }
            return null;
        }
    }
}
