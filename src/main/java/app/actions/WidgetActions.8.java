package app.actions;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.sorting.FieldOrder;
import app.storage.AppDirectories;
import app.util2.MediaPlayerHelper;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.YesNoDialog;

import app.definitions.Action2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

/**
 * Handlers for configured actions, each receiving the action and the view it runs from. Action
 * parameters are text split into sections by ";" and into items by ",".
 */
public class WidgetActions {
    private static String logTag = "c5.j";
    private ActionRunner runner;

    private int counter;

    public void collectTargetViews(Action2 a, View current)
    {
        if(a.getParameter() != null && a.getParameter().length() > 0)
        {
            // Each id is first looked up by tag under the current view. If that fails, all layout
            // items under the view are scanned for a tag whose "android:id" entry matches, which
            // can add several views for one id.
            ArrayList<String> ids = new ArrayList<String>(Arrays.asList(a.getParameter().split(",")));
            List<View> views = new ArrayList<View>();
            for(String id : ids)
            {
                View v = null;
                if(current instanceof ViewGroup) {
                    v = ViewUtils2.findViewByTag((ViewGroup) current, id);
                }
                if(v != null) {
                    views.add(v);
                } else {
                    List<View> allViews = ViewUtils2.getViewsUnder(getLayoutItems(), current);
                    for (View view : allViews) {
                        if (view.getTag() != null && StringHelper.hasMapKey("android:id", view.getTag())
                                && StringHelper.getMapValueTrimmed("android:id", view.getTag()).equals(id)) {
                            views.add(view);
                        }
                    }
                }
            }
            ViewUtils2.showViews(views);
        }
        else
        {
            // Without ids, every layout item under the current view is shown.
            ViewUtils2.showViews(ViewUtils2.getViewsUnder(getLayoutItems(), current));
        }
    }

    /**
     * Builds a timestamp from day, month and year widgets and writes it to the target as
     * DtDateTime. "begin" gives 00:00:00.000 of the date, and "end" gives its last millisecond.
     */
    public void createTimestampFromDate(Action2 a, View current)
    {
        // Parameter format is "target,periodDescriptor,timeZone;day,month,year", where each item
        // is a widget id; only the target is required.
        String[] params = a.getParameter().split(";");
        String[] target;
        String targetId = null;
        String periodDescriptorId = null;
        String timeZoneId = null;
        GnValue timeZoneValue;

        String dateForTimestampDayId = null;
        String dateForTimestampMonthId = null;
        String dateForTimestampYearId = null;

        String[] dateForTimestamp;

        String targetValue = StringHelper.elementAt(params, 0);
        String dateValue = StringHelper.elementAt(params, 1);

        if(targetValue != null)
        {
            target = targetValue.split(",");
            targetId = StringHelper.elementAt(target, 0);
            periodDescriptorId = StringHelper.elementAt(target, 1);
            timeZoneId = StringHelper.elementAt(target, 2);
        }

        if(dateValue != null)
        {
            dateForTimestamp = dateValue.split(",");
            dateForTimestampDayId = StringHelper.elementAt(dateForTimestamp, 0);
            dateForTimestampMonthId = StringHelper.elementAt(dateForTimestamp, 1);
            dateForTimestampYearId = StringHelper.elementAt(dateForTimestamp, 2);
        }

        if(targetId == null) { AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "targetId must be entered."); return; }

        GnWidgetDataChanges w = findWidget(a, current, targetId);
        GnWidgetDataChanges widgetForPeriodDescriptor = findWidget(a, current, periodDescriptorId);
        GnWidgetDataChanges widgetForTimeZone = findWidget(a, current, timeZoneId);
        GnWidgetDataChanges widgetForTimeDay = findWidget(a, current, dateForTimestampDayId);
        GnWidgetDataChanges widgetForTimeMonth = findWidget(a, current, dateForTimestampMonthId);
        GnWidgetDataChanges widgetForTimeYear = findWidget(a, current, dateForTimestampYearId);
        // check if target exists
        if(w == null) {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "targetId not found:" + targetId + ". Aborting."); return;
        }
        // period descriptor wasn't found -> use default
        if(widgetForPeriodDescriptor == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "periodDescriptorId not found:" + periodDescriptorId + ". Using default (begin)");
        }
        // time zone wasn't found -> use default
        if(widgetForTimeZone == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "timeZoneId not found:" + timeZoneId + ". Using default (GMT)");
        }
        // day wasn't found -> use default
        if(widgetForTimeDay == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "dateForTimestampDayId not found:. Using default (current day)");
        }
        // month wasn't found -> use default
        if(widgetForTimeMonth == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "dateForTimestampMonthId not found:. Using default (current month)");
        }
        // year wasn't found -> use default
        if(widgetForTimeYear == null)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "dateForTimestampYearId not found:. Using default (current year)");
        }
        // A source widget that is missing falls back to its default (logged above), but one that
        // exists with the wrong data type aborts below without writing the target.
        GnValue periodDescriptorValue = (widgetForPeriodDescriptor != null) ? widgetForPeriodDescriptor.getData() : null;

        timeZoneValue = (widgetForTimeZone != null) ? widgetForTimeZone.getData() : null;

        GnValue timeDayValue = (widgetForTimeDay != null) ? widgetForTimeDay.getData() : null;

        GnValue timeMonthValue = (widgetForTimeMonth != null) ? widgetForTimeMonth.getData() : null;

        GnValue timeYearValue = (widgetForTimeYear != null) ? widgetForTimeYear.getData() : null;

        // period descriptor was found -> check for correct type
        if(periodDescriptorValue != null && !(periodDescriptorValue instanceof DtText))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of periodDescriptor should be text: " + periodDescriptorId);
            return;
        }
        // time zone value was found -> check for correct type
        if(timeZoneValue != null && !(timeZoneValue instanceof DtText))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of timeZone should be text: " + timeZoneId);
            return;
        }
        if(timeDayValue != null && !(timeDayValue instanceof DtNumber))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of dateForTimestampDay should be number: " + dateForTimestampDayId);
            return;
        }
        if(timeMonthValue != null && !(timeMonthValue instanceof DtNumber))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of dateForTimestampMonth should be number: " + dateForTimestampMonthId);
            return;
        }
        if(timeYearValue != null && !(timeYearValue instanceof DtNumber))
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "source of dateForTimestampYear should be number: " + dateForTimestampYearId);
            return;
        }

        String stringTimeZone = (timeZoneValue != null) ? timeZoneValue.getValue(DtText.class).getText() : null ;
        // Without a time zone value GMT is used. The stored value is epoch milliseconds, so the
        // zone only decides which instant the wall-clock fields map to.
        DateTimeZone dateTimeZone = (stringTimeZone == null) ? DateTimeZone.forID("GMT") : DateTimeZone.forID(stringTimeZone);

        // A missing day or month defaults to 1, so "begin" with no date inputs gives midnight on
        // the first day of the current year in the chosen zone. intValue truncates fractional
        // numbers.
        int day = (timeDayValue != null) ? timeDayValue.getValue(DtNumber.class).getNumber().intValue() : 1;
        int month = (timeMonthValue != null) ? timeMonthValue.getValue(DtNumber.class).getNumber().intValue() : 1;
        // The default year is the current year in UTC, because Instant uses the ISO chronology in
        // UTC; near the turn of the year it can differ from the local year.
        int year = Instant.now().get(DateTimeFieldType.year());
        year = (timeYearValue != null) ? timeYearValue.getValue(DtNumber.class).getNumber().intValue() : year;

        int hTo = 0, mTo = 0, sTo = 0, sAdd = 0;

        DateTime timeValue;

        String periodDescriptor = (periodDescriptorValue != null) ? periodDescriptorValue.getValue(DtText.class).getText() : "begin";
        switch (periodDescriptor)
        {
            case "begin":
                break;
            case "end":
                // without a month the last month of the year is used
                if (timeMonthValue == null) {
                    month = 12;
                }
                // without a day the last day of the month is used
                day = (timeDayValue != null) ? day : new DateTime(year, month, 1, 0, 0, 0, dateTimeZone).dayOfMonth().getMaximumValue();
                // The end of a period is the last millisecond of that day, 23:59:59.999. For
                // example, "end" with month 2 of a leap year and no day gives day 29 at
                // 23:59:59.999.
                hTo = 23;
                mTo = 59;
                sTo = 59;
                sAdd = 999; //nastavit na 999
                break;
            // An unknown period descriptor is only logged, and the timestamp is still built with
            // the "begin" values.
            default:
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "invalid periodDescriptor: " + periodDescriptor
                        + " at " + periodDescriptorId);
                break;
        }

        if(month >= 1  && month <= 12) {
            timeValue = new DateTime(year, month, day, hTo, mTo, sTo, sAdd, dateTimeZone);
        } else{
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "createTimestampFromDate: " + targetId + " - value for month must be in the range 1-12!");
            return;
        }

        long tts = timeValue.getMillis();

        w.setData(new DtDateTime(tts));
    }

    /**
     * Writes to the target the index of the first row whose listed columns equal the values of the
     * listed ids. Parameter format is "sourceId,targetId;column,...;valueId,...".
     */
    public void findRowIndex(Action2 a, View current)
    {
        // Stays -1 when the source is null, has no rows, or no row matches. Otherwise it holds the
        // zero-based index of the first matching row.
        DtNumber timesFound = new DtNumber(Long.valueOf(-1L));

        String[] param = a.getParameter().split(";");
        String[] source = param[0].split(",");
        String[] searchValues = param[1].split(",");
        String[] searchFields = param[2].split(",");
        String sourceId = source[0];
        String targetId = source[1];

        GnValue listValue = resolveValue(a, current, sourceId);
        // A source of any other data type aborts without writing; a null source still writes -1 to
        // the target.
        if(listValue != null && listValue.getDataType() != DataType.ROWS)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Variable data type must be ROWS!");
            return;
        }

        if(listValue != null && listValue instanceof DtRows)
        {
            DtRows listValue2 = listValue.getValue(DtRows.class);
            for(int i = 0; i < listValue2.getRows().size(); i++)
            {
                DtRow row = listValue2.getRows().get(i);

                boolean found = true;
                for(int j = 0; j < searchValues.length; j++)
                {
                    // searchValues holds the column names read from each row, and searchFields
                    // holds the ids whose resolved values are compared; they are paired by
                    // position.
                    GnValue searchValue = resolveValue(a, current, searchFields[j]);
                    GnValue rowValue = row.get(searchValues[j]);
                    if(rowValue == null || searchValue == null
                            || (!rowValue.toString().toUpperCase().equals(searchValue.toString().toUpperCase()))) {
                        found = false;
                    }
                }
                if(found)
                {
                    timesFound = new DtNumber(Long.valueOf(i));
                    break;
                }
            }
        }

        GnWidgetDataChanges w = findWidget(a, current, targetId);
        w.setData(timesFound);
    }

    public void playAudio(Action2 a, View current)
    {
        // Reset audio player for usage
        ObrolioLauncherApplication.getMediaPlayer().setOnCompletionListener(null);

        if (a.getParameter() == null) {  return; }

        GnWidgetDataChanges w = findWidget(a, current, a.getParameter());
        if(w != null) {
            if (w.getDataType() == DataType.AUDIO) {
                final DtAudio b = w.getData().getValue(DtAudio.class);

                // Start first song
                if (b.getMediaAddress().size() > 0) {
                    MediaPlayerHelper.play(b.getMediaAddress().get(0));
                }

                ObrolioLauncherApplication.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Starts at 1 because the first address is played directly above. Each
                    // completion resets the player and plays the next address until the list runs
                    // out.
                    int index = 1;

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        if (index < b.getMediaAddress().size()) {
                            MediaPlayerHelper.play(b.getMediaAddress().get(index));
                            index++;
                        }
                    }
                });
            } else if (w.getDataType() == DataType.TEXT && w.getData().toString().startsWith(ResourcePaths.STRING_PREFIX)) {

                // A text value with the string prefix is looked up through ResourceManager, and
                // the result is taken as a path inside the current app folder.
                String path = ResourceManager.getInstance().getStringForApp(w.getData().toString());
                MediaPlayerHelper.play(new MediaAddress(AppDirectories.INSTANCE.getCurrentAppFolder().resolveFile(path).getAbsolutePath()));
            }
        } else if (a.getParameter().startsWith(ResourcePaths.ASSETS_PREFIX)){
            MediaPlayerHelper.play(new MediaAddress(AppDirectories.INSTANCE.getAssetsFolder().resolveFile(a.getParameter().replace("@assets/", "")).getAbsolutePath()));
        }
    }

    public void showYesNoDialog(Action2 a, View current)
    {
        ArrayList<String> params = new ArrayList<String>(Arrays.asList(a.getParameter().split(",")));

        // The entries are question, yes value, no value and target, in that order. Extra entries
        // are ignored, and fewer than four silently skip the dialog.
        if(params.size() < 4) return;

        String question = resolveValue(a, current, params.get(0)).toString();
        String yesValue = resolveValue(a, current, params.get(1)).toString();
        String noValue = resolveValue(a, current, params.get(2)).toString();
        String target = resolveValue(a, current, params.get(3)).toString();

        new YesNoDialog(counter, current, getController(), question, yesValue, noValue, target);
    }

    public void setDebugLogging(Action2 a, View current)
    {
        if(a.getParameter() == null) { return; }

        // parseBoolean is true only for "true" in any letter case, so any other text turns the
        // debug prefix off. The prefix is static and applies to all logging.
        Boolean logValue = Boolean.valueOf(Boolean.parseBoolean(a.getParameter()));

        if(logValue) {
            AppLogger.logPrefix = "!DEBUG!: ";
        }
        else {
            AppLogger.logPrefix = "";
        }
    }

    /**
     * Copies column values from one row of a list into target widgets, pairing columns and target
     * ids by position. Parameter format is
     * "listId[,rowIndexId];searchField,...;searchValueId,...;column,...;targetId,...".
     */
    public void getRowValues2(Action2 a, View current)
    {
        String listId, rowIndexId;
        String[] searchFieldsId, columnValuesForTakeId, searchPairsId, targetId;
        GnWidgetDataChanges st;
        // -1 selects search mode, and any value of 0 or above reads that row directly. A missing
        // or non-numeric index value keeps it at -1.
        int rowIndexTarget = -1;

        DtRow searchPairs = new DtRow();

        String[] param = a.getParameter().split(";");
        listId = param[0].split(",")[0];
        // The row index id is only read when the parameter has more than one section.
        if (param.length > 1 && param[0].split(",").length > 1) {
            rowIndexId = param[0].split(",")[1];
        } else {
            rowIndexId = "";
        }

        searchFieldsId = param.length > 1 ? param[1].split(",") : null; // search field names
        searchPairsId = param.length > 2 ? param[2].split(",") : null; // ids holding the search values
        columnValuesForTakeId = param.length > 3 ? param[3].split(",") : null; // columnValuesForTakeIds
        targetId = param.length > 4 ? param[4].split(",") : null; // targetIds
        GnValue listValue = resolveValue(null, current, listId);
        if (listValue != null && listValue.getDataType() != DataType.ROWS && listValue.getDataType() != DataType.ROWSCOLUMN && listValue.getDataType() != DataType.ASSIGNMENT) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "Variable data type must be ROWS or ROWSCOLUMN!");
            return;
        }
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "source", listId);
        if (!rowIndexId.equals("")) {
            GnValue rowIndexValue = findWidget(a, current, rowIndexId).getData();
            AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "rowIndex", rowIndexId + "\\|" + (rowIndexValue != null ? rowIndexValue : "null"));
            try {
                rowIndexTarget = rowIndexValue.getValue(DtNumber.class).getNumber().intValue();
            } catch (Exception e) {
                // no usable row index: stays -1
            }
        }

        if (rowIndexTarget < -1) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be less than -1!");
            return;
        }

        // Search pairs are only collected in search mode. Each search field name is paired with
        // the value of the id at the same position.
        if (rowIndexTarget == -1) {
            int resultPairIdx = 0;
            for (String key : searchFieldsId) {
                GnValue searchValue = findWidget(a, current, searchPairsId[resultPairIdx]).getData();
                searchPairs.put(key, searchValue);
                AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "searchPair", key + "\\|" + (searchValue != null ? searchValue : "null"));
                resultPairIdx++;
            }
        }
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "columnValuesForTake", String.join("\\|", columnValuesForTakeId));
        AppLogger.logEvent(logTag, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, a, "targetIds", String.join("\\|", targetId));
        if (listValue != null) {
            if (listValue instanceof DtRows) {
                DtRows listValueRows = listValue.getValue(DtRows.class);
                if (rowIndexTarget == -1) {
                    for (DtRow row : listValueRows.getRows()) {
                        boolean found = true;
                        for (String key : searchPairs.keySet()) {
                            // A search key matches when the row value and the search value are
                            // both null, or when both are present and their toString forms are
                            // equal; unlike findRowIndex, this comparison is case-sensitive.
                            if ((!row.containsKey(key) && row.get(key) != null)
                                    || (row.get(key) == null && searchPairs.get(key) != null)
                                    || (row.get(key) != null && searchPairs.get(key) == null)
                                    || (row.containsKey(key) && !row.get(key).toString().equals(searchPairs.get(key).toString()))) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            for (int i = 0; i < targetId.length; i++) {
                                st = findWidget(a, current, targetId[i]);
                                AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + row.get(columnValuesForTakeId[i]));
                                st.setData(row.get(columnValuesForTakeId[i]));
                            }
                            // Only the first matching row is used; if no row matches, no target is
                            // written.
                            return;
                        }
                    }
                } else {
                    if (listValueRows.getRows().size() <= rowIndexTarget) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be bigger than listValue.getRows() size!");
                        return;
                    } else {
                        DtRow row = listValueRows.getRows().get(rowIndexTarget);
                        for (int i = 0; i < targetId.length; i++) {
                            st = findWidget(a, current, targetId[i]);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + (row.get(columnValuesForTakeId[i]) != null ? row.get(columnValuesForTakeId[i]).toString() : "null"));
                            GnValue rowValue = row.get(columnValuesForTakeId[i]);
                            // In index mode a missing column leaves the target unchanged, whereas
                            // search mode writes the null value through.
                            if (rowValue != null) {
                                st.setData(rowValue);
                            }
                        }
                    }
                }
            } else if (listValue instanceof DtRowsColumn) {
                DtRowsColumn listValueColumn = listValue.getValue(DtRowsColumn.class);
                if (rowIndexTarget != -1) {
                    if (listValueColumn.getRowsColumn().size() <= rowIndexTarget) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be bigger than listValue.getRowsColumn() size!");
                        return;
                    }
                    // The same cloned value is written to every target.
                    GnValue listValueColumnValue = listValueColumn.getRowsColumn().get(rowIndexTarget).clone();
                    for (int i = 0; i < targetId.length; i++) {
                        st = findWidget(a, current, targetId[i]);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + listValueColumnValue);
                        st.setData(listValueColumnValue);
                    }
                } else {
                    // With no row index, each column value is written to every target in turn, so
                    // the targets end up holding the last value of the column.
                    for (GnValue rowsColumnValue : listValueColumn.getRowsColumn()) {
                        for (int i = 0; i < targetId.length; i++) {
                            st = findWidget(a, current, targetId[i]);
                            AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + rowsColumnValue);
                            st.setData(rowsColumnValue);
                        }
                    }
                }
            } else if (listValue instanceof DtAssignment) {
                DtAssignment listValueAssignment = listValue.getValue(DtAssignment.class);
                // Assignment lists are only read by index; in search mode nothing is written.
                if (rowIndexTarget != -1) {
                    if (listValueAssignment.getAssignmentList().size() <= rowIndexTarget) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "getRowValues: rowIndex cannot be bigger than listValue size!");
                        return;
                    }
                    DtAssignmentItem listValueAssignmentItems = (DtAssignmentItem) listValueAssignment.getAssignmentList().get(rowIndexTarget);
                    for (int i = 0; i < targetId.length; i++) {
                        st = findWidget(a, current, targetId[i]);
                        GnValue assignmentItemValue = (GnValue) listValueAssignmentItems.get(columnValuesForTakeId[i]);
                        AppLogger.logEvent(logTag, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, a, "output", targetId[i] + "\\|" + assignmentItemValue);
                        st.setData(assignmentItemValue);
                    }
                }
            }
        }
    }

    public void clickView(View current, Action2 a)
    {
        View targetView = ViewUtils2.findViewAny(current, a.getParameter());
        if(targetView != null)
        {
            // Sound effects are off during the programmatic click so that it plays no click sound,
            // and they are turned back on afterwards.
            targetView.setSoundEffectsEnabled(false);
            if (targetView instanceof GnEditText) {
                GnEditText editText = (GnEditText)targetView;
                // For an edit text with an attached button, the button is clicked first and then
                // the field itself.
                if (editText.getButton() != null) {
                    editText.getButton().performClick();
                }
            }
            targetView.performClick();
            targetView.setSoundEffectsEnabled(true);
        }
    }

    public void sortRows(Action2 a, View current) {
        String targetId;
        String[] params = a.getParameter().split(";");
        String listId = StringHelper.elementAt(params,0);
        String fieldAndOrderList = StringHelper.elementAt(params,1);
        if (listId != null ){
            targetId = StringHelper.elementAt(listId.split(","),0);
        }  else {
            targetId = null;
        }
        // fieldAndOrder: [field],[order]; ...
        List<FieldOrder> fieldAndOrder = new ArrayList<FieldOrder>();
        if (fieldAndOrderList != null) {
            // Every section after the first is read as a "field,order" pair, including the second
            // section checked above.
            for (int i=1; i < params.length ; i++ ){
                if (StringHelper.elementAt(params,i) != null) {
                    String[] element = StringHelper.elementAt(params,i).split(",");
                    fieldAndOrder.add(new FieldOrder(element[0], element[1]));
                }
            }
            if(targetId == null) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "targetId must be entered. Aborting"); return;
            }
            GnWidgetDataChanges w = findWidget(a, current, targetId);
            if (!(w instanceof GnListView) && !(w instanceof GnTableView) && !(w instanceof Variable)) {
                // Type of target is not GnListView, GnTableView or Variable
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "target must be GnListView, GnTableView or variable. Aborting"); return;
            }
            if (w.getDataType() != DataType.ROWS) {
                AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "target must be of datatype rows. Aborting");
            }
            GnValue value = w.getData();
            if(value != null) {
                new GnLwSort().sortRowsByColumns(value.getValue(DtRows.class), fieldAndOrder);
            }
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "Rows sorted.");
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "at least one pair must exist for sorting. Aborting");
        }
    }

    public void doNothing(Action2 a, View current) {
        //Intentionally empty
    }
}
