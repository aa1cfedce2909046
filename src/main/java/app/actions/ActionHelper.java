package app.actions;
import android.os.Handler;
import android.view.View;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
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
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.ProgressDialog;

import app.actions.model.Action2;
import app.actions.model.ActionList;
import app.datasource.DataSourceRef;
import app.resources.cache.ResourcePaths;
import app.log.ObrolioLogger;
import app.resources.cache.ResourceManager;
import app.util2.DateUtils2;
import app.util2.DialogManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionHelper {
    private static String logTag = "c5.j";

    enum DateKeyword {
        NOW("now"),
        START_TODAY("startToday"), START_TODAY_GMT( "startTodayGMT"), START_TODAY_LOCAL("startTodayLocal"),
        START_TOMORROW_GMT("startTomorrowGMT"), START_TOMORROW_LOCAL("startTomorrowLocal"),
        END_TODAY("endToday"), START_TOMORROW("startTomorrow"), END_TOMORROW("endTomorrow"), CALCULATION("calculation");

        private final String value;

        DateKeyword(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case sensitive; an unknown value gives null.
         */
        public static DateKeyword findByValue(String value) {
            for (DateKeyword dateKeyword : DateKeyword.values()) {
                if (dateKeyword.getValue().equals(value)) {
                    return dateKeyword;
                }
            }
           return null;
        }

        public String getValue() {

            return value;
        }
    }

    public enum TimeZoneMode {
        GMT, NO_GMT, LOCAL
    }

    public static ProgressDialog progressDialog;
    public static boolean busy = false;

    private int counter;
    private int state = ActionState.NONE;
    boolean enabled = true;
    private ActionRunner actionRunner;
    DataSourceRef callbackHandler;
    Handler handler;
    private static long lastTime = 0;
    private final HashMap cache = new HashMap();

    public ActionHelper(ActionRunner actionRunner) {
        this.actionRunner = actionRunner;
    }

    /**
     * Asks for the table's update right using the "table==U" form; a refusal shows a toast and
     * returns false.
     */
    private boolean checkUpdateRights(String table, View callerWidget) {
        Action2 action = new Action2("gn:act_hasTableRights", table + "==U");
        boolean result = checkCrudAccess(action, callerWidget);
        if (!result) {
            Action2 toastAction = new Action2("gn:act_toast", "@string/$noUpdateRightsToast");
            showToast(toastAction, callerWidget);
            return false;

        } else {
            return true;
        }
    }

    /**
     * Iterates over all the views in the form and sets up the NFC edit texts that have an nfc service.
     */
    public static void setupNfcWidgets(View callerWidget) {
        try {
            List<View> views = ViewUtils2.getViewsUnder(ViewUtils2.getActivityOf(callerWidget).rootView, callerWidget);
            if (views != null) {
                for (View v : views) {
                    // Only NFC-sourced edit texts that already have an NFC service are set up
                    // again.
                    if (v instanceof GnEditText && ((GnEditText) v).gets_sourceType() == GnEditText.SOURCE_VAL_NFC && ((GnEditText) v).getNfcService() != null) {
                        ((GnEditText) v).setupWidget();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed so the caller continues.
            e.printStackTrace();
        }
    }

    /**
     * Same as the update check but with "==C", showing the no-write-rights toast on refusal.
     */
    private boolean checkWriteRights(String table, View callerWidget) {
        Action2 action = new Action2("gn:act_hasTableRights", table + "==C");
        boolean result = checkCrudAccess(action, callerWidget);
        if (!result) {
            Action2 toastAction = new Action2("gn:act_toast", "@string/$noWriteRightsToast");
            showToast(toastAction, callerWidget);
            return false;

        } else {
            return true;
        }
    }

    /**
     * Resolves the path of the expression provided and returns the value.
     *
     * @return the resolved {@link GnValue}
     */
    public static GnValue resolveObrolioValue(Action2 action, View callerWidget, String expr) {
        int index = -1;
        String key = null;
        GnValue value = null;
        if (expr == null) {
            return null;
        }
        // The resource prefixes are tested before the generic "@" branch, so an expression
        // matching one of them never reaches widget lookup.
        if (expr.startsWith(ResourcePaths.STRING_PREFIX)) {
            String stringValue = ResourceManager.getInstance().getStringForApp(expr);
            value = new DtText(stringValue);
        } else if (expr.startsWith(ResourcePaths.ARRAY_PREFIX)) {
            value = new DtRowsColumn();
            String[] valuesFromArray = ResourceManager.getInstance().getStringArray(expr);
            for (String v : valuesFromArray) {
                ((DtRowsColumn) value).addRow(new DtText(v));
            }
        } else if (expr.startsWith(ResourcePaths.DRAWABLE_PREFIX)) {
            value = new DtPictures();
            ((DtPictures) value).getMediaAddress().add(new MediaAddress(expr));
        } else if (expr.startsWith("@")) {
            GnWidgetDataChanges obrolioView = findWidget(action, callerWidget, expr);
            // The action's own index and key are inherited only when the expression points at the
            // very widget the action was fired for (reference equality); a parenthesised part
            // below overrides them.
            if (action != null && action.getWidget() != null && action.getWidget() == obrolioView) {
                index = action.getIndex();
                key = action.getKey();
            }
            // A single parenthesised group holds a numeric index, or an id or variable reference
            // that must resolve to a number, or else a key. With two groups the first is the index
            // and the last the key: "(2)" gives index 2, "(name)" gives key "name", and
            // "(2)(name)" gives both.
            if(expr.contains("(")) {
                if ((expr.indexOf("(") == expr.lastIndexOf("("))) {
                    String indexValueAsString = expr.substring(expr.indexOf("(")+1, expr.indexOf(")"));
                    try {
                        index = Integer.parseInt(indexValueAsString);
                    } catch (Exception e) {
                        if(indexValueAsString.startsWith(ResourcePaths.ID_PREFIX) || indexValueAsString.startsWith(ResourcePaths.VARIABLE_PREFIX)) {
                            GnValue indexGnValue = resolveObrolioValue(action, callerWidget, indexValueAsString);
                            index = indexGnValue.getValue(DtNumber.class).getNumber().intValue();
                        } else {
                            key = indexValueAsString;
                        }
                    }
                } else {
                    index = Integer.parseInt(expr.substring(expr.indexOf("(")+1,expr.indexOf(")")));
                    key = expr.substring(expr.lastIndexOf("(")+1, expr.lastIndexOf(")"));
                }
            }

            // With neither index nor key the whole widget value is returned, cloned when present
            // so that changes made by the caller do not reach the widget's data; a null value
            // stays null.
            if (index == -1 && (key == null || key.equals(""))) {
                if (obrolioView != null) {
                    GnValue originalValue = obrolioView.getData();
                    if(originalValue == null){
                        value = obrolioView.getData();
                    } else {
                        value = obrolioView.getData().clone();
                    }
                }
            } else {
                GnValue originalValue = obrolioView.getData();
                if (originalValue == null) {
                    // Addressing into a widget whose data is null logs and returns null.
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "getObrolioValue " + expr + " value is null.");
                    return null;

                }

                // Data types not listed here, and keys not listed in the inner switches, leave the
                // value null.
                switch (originalValue.getDataType()) {
                    case ASSIGNMENT:
                        DtAssignment dtAssignment = (DtAssignment) originalValue;
                        DtAssignmentItem assignmentItem = dtAssignment.getAssignmentList().get(index);
                        value = assignmentItem.get(key);
                        break;
                    case DOCUMENTS:
                    case SIGNATURES:
                    case PICTURES:
                        DtMedia dtMedia = (DtMedia) originalValue;
                        MediaAddress ma = dtMedia.getMediaAddress().get(index);
                        // Path-sourced media expose only "mediaAddress"; the file-info keys exist
                        // only for database-sourced media.
                        if (ma.getSourceType() == MediaAddress.MediaSourceType.PATH) {
                            switch (key) {
                                case "mediaAddress":
                                    value = new DtText(ma.getMediaAddress());
                                    break;
                            }
                        } else if(ma.getSourceType() == MediaAddress.MediaSourceType.DATABASE){
                            switch (key) {
                                case "id":
                                    value = new DtText(ma.getFileInfo().getId());
                                    break;
                                case "filename":
                                    value = new DtText(ma.getFileInfo().getFilename());
                                    break;
                                case "thumbnailId":
                                    value = new DtText(ma.getFileInfo().getThumbnailId());
                                    break;
                                case "size":
                                    value = new DtNumber(ma.getFileInfo().getSize());
                                    break;
                                case "timestamp":
                                    value = new DtDateTime(ma.getFileInfo().getTimestamp());
                                    break;
                                case "uploadedBy":
                                    value = new DtText(ma.getFileInfo().getUploadedBy());
                                    break;
                                case "isFileRenamed":
                                    value = new DtStatus(ma.isFileRenamed());
                                    break;
                                case "mediaAddress":
                                    value = new DtText(ma.getMediaAddress());
                                    break;
                                case "dbEntryId":
                                    value = new DtText(ma.getDbEntryId());
                                    break;
                            }
                        }
                        break;
                    case ROWSCOLUMN:
                        DtRowsColumn dtRowsColumn = (DtRowsColumn) originalValue;
                        value = dtRowsColumn;
                        // A negative index returns the whole column rather than a single entry.
                        if (index >= 0) {
                            value = dtRowsColumn.getRowsColumn().get(index);
                        }
                        break;
                    case ROWS:
                        DtRows dtRows = (DtRows) originalValue;
                        value = dtRows;
                        // Without a key and with a non-negative index the whole rows value is
                        // returned unchanged.
                        if (key != null || index < 0) {
                            DtRow dtRow = dtRows.getRows().get(index);
                            value = dtRow.get(key);
                        }
                        break;
                    case POINTER:
                        DtPointer dtPointer = (DtPointer) originalValue;
                        switch (key) {
                            case "id":
                                value = dtPointer.getValue(DtPointer.class).getId();
                                break;
                            case "value":
                                value = dtPointer.getValue(DtPointer.class).getValue();
                                break;
                            case "original":
                                value = dtPointer.getValue(DtPointer.class).getOriginalValue();
                                break;
                        }
                        break;
                    case LOOKUP:
                        DtLookup dtLookup = (DtLookup) originalValue;
                        switch (key) {
                            case "value":
                                value = dtLookup.getValue();
                                break;
                            case "reference":
                                value = dtLookup.getReference();
                                break;
                        }
                        break;
                    case EMAIL:
                        DtEmail dtEmail = (DtEmail) originalValue;
                        value = new DtText(dtEmail.getEmails().get(index).get(key));
                        break;
                    case PHONENUMBERS:
                        DtPhoneNumbers dtPhoneNumbers = (DtPhoneNumbers) originalValue;
                        value = new DtText(dtPhoneNumbers.getPhoneNumbers().get(index).get(key));
                        break;
                }
            }
        } else {
            // An expression not starting with "@" is taken as literal text.
            value = new DtText(expr);
        }

        return value;
    }

    private DtRow buildPickupRow(DtText id, DtPointer tourID, DtPointer clientId, DtText streetname,
                                 DtText city, DtNumber priority, DtTime pickupTime, String isHidden,
                                 DtText visitDetailsMessage, boolean isExternal){

        // clientId must not be null; only its text form is kept.
        DtText client = new DtText(clientId.getValueAsString());

        // A missing street or city becomes an empty string, so a null street with city
        // "Springfield" gives the address " Springfield".
        StringBuilder addressBuilder = new StringBuilder();
        addressBuilder.append(streetname != null ? streetname.getText() : "");
        addressBuilder.append(" ");
        addressBuilder.append(city != null ? city.getText() : "");
        DtText address = new DtText(addressBuilder.toString());
        // A missing message becomes empty text so the row never holds null under this key.
        if(visitDetailsMessage == null){
            visitDetailsMessage = new DtText("");
        }
        DtText hiddenText = new DtText(isHidden);
        DtStatus isExternalWrapper = new DtStatus(isExternal);

        DtRow dtRow = new DtRow();
        dtRow.put("_id", id);
        dtRow.put("tour", tourID);
        dtRow.put("client", client);
        dtRow.put("address", address);
        // The visit details message is stored under "pickupTime", while the actual time goes under
        // "pickupTimeReal".
        dtRow.put("pickupTime", visitDetailsMessage);
        dtRow.put("priority", priority);
        dtRow.put("pickupTimeReal", pickupTime);
        dtRow.put("hiddenColor", hiddenText);
        dtRow.put("isExternal", isExternalWrapper);
        return dtRow;
    }

    public static ActionList splitActionChain(Action2 action) {
        ActionList chain = new ActionList();
        if (action.getChain() != null) {
            boolean skip = false;
            // The loop walks a copy because entries are removed from the original chain while
            // iterating. Everything after the given action moves to the new list and is re-pointed
            // at it, so splitting [A, B, C] at A leaves [A] and returns [B, C]. A null chain, or
            // an action absent from its own chain, yields an empty list.
            for (Action2 a : new ArrayList<Action2>(action.getChain())) {
                if (a == action)
                    skip = true;
                else if (skip) {
                    action.getChain().remove(a);
                    a.setChain(chain);
                    chain.add(a);
                }
            }
        }
        return chain;
    }


    /**
     * Returns the android:id attribute from the widget's tag without the "@+id/" prefix, so
     * "@+id/total" becomes "total". The result is null when there is no tag or no id.
     */
    private String widgetId(View widget) {
        String id = null;
        if (widget.getTag() != null) {
            id = StringHelper.getAttribute("android:id", widget.getTag());
            if (id != null)
                id = id.replace("@+id/", "");
        }
        return id;
    }

    private DtRows queryAssignments(GnValue assignmentValue, ArrayList whereValue, String tableName, String where,
                                    ArrayList params, QueryType type, int rowCount, int rowOffset, String orderBy) {
        DtAssignment assignment = assignmentValue.getValue(DtAssignment.class);
        DtRows values = null;
        if (assignment.getAssignmentList().size() > 0) {
            for (DtAssignmentItem assignmentItem : assignment.getAssignmentList()) {
                ArrayList whereValues = new ArrayList();
                for (int i = 0; i < whereValue.size();i++) {
                    // Where and param entries that are the very same object as assignmentValue act
                    // as placeholders; each is replaced by the current item's "id" as text, and
                    // one query runs per assignment item.
                    if (whereValue.get(i) == assignmentValue) {
                        whereValues.add(assignmentItem.get("id").toString());
                    } else {
                        whereValues.add(whereValue.get(i));
                    }
                }

                ArrayList paramsValues = null;
                if (params != null) {
                    paramsValues = new ArrayList();
                    for (int i = 0; i < params.size();i++) {
                        if (params.get(i) == assignmentValue)
                            paramsValues.add(assignmentItem.get("id").toString());
                        else
                            paramsValues.add(params.get(i));
                    }
                }

                DtRows data = StorageManager.getInstance().query(tableName, where, whereValues, paramsValues, type, rowCount, rowOffset, null, orderBy);

                // The first result's row list is adopted as is and later results are appended to
                // it. For COUNT queries the "$count" of the first row is summed instead, so counts
                // 2, 0 and 5 from three items give 7.
                if (values == null) {
                    values = new DtRows();
                    if (data != null)
                        values.setRows(data.getRows());
                } else {
                    if (data != null) {
                        if (type == QueryType.COUNT) {
                            int countVal1 = ((GnValue) values.getRows().get(0).get("$count")).getValue(DtNumber.class).getNumber().intValue();
                            int countVal2 = ((GnValue) data.getRows().get(0).get("$count")).getValue(DtNumber.class).getNumber().intValue();
                            ((GnValue) values.getRows().get(0).get("$count")).getValue(DtNumber.class).setNumber(countVal1 + countVal2);
                        } else {
                            values.getRows().addAll(data.getRows());
                        }
                    }
                }
            }
        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "assignmentKey is empty!");
            values = new DtRows();
        }
        return values;
    }

    private long evaluateDateExpression(Action2 action, View callerWidget, String expression) {

        if (expression == null) {
            return 0;
        }

        // Names following the variable prefix are collected first, then the prefix is stripped so
        // the expression refers to them by bare name.
        ArrayList<String> vars = new ArrayList<String>(StringHelper.findMatches(ResourcePaths.VARIABLE_PREFIX + "([a-zA-Z0-9_]+)", expression));
        expression = expression.replace(ResourcePaths.VARIABLE_PREFIX, "");

        // longer keywords are checked before the shorter ones they contain
        if (expression.contains(DateKeyword.START_TODAY_GMT.getValue())) {
            vars.add(DateKeyword.START_TODAY_GMT.getValue());
        } else if (expression.contains(DateKeyword.START_TODAY_LOCAL.getValue())) {
            vars.add(DateKeyword.START_TODAY_LOCAL.getValue());
        } else if (expression.contains(DateKeyword.START_TODAY.getValue())) {
            vars.add(DateKeyword.START_TODAY.getValue());
        }

        // As above, at most one of the three start-of-tomorrow keywords is added.
        if (expression.contains(DateKeyword.START_TOMORROW_GMT.getValue())) {
            vars.add(DateKeyword.START_TOMORROW_GMT.getValue());
        } else if(expression.contains(DateKeyword.START_TOMORROW_LOCAL.getValue())){
            vars.add(DateKeyword.START_TOMORROW_LOCAL.getValue());
        } else if (expression.contains(DateKeyword.START_TOMORROW.getValue())) {
            vars.add(DateKeyword.START_TOMORROW.getValue());
        }

        if (expression.contains(DateKeyword.NOW.getValue())) {
            vars.add(DateKeyword.NOW.getValue());
        }

        if (expression.contains(DateKeyword.END_TODAY.getValue())) {
            vars.add(DateKeyword.END_TODAY.getValue());
        }

        if (expression.contains(DateKeyword.END_TOMORROW.getValue())) {
            vars.add(DateKeyword.END_TOMORROW.getValue());
        }

        jb.b_2 calc = new jb.c_2(expression).b(vars.toArray(new String[vars.size()])).a();

        if (vars.contains(DateKeyword.START_TODAY_GMT.getValue())) {
            calc.d(DateKeyword.START_TODAY_GMT.getValue(), DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.GMT));
        } else if (vars.contains(DateKeyword.START_TODAY.getValue())) {
            calc.d(DateKeyword.START_TODAY.getValue(), DateUtils2.startOfDay(System.currentTimeMillis()));
        } else if (vars.contains(DateKeyword.START_TODAY_LOCAL.getValue())) {
            calc.d(DateKeyword.START_TODAY_LOCAL.getValue(), DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL));
        }

        if (vars.contains(DateKeyword.START_TOMORROW_GMT.getValue())) {
            calc.d(DateKeyword.START_TOMORROW_GMT.getValue(), DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.GMT));
        } else if (vars.contains(DateKeyword.START_TOMORROW.getValue())) {
            calc.d(DateKeyword.START_TOMORROW.getValue(), DateUtils2.startOfNextDay(System.currentTimeMillis()));
        } else if (vars.contains(DateKeyword.START_TOMORROW_LOCAL.getValue())) {
            calc.d(DateKeyword.START_TOMORROW_LOCAL.getValue(), DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL));
        }

        if (vars.contains(DateKeyword.NOW.getValue())) {
            calc.d(DateKeyword.NOW.getValue(), System.currentTimeMillis());
        }

        if (vars.contains(DateKeyword.END_TODAY.getValue())) {
            calc.d(DateKeyword.END_TODAY.getValue(), DateUtils2.endOfDay(System.currentTimeMillis()));
        }

        if (vars.contains(DateKeyword.END_TOMORROW.getValue())) {
            calc.d(DateKeyword.END_TOMORROW.getValue(), DateUtils2.endOfNextDay(System.currentTimeMillis()));
        }

        // Every collected name, date keywords included, is also looked up as a variable, and only
        // NUMBER results are passed on; this runs after the keyword values are given.
        for (String var : vars) {
            GnValue gnValue = resolveObrolioValue(action, callerWidget, ResourcePaths.VARIABLE_PREFIX + var);
            if (gnValue != null && gnValue.getDataType() == DataType.NUMBER) {
                calc.d(var, gnValue.getValue(DtNumber.class).getNumber().doubleValue());
            }

        }

        try {
            double result = calc.c();
            // The result is truncated toward zero, so 1500.9 becomes 1500.
            return Double.valueOf(result).longValue();

        } catch (ArithmeticException e) {
            e.printStackTrace();

        } catch (Exception e) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
                    null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcInvalidFormula") + e.getMessage());
        }

        return 0;
    }

    private DtRows queryByRowsOrColumn(GnValue rowsColumnValue, ArrayList whereValue, String tableName, String where,
                                       ArrayList params, QueryType type, int rowCount, int rowOffset, String orderBy) {

        DtRows values = null;

        // Data types other than ROWS and ROWSCOLUMN return null.
        if (rowsColumnValue.getDataType() == DataType.ROWS) {
            List<DtRow> rowsColumn = rowsColumnValue.getValue(DtRows.class).getRows();
            if (rowsColumn.size() > 0) {
                // Only DtIBeacon entries are queried, each substituting its iBeacon text for the
                // placeholder. Params are passed through unchanged here, and counts are not
                // summed; the rows are appended.
                for (Object o : rowsColumn) {
                    if (o instanceof DtIBeacon) {
                        DtIBeacon rowColumn = (DtIBeacon) o;
                        ArrayList whereValues = new ArrayList();
                        for (int i = 0; i < whereValue.size(); i++) {
                            if (whereValue.get(i) == rowsColumnValue)
                                whereValues.add((rowColumn.getIBeacon()).toString());
                            else
                                whereValues.add(whereValue.get(i));
                        }

                        DtRows data = StorageManager.getInstance().query(tableName, where, whereValues, params, type, rowCount, rowOffset, null, orderBy);
                        if (values == null) {
                            values = new DtRows();
                            values.setRows(data.getRows());
                        } else {
                            values.getRows().addAll(data.getRows());
                        }
                    }
                }
            } else {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rowsColumnKey is empty!");
                values = new DtRows();
            }
        } else if (rowsColumnValue.getDataType() == DataType.ROWSCOLUMN) {
            List<GnValue> rowsColumn = rowsColumnValue.getValue(DtRowsColumn.class).getRowsColumn();
            if (rowsColumn.size() > 0) {
                for (Object o : rowsColumn) {
                    ArrayList whereValues = new ArrayList();
                    for (int i = 0; i < whereValue.size(); i++) {
                        if (whereValue.get(i) == rowsColumnValue)
                            whereValues.add(o.toString());
                        else
                            whereValues.add(whereValue.get(i));
                    }


                    // params must not be null in this branch. Entries identical to rowsColumnValue
                    // are replaced by the element's text, as in the where values.
                    ArrayList paramsValues = new ArrayList();
                    for (int i = 0; i < params.size(); i++) {
                        if (params.get(i) == rowsColumnValue)
                            paramsValues.add(o.toString());
                        else
                            paramsValues.add(params.get(i));
                    }

                    DtRows data = StorageManager.getInstance().query(tableName, where, whereValues, paramsValues, type, rowCount, rowOffset, null, orderBy);
                    if (values == null) {
                        values = new DtRows();
                        values.setRows(data.getRows());
                    } else {
                        if (type == QueryType.COUNT) {
                            int countVal1 = ((GnValue) values.getRows().get(0).get("$count")).getValue(DtNumber.class).getNumber().intValue();
                            int countVal2 = ((GnValue) data.getRows().get(0).get("$count")).getValue(DtNumber.class).getNumber().intValue();
                            ((GnValue) values.getRows().get(0).get("$count")).getValue(DtNumber.class).setNumber(countVal1 + countVal2);
                        } else {
                            values.getRows().addAll(data.getRows());
                        }
                    }
                }
            } else {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "rowsColumnKey is empty!");
                values = new DtRows();
            }
        }
        return values;
    }
}
