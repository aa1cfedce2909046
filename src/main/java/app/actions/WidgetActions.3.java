package app.actions;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.print.PDFConverter;
import android.view.View;
import app.log.AppLogger;
import app.model.Action2;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.util2.ArrayHelper;
import app.util2.DateUtils2;
import app.util2.DialogManager;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnChronometer;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnQuestionnaire;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.ProgressDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

/**
 * Action handlers. Each one reads its parameter string from the Action2, usually as
 * comma-separated names, and looks those names up with findWidget inside the given layout.
 */
public class WidgetActions {

    private static String logTag = "c5.j";
    private static long lastTime = 0;
    Handler handler;

    boolean enabled = true;

    public enum TimeZoneMode {
        GMT,
        NO_GMT,
        LOCAL
    }

    private int counter;

    private ActionRunner actionRunner;

    enum DateKeyword {

        NOW("now"),
        START_TODAY("startToday"),
        START_TODAY_GMT("startTodayGMT"),
        START_TODAY_LOCAL("startTodayLocal"),
        START_TOMORROW_GMT("startTomorrowGMT"),
        START_TOMORROW_LOCAL("startTomorrowLocal"),
        END_TODAY("endToday"),
        START_TOMORROW("startTomorrow"),
        END_TOMORROW("endTomorrow"),
        CALCULATION("calculation");

        DateKeyword(String s) {
            this.value = s;
        }

        private final String value;

        public String getValue() {
            return value;
        }

        /**
         * Matches the exact, case-sensitive keyword text, so "StartToday" matches nothing. Returns
         * null for no match and for a null argument, because equals(null) is false.
         */
        public static DateKeyword findByValue(String dk) {
            for (DateKeyword keyword : DateKeyword.values()) {
                if (keyword.getValue().equals(dk)) {
                    return keyword;
                }
            }

            return null;
        }
    }

    public void setTextColor2(Action2 action, View layout) {
        String[] split = action.getParameters().split(",");
        String fieldName = split[0];
        String element = split[1];
        GnWidgetDataChanges widget = findWidget(action, layout, fieldName);

        // The value is resolved before the widget is checked, so resolution runs even when the
        // target is missing.
        String resolved = resolveValue(action, layout, element).toString();

        if (widget == null)
            return;

        if (widget instanceof GnEditText) {
            GnEditText editText = (GnEditText) widget;
            // The edit-text wrapper is coloured through its inner EditText. Color.parseColor
            // accepts "#RRGGBB", "#AARRGGBB" or a named colour. Any other text throws
            // IllegalArgumentException.
            editText.getEditText().setTextColor(Color.parseColor(resolved));

        } else if (widget instanceof GnTextView) {
            ((GnTextView) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnButton) {
            ((GnButton) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnCheckBox) {
            ((GnCheckBox) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnChronometer) {
            ((GnChronometer) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnDropDown) {
            ((GnDropDown) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnDropDownSelection) {
            ((GnDropDownSelection) widget).setTextColor(Color.parseColor(resolved));
        } else if (widget instanceof GnRadioButton) {
            ((GnRadioButton) widget).setTextColor(Color.parseColor(resolved));
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Invalid target. Widget is not supported.");
        }
    }

    public void convertDatatype(Action2 action, View layout) {
        String source = null;
        String dataType = null;
        String target = null;

        // Expects "source,datatypeWidget,target". Only the data type of the middle widget is used,
        // never its value.
        if (action.getParameters().contains(",")) {
            source = action.getParameters().split(",")[0];
            dataType = action.getParameters().split(",")[1];
            target = action.getParameters().split(",")[2];
        }

        if (source == null || dataType == null || target == null) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,String.format(
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxConvertDatatypeMissingParameters"),
                     source, dataType, target));
            return;
        }

        GnWidgetDataChanges sourceWidget = findWidget(action, layout, source);
        GnWidgetDataChanges datatypeWidget = findWidget(action, layout, dataType);
        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        GnValue sourceValue = sourceWidget.getData();
        DataType newDataType = datatypeWidget.getDataType();

        // The target is written only when ValueConverter reports that the conversion is possible.
        // Otherwise a warning dialog names both types, with "NULL" for a missing source value.
        if (ValueConverter.canConvert(newDataType, sourceValue)) {

            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "convertDatatype - before conversion datatype: " + (sourceValue != null ? sourceValue.getDataType() + " , value: " + sourceValue.toString() : "NULL"));
            GnValue newValue = ValueConverter.convert(newDataType, sourceValue);
            if (targetWidget instanceof GnWidgetDataChanges) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "convertDatatype - after conversion datatype: " + (newValue != null ? newValue.getDataType() + " , value: " + newValue.toString() : "NULL"));
                targetWidget.setData(newValue);
            } else {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,ResourceManager.getInstance().getStringForApp("@string/$msgBoxConvertDatatypeInvalidSaveTarget"));
            }
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,String.format(
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxConvertDatatypeInvalidConversion"),
                    sourceValue != null ? sourceValue.getDataType() : "NULL", newDataType));
        }
    }

    public void mergeVariableData(Action2 action, View layout) {
        String source = null;
        String source2 = null;
        String target = null;
        // Needs exactly three names. With any other count, all three names stay null.
        if (action.getParameters() != null && action.getParameters().split(",").length == 3) {

            String[] split = action.getParameters().split(",");
            source = ArrayHelper.elementAt(split, 0);
            source2 = ArrayHelper.elementAt(split, 1);
            target = ArrayHelper.elementAt(split, 2);
        }

        GnWidgetDataChanges widget = findWidget(action, layout, source);
        GnWidgetDataChanges widget2 = findWidget(action, layout, source2);
        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        if ((widget instanceof Variable) && (widget2 instanceof Variable) && (targetWidget instanceof Variable)) {

            Variable variable = (Variable) widget;
            Variable variable2 = (Variable) widget2;
            Variable targetVariable = (Variable) targetWidget;

            // The target is reset first, so it is left at its default when the three variables are
            // not all ROWS or all ASSIGNMENT.
            targetVariable.setData(targetVariable.getDefaultValue());

            if (variable.getDataType() == DataType.ROWS && variable2.getDataType() == DataType.ROWS && targetVariable.getDataType() == DataType.ROWS) {

                DtRows targetRows = new DtRows();
                DtRows rows2 = variable.getData().getValue(DtRows.class);
                DtRows rows3 = variable2.getData().getValue(DtRows.class);
                // For ROWS the result is the symmetric difference by the "_id" text: rows whose id
                // is in both inputs are dropped. For example, ids {1,2} and {2,3} give {1,3}. The
                // first variable's rows come first, then the second's. Duplicate ids inside one
                // input are all kept.
                if (rows2 != null) {
                    // variable2 not contains rows2
                    for (DtRow row2 : rows2.getRows()) {
                        boolean exist = false;
                        if (rows3 != null) {
                            for (DtRow row3 : rows3.getRows()) {
                                if (row3.get("_id").getValue(DtText.class).getText()
                                        .equals(row2.get("_id").getValue(DtText.class).getText())) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist)
                            targetRows.getRows().add(row2);
                    }
                }

                if (rows3 != null) {
                    // rows2 not contains variable2
                    for (DtRow row3 : rows3.getRows()) {
                        boolean exist = false;
                        if (rows2 != null) {
                            for (DtRow row2 : rows2.getRows()) {
                                if (row2.get("_id").getValue(DtText.class).getText()
                                        .equals(row3.get("_id").getValue(DtText.class).getText())) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist)
                            targetRows.getRows().add(row3);
                    }
                }

                targetVariable.setData(targetRows);

            } else if (variable.getDataType() == DataType.ASSIGNMENT && variable2.getDataType() == DataType.ASSIGNMENT && targetVariable.getDataType() == DataType.ASSIGNMENT) {

                // For ASSIGNMENT only the one-way difference is taken: items of the first variable
                // whose "id" is absent from the second. Items found only in the second are never
                // added.
                DtAssignment newDtAssignment = new DtAssignment();
                DtAssignment assignment1 = variable.getData().getValue(DtAssignment.class);
                DtAssignment assignment2 = variable2.getData().getValue(DtAssignment.class);
                if (assignment1 != null) {
                    for (DtAssignmentItem assignment1Item : assignment1.getAssignmentList()) {
                        boolean exist = false;
                        if (assignment2 != null) {
                            for (DtAssignmentItem assignment2Item : assignment2.getAssignmentList()) {
                                if (assignment2Item.get("id").toString().equals(assignment1Item.get("id").toString())) {
                                    exist = true;
                                    break;
                                }
                            }
                        }

                        if(!exist)
                            newDtAssignment.getAssignmentList().add(assignment1Item);
                    }
                }

                targetVariable.setData(newDtAssignment);
            }
        }
    }

    public boolean loadQuestionnaire2(Action2 action, View layout) {

        try {
            // Expects "questionnaire,codeSource[,prompt[,ncantCancel]]". The first two entries are
            // required, while prompt and ncantCancel stay null when absent.
            String[] spl = action.getParameters().split(",");
            String questName = spl[0];
            String questSaveTo = spl[1];
            String prompt = null;
            String ncantCancel = null;

            if (spl.length > 2) {
                prompt = spl[2];
            }
            if (spl.length > 3) {
                ncantCancel = spl[3];
            }

            GnWidgetDataChanges object = findWidget(action, layout, questName);
            GnQuestionnaire quest = (GnQuestionnaire) object;

            GnWidgetDataChanges posObject = findWidget(action, layout, questSaveTo);
            GnValue questCode = posObject.getData();

            // Existing views are removed before the new configuration set is loaded, so questions
            // from the earlier set do not stay on screen.
            quest.removeAllViews();
            quest.setConfigurationSetName(questCode.toString());
            quest.loadQuestionnaire(true, layout, actionRunner, prompt, ncantCancel);
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }

    public void setTimestampToVariable2(Action2 action, View layout) {
        String target = null;
        String datatype = null;
        String calculation = null;

        // Accepted forms are "target,keyword" and "target,keyword;calculation". The text after ";"
        // is used only by the "calculation" keyword.
        if (action.getParameters().contains(";")) {
            String tmp = action.getParameters().split(";")[0];
            calculation = action.getParameters().split(";")[1];
            target = tmp.split(",")[0];
            datatype = tmp.split(",")[1];
        } else {
            if (action.getParameters().contains(",")) {
                target = action.getParameters().split(",")[0];
                datatype = action.getParameters().split(",")[1];
            }
        }

        if (datatype == null) {
            return;
        }

        if (StorageManager.getInstance().getVariables() == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "setTimestampToVariable() StorageHandler.getInstance().getVariables() is null!");
            return;
        }

        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        if (targetWidget == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target variable is null");
            return;
        }
        long newData = 0;
        DataType targetDataType = targetWidget.getDataType();

        DateKeyword keyword = DateKeyword.findByValue(datatype);
        if (keyword == null) {
            // no keyword given, the parameter is a timestamp itself
            newData = Long.valueOf(datatype);
        } else {
            switch (keyword) {
                case NOW:
                    newData = System.currentTimeMillis();
                    break;
                case START_TODAY:
                    newData = DateUtils2.startOfDay(System.currentTimeMillis());
                    break;
                case START_TODAY_GMT:
                    newData = DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.GMT);
                    break;
                case START_TODAY_LOCAL:
                    newData = DateUtils2.startOfDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL);
                    break;
                case START_TOMORROW_GMT:
                    newData = DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.GMT);
                    break;
                case START_TOMORROW_LOCAL:
                    newData = DateUtils2.startOfNextDayIn(System.currentTimeMillis(), TimeZoneMode.LOCAL);
                    break;
                case END_TODAY:
                    newData = DateUtils2.endOfDay(System.currentTimeMillis());
                    break;
                case START_TOMORROW:
                    newData = DateUtils2.startOfNextDay(System.currentTimeMillis());
                    break;
                case END_TOMORROW:
                    newData = DateUtils2.endOfNextDay(System.currentTimeMillis());
                    break;
                case CALCULATION:
                    newData = evaluateDateExpression(action, layout, calculation);
                    break;
                default:
                    newData = Long.valueOf(datatype);
            }
        }

        GnValue newValue = null;
        // Only NUMBER, DATETIME, DATE and WEEKDAY targets get a value. Any other type leaves
        // newValue null and the target unchanged.
        switch (targetDataType) {
            case NUMBER:
                newValue = new DtNumber(newData);
                break;
            case DATETIME:
                newValue = new DtDateTime(newData);
                break;
            case DATE:
                newValue = new DtDate(newData);
                break;
            case WEEKDAY:
                // calculate week day
                newValue = new DtWeekDay(EnumSet.of(DateUtils2.getWeekDay(newData)));
        }

        if (newValue != null) {
            targetWidget.setData(newValue);
        }
    }

    public void convertHtmlToPdf(Action2 action, View layout) {

        String targetName = null;
        String sourceName = null;
        String orientationParm = null;
        String customTagName = null;
        String customTagValue = null;
        // Expects "source,target,orientationSource,customTagName[,customTagValueSource]". The
        // first four entries are read by index and must be present.
        String dataSource[] = action.getParameters().split(",");

        sourceName = dataSource[0];
        targetName = dataSource[1];
        orientationParm = dataSource[2];
        customTagName = dataSource[3];

        String customTagNameElement = ArrayHelper.elementAt(dataSource, 4);
        if (customTagNameElement != null) {
            customTagValue = findWidget(action, layout, customTagNameElement).getData().getValue(DtText.class).getText();
        }

        long currentTime = new Date().getTime();
        // The file name has one-second resolution, so two conversions started in the same second
        // get the same name.
        String PDFname = "htmlToPdf_" + DateUtils2.formatDate(currentTime, "yyyyMMdd_HHmmss", null, null) + ".pdf";

        if (sourceName == null || orientationParm == null || targetName == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "All action parameters have to be entered. Aborting.");
            return;
        }

        GnWidgetDataChanges source = findWidget(action, layout, sourceName);
        GnWidgetDataChanges target = findWidget(action, layout, targetName);
        GnWidgetDataChanges orientationParam = findWidget(action, layout, orientationParm);

        if (source == null || target == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Object/Object's not found.");
            return;
        }

        GnValue sourceValue = source.getData();
        GnValue orientation = orientationParam.getData();

        // The orientation comes from a widget's TEXT value and must be exactly "portrait" or
        // "landscape".
        if (orientation == null || orientation.getDataType() != DataType.TEXT) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Orientation value source must be of datatype TEXT.");
            return;
        }

        String orientParm = orientation.getValue(DtText.class).getText();
        // check orientation parameter
        if (!orientParm.equals("portrait") && !orientParm.equals("landscape")) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Orientation parameter is invalid. Aborting.");
            return;
        }

        if (sourceValue == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Value in source can not be null.");
            return;
        }

        if (DataType.TEXT != sourceValue.getDataType()) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Source datatype must be dtText.");
            return;
        }

        // Prepare conversion
        PDFConverter pdfConverter = PDFConverter.getInstance();

        // convert data to PDF
        ProgressDialog progressDialog = DialogManager.INSTANCE.showProgressDialog2(ResourceManager.getInstance().getStringForApp("@string/$msgBoxPdfCreationProgress"), 0, false, 0, 0, null);

        // Creates the attachments folder before the converter writes its output file there.
        AppDirectories.INSTANCE.getAttachmentsFolder().mkdirs();

        // Conversion runs with the progress dialog passed in. onHtmlToPdfConverted is handed to
        // the converter as the completion callback, and it receives the generated file name and
        // the target widget.
        pdfConverter.convert(StorageManager.getInstance().getCurrentActivity(),
                () -> onHtmlToPdfConverted(PDFname, target, layout),
                sourceValue.getValue(DtText.class).getText(),
                AppDirectories.INSTANCE.getAttachmentsFolder().getChildPath(PDFname),
                collectFileMap(action, layout, customTagName),
                orientParm,
                progressDialog, customTagValue);
    }

    public Hashtable getLayoutTable() {
        // Casts the current activity to LayoutActivity, so any other activity type throws
        // ClassCastException.
        return ( (com.obrolio.activities.LayoutActivity) StorageManager.getInstance().getCurrentActivity() ).screenNameToId;
    }

    public void setOrientation(Action2 action, View layout) {
        Map<String, Integer> orientationMap = new HashMap<String, Integer>();
        orientationMap.put("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        orientationMap.put("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        orientationMap.put("sensor", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        String selectedOrientation = action.getParameters();
        // Only the exact keys "landscape", "portrait" and "sensor" change anything. Any other
        // value is ignored without a log entry.
        if(orientationMap.containsKey(selectedOrientation)){
            LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getCurrentActivity();
            layoutActivity.setRequestedOrientation(orientationMap.get(selectedOrientation));
        }
    }

    public void setVariableValue(Action2 action, View layout) {

        String target;
        String source;
        // determine target and source
        String[] dataSource = action.getParameters().split(",");
        target = ArrayHelper.elementAt(dataSource, 0);
        source = ArrayHelper.elementAt(dataSource, 1);

        if (source == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Target variable is empty. Stoping action.");
            return;
        }


        if (StorageManager.getInstance().getVariables() == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Variables holder is empty. Stoping action.");

            return;
        }

        GnWidgetDataChanges targetWidget = findWidget(action, layout, target);

        if (targetWidget == null) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidActionTargetNotFound"),action.getName(),targetWidget));

            return;
        }
        GnValue value = resolveValue(action, layout, source);
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, source, value != null ? value.toString() : null);
        targetWidget.setData(value);
        // The value is read back after setData, so the second log entry shows what the widget
        // actually holds, not the input that was passed to it.
        value = targetWidget.getData();
        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, source, value != null ? value.toString() : null);
    }


    public void convertTimestamp(Action2 action, View layout) {
        // Expects "source,target,timeZoneSource", and all three entries are read by index.
        String[] dataSource = action.getParameters().split(",");
        ArrayList list = new ArrayList<>(Arrays.asList(dataSource));

        String source = (String) list.get(0);

        String target = (String) list.get(1);
        String timeZone = (String) list.get(2);
        // The target is checked first and must be DATETIME, because the converted value is always
        // written as a DtDateTime.
        if (findWidget(action, layout, target) instanceof GnWidgetDataChanges) {
            GnWidgetDataChanges targetWidget = findWidget(action, layout, target);
            if (targetWidget.getDataType() != DataType.DATETIME) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: target must be DATETIME datatype!");
                return;
            }

            if (findWidget(action, layout, source) instanceof GnWidgetDataChanges) {
                GnWidgetDataChanges sourceWidget = findWidget(action, layout, source);
                // Only these three types carry a millisecond value that the switch below can read.
                // Any other type stops here, before anything is written to the target.
                if (sourceWidget.getDataType() != DataType.NUMBER && sourceWidget.getDataType() != DataType.DATE && sourceWidget.getDataType() != DataType.DATETIME) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: target must be NUMBER or DATE or DATETIME datatype!");
                    return;
                }

                // The third parameter is resolved as a value rather than used as a literal zone
                // ID, so it can name a widget that holds the zone text.
                String timeZoneString = resolveValue(action, layout, timeZone).toString();
                if (timeZoneString == null)
                    timeZoneString = "UTC";

                long timestamp = 0L;

                switch (sourceWidget.getDataType()){
                    case NUMBER:
                        timestamp = sourceWidget.getData().getValue(com.obrolio.entities.datatypes.DtNumber.class).getNumber().longValue();
                        break;
                    case DATETIME:
                        timestamp = sourceWidget.getData().getValue(com.obrolio.entities.datatypes.DtDateTime.class).getDateTime();
                        break;
                    case DATE:
                        timestamp = sourceWidget.getData().getValue(com.obrolio.entities.datatypes.DtDate.class).getDate();
                        break;
                }
                TimeZone tz = TimeZone.getTimeZone(timeZoneString);
                // Takes the zone's offset at that instant away from the source value, so the
                // source is read as wall-clock time in that zone and turned into UTC. For example,
                // at a +1h offset, 10:00 becomes 09:00. An unrecognised zone ID gives GMT, whose
                // offset is 0, so the value stays unchanged.
                timestamp -= tz.getOffset(timestamp);
                DtDateTime dtDateTime = new DtDateTime();
                dtDateTime.setDateTime(timestamp);
                targetWidget.setData(dtDateTime);

            } else {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: source must be of type GnWidgetDataChanges!");
            }
        } else {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "convertTimestamp: target must be of type GnWidgetDataChanges!");
        }
    }

    public FragmentViewPager getViewPager() {
        LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getCurrentActivity();
        return layoutActivity.viewPager;
    }
}
