package app.actions;

import static app.log.ObrolioLogger.LogGroup.ACTION;
import static app.log.ObrolioLogger.ParamKind.IP;
import static app.log.ObrolioLogger.ParamKind.OP;

import android.view.View;
import android.view.WindowManager;
import app.auth.GpsActions;
import app.auth.NfcActions;
import app.auth.QrActions;
import app.auth.TimerController;
import app.auth.WidgetChangeRegistry;
import app.log.ObrolioLogger;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.script.Action2;
import app.script.ActionList;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import launcher.LauncherUrls;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/*
 * Runs widget-bound actions: starting services, Bluetooth scans, joining text, breakpoints,
 * calculations, keeping the screen on and setting widget values.
 */
public class WidgetActions {
    private static String logTag = "c5.j";

    private ActionRunner actionRunner;

    /**
     * Service names as they appear before the first ';' in a runService value. Matching is exact
     * and case-sensitive, so "NFC" does not match the GnEditText.NFC key unless that key is
     * spelled that way.
     */
    public enum ServiceType {
        NFC(GnEditText.NFC), GPS(GnEditText.GPS), QR(GnEditText.QR), TIMER("timer");
        private final String key;

        ServiceType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Returns null for an unknown key; callers log the name and stop.
         */
        public static ServiceType findByValue(String key) {
            for (ServiceType type : ServiceType.values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }
    };

    /**
     * Expects "service[,capability];param[,value];param[,value]...". For example,
     * "timer,t1;start;reset" gives service "timer", capability "t1" and parameters start and
     * reset. Without a ';' the service name stays null and nothing runs.
     */
    public void runService(Action2 action, View target) {

        String active = null, undelegatedService = null;
        String[] serviceTemp = null;

        if(action.getValue().contains(";")) {
            active = StringHelper.elementAt(action.getValue().split(";"), 0);
            serviceTemp = action.getValue().split(";");
        }

        if(active == null) {
            ObrolioLogger.log(ACTION, logTag, "Service name can not be null");
            return;
        }

        String capability = null;

        // Only the part after the first comma is used as the capability, and only the timer branch
        // reads it.
        if(active.contains(",")) {

            String[] splitted = active.split(",");
            capability = splitted[1].trim();
            active = splitted[0].trim();
        }

        if(serviceTemp[1] == null) {
            ObrolioLogger.log(ACTION, logTag, "Service parameters can not be empty");
            return;
        }

        ServiceType type = ServiceType.findByValue(active);

        if(type == null) {
            ObrolioLogger.log(ACTION, logTag, "Service by name " + active + " does not exist.");
            return;
        }

        // Insertion order is kept so that parameters reach the service handlers in the order they
        // were written.
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();

        for(int a = 1; a < serviceTemp.length; a++) {

            // The parameter name is everything before the first comma. The value is everything
            // after it, so values may contain commas. For example, "read,@+id/a,b" gives name
            // "read" and value "@+id/a,b". A parameter without a comma maps to null.
            String param = serviceTemp[a].split(",")[0];
            String value = null;

            if(serviceTemp[a].split(",").length > 1) {
                value = serviceTemp[a].substring(serviceTemp[a].indexOf(",") + 1);
            }

            parameters.put(param, value);
        }

        GnQrEmulator qr;

        switch (type) {
            case NFC:

                // Run only if already running or there's a start parameter; otherwise log and abort
                if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.NFC) == null &&
                            !parameters.containsKey(NfcActions.NfcParameter.START.getKey3())) {

                    ObrolioLogger.log(ACTION, logTag, "NFC service is not running. Use parameter start to start the service. Aborting");
                    return;
                }

                // For NFC, start always runs before every other parameter, whatever its position
                // in the value.
                if(parameters.containsKey(NfcActions.NfcParameter.START.getKey3())) {
                    NfcActions.execute(this, target, parameters, NfcActions.NfcParameter.START, null);
                }

                for(Map.Entry<String, Object> param : parameters.entrySet()) {

                    NfcActions.NfcParameter parameter = NfcActions.NfcParameter.fromKey(param.getKey());

                    if(parameter == NfcActions.NfcParameter.START) {
                        continue;
                    }

                    if(parameter == null) {
                        ObrolioLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    NfcActions.execute(this, target, parameters, parameter, (String) param.getValue());
                }

                break;

            case GPS:

                // Run only if already running or there's a start parameter; otherwise log and abort
                if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.GPS) == null &&
                            !parameters.containsKey(GpsActions.GpsParameter.START.getKey2())) {

                    ObrolioLogger.log(ACTION, logTag, "GPS service is not running. Use parameter start to start the service. Aborting");
                    return;
                }

                // For GPS, start is skipped here and run after all other parameters have been
                // applied. This is the reverse of the NFC and timer order.
                for(Map.Entry<String, Object> param : parameters.entrySet()) {

                    GpsActions.GpsParameter parameter = GpsActions.GpsParameter.fromKey(param.getKey());

                    if(parameter == GpsActions.GpsParameter.START) {
                        continue;
                    }

                    if(parameter == null) {
                        ObrolioLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    GpsActions.execute(target, this, parameters, parameter, (String) param.getValue());
                }

                if(parameters.containsKey(GpsActions.GpsParameter.START.getKey2())) {
                    GpsActions.execute(target, this, parameters, GpsActions.GpsParameter.START, null);
                }

                break;

            case QR:

                // Only the first recognised QR parameter is executed. The loop breaks after it,
                // and unknown names before it are logged and skipped.
                for(Map.Entry<String, Object> param : parameters.entrySet()) {

                    QrActions.QrParameter parameter = QrActions.QrParameter.fromKey(param.getKey());

                    if(parameter == null) {
                        ObrolioLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    // The running check is made per parameter. If the QR service has no entry, any
                    // parameter other than start aborts the whole action. When the registry has no
                    // timer-variable map at all, no check applies.
                    if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                            WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.QR) == null &&
                                parameter != QrActions.QrParameter.START) {

                        ObrolioLogger.log(ACTION, logTag, "Service is not running. Use parameter start to start the service. Aborting");
                        return;
                    }

                    // The emulator widget comes from the action's source. If it cannot be found or
                    // is not a GnQrEmulator, the exception is printed and the handler receives
                    // null.
                    String qrSource = action.resolveSource(new ActionList(Collections.singletonList(action)), null);
                    qr = null;

                    if(qrSource != null) {

                        try {
                            GnWidgetDataChanges widget = findWidget(action, target, qrSource);
                            qr = (GnQrEmulator) widget;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    QrActions.execute(target, this, parameters, parameter, qr);
                    break;
                }

                break;

            case TIMER:

                // The timer check is per capability. It aborts only when a timer map exists, lacks
                // an entry for this capability, and no start was given. If there is no timer map
                // at all, execution continues.
                if(WidgetChangeRegistry.getInstance().getTimerVariables() != null &&
                        WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.TIMER) != null &&
                        ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(ServiceType.TIMER)).get(capability) == null &&
                        !parameters.containsKey(TimerController.TimerAction.START.getLabel())) {

                    ObrolioLogger.log(ACTION, logTag, "Timer service is not running. Use parameter start to start the service. Aborting");
                    return;
                }

                // Start runs first so that later parameters act on the timer for this capability.
                if(parameters.containsKey(TimerController.TimerAction.START.getLabel())) {
                    TimerController.handle(target, this, parameters, TimerController.TimerAction.START, null, capability);
                }

                for(Map.Entry<String, Object> param : parameters.entrySet()) {

                    TimerController.TimerAction parameter = TimerController.TimerAction.fromLabel(param.getKey());

                    if(parameter == TimerController.TimerAction.START) {
                        continue;
                    }

                    if(parameter == null) {
                        ObrolioLogger.log(ACTION, logTag, "Parameter not found");
                        continue;
                    }

                    TimerController.handle(target, this, parameters, parameter, (String) param.getValue(), capability);
                }

                break;
        }
    }

    /**
     * The action's own value is kept as the query. The action is then repointed to the target
     * tag's "gn:act_setOnBT" entry, whose resolved actions are filtered by that query and run.
     */
    public void bluetoothScan(Action2 action, View target) {
        String value = action.getValue();
        action.setValue(StringHelper.getMapValueTrimmed("gn:act_setOnBT", target.getTag()));

        ActionList actionList = actionRunner.resolve(action);

        if (actionList != null) {
            actionList = actionRunner.applyQuery(actionList, value);
        }

        // This logs the replaced value, not the query.
        ObrolioLogger.log(ACTION, logTag, "BT SCAN VALUE : " + action.getValue());
        actionRunner.runActions(actionList, target);
    }

    /**
     * Expects "targetId[,rowsSource];actor1,actor2,...". Without a rows source, or when it is not
     * of type rows, every actor is joined into one text for the target. For example, a="A" and
     * b="1" give "A1". With a rows source, the last actor names the result column and the others
     * are joined per row.
     */
    public void joinTextualValues(Action2 action, View target) {
        String[] value = action.getValue().split(";");
        String[] targetEntity = StringHelper.elementAt(value, 0).split(",");
        String targetId = StringHelper.elementAt(targetEntity, 0);
        ArrayList<String> actors = new ArrayList<>(Arrays.asList(value[1].split(",")));
        String source = StringHelper.elementAt(targetEntity, 1);

        DtRows rows = null;
        String type = "targets";
        String resultColumn = null;

        if (source != null) {
            GnValue obrolioValue = resolveObrolioValue(action, target, source);
            if (obrolioValue == null) {
                ObrolioLogger.log(ACTION, logTag, "joinTextualValues - rows source " + source + " has no value, skipping.");
            } else {
                if (obrolioValue.getDataType() == DataType.ROWS) {
                    rows = obrolioValue.getValue(DtRows.class);
                    type = "columns";
                } else {
                    ObrolioLogger.log(ACTION, logTag, "joinTextualValues - rows source " + source + " must be of datatype rows, skipping.");
                }
            }

            // The result column is taken whenever a source is given. If the source turns out not
            // to be rows, the last actor is still joined as a value in targets mode.
            if (actors.size() > 0) {
                resultColumn = actors.get(actors.size() - 1);
            }
        }

        GnWidgetDataChanges dataChanges = findWidget(action, target, targetId);

        // In targets mode, pointer and lookup values add their string form. Any other type is
        // appended through its toString, and missing values add nothing.
        if (type.equals("targets")) {
            String result = "";
            for (int n = 0; n < actors.size(); n++) {
                GnValue obrolioValue = resolveObrolioValue(action, target, actors.get(n));
                if (obrolioValue == null) {
                    ObrolioLogger.log(ACTION, logTag, "joinTextualValues - source " + actors.get(n) + " has no value, skipping.");
                } else {
                    if (obrolioValue.getDataType() == DataType.POINTER) {
                        DtPointer pointer = obrolioValue.getValue(DtPointer.class);
                        result += pointer.getValueAsString();
                    } else if (obrolioValue.getDataType() == DataType.LOOKUP) {
                        DtLookup lookup = obrolioValue.getValue(DtLookup.class);
                        result += lookup.getValueAsString();
                    }
                    else {
                        result += obrolioValue;
                    }
                }
            }

            dataChanges.setData(new DtText(result));

        } else {
            //type columns
            DtRows outRows = new DtRows();
            // The source rows are updated in place, so the rows held by the source also gain the
            // result column.
            for (DtRow row : rows.getRows()) {
                String result = "";
                for (int n = 0; n < actors.size() - 1; n++) {
                    GnValue obrolioValue = null;
                    // Actors starting with "@" are looked up as values first and fall back to a
                    // column of the same name. Other actors are always read as column names.
                    if (actors.get(n).startsWith("@")) {
                        //lookup to global values
                        obrolioValue = resolveObrolioValue(action, target, actors.get(n));
                    }

                    if (obrolioValue == null) {
                        //lookup to column
                        obrolioValue = row.get(actors.get(n));
                    }

                    if (obrolioValue == null) {
                        ObrolioLogger.log(ACTION, logTag, "joinTextualValues - source " + actors.get(n) + " value is null, skipping.");
                    } else if (obrolioValue.getDataType() == DataType.TEXT ||
                            obrolioValue.getDataType() == DataType.NUMBER ||
                            obrolioValue.getDataType() == DataType.POINTER ||
                            obrolioValue.getDataType() == DataType.LOOKUP) {
                        if (obrolioValue.getDataType() == DataType.POINTER) {
                            DtPointer pointer = obrolioValue.getValue(DtPointer.class);
                            result += pointer.getValueAsString();
                        } else if (obrolioValue.getDataType() == DataType.LOOKUP) {
                            DtLookup lookup = obrolioValue.getValue(DtLookup.class);
                            result += lookup.getValueAsString();
                        }
                        else {
                            result += obrolioValue;
                        }
                    } else {
                        ObrolioLogger.log(ACTION, logTag, "joinTextualValues - source " + actors.get(n) + " has to be of datatype pointer, lookup or text, skipping.");
                    }
                }
                row.put(resultColumn, new DtText(result));
                outRows.addRow(row);
            }

            ValueConverter.setValueToTarget(dataChanges, outRows);
        }
    }

    /**
     * Breakpoints only run when LauncherUrls.isEnabled() is false; otherwise the action is only
     * logged. The action name is registered as pending on the runner before the dialog opens.
     */
    public void breakPoint(Action2 action, View target) {

        String source = action.getValue();

        if(!LauncherUrls.isEnabled()) {
            actionRunner.addPendingKey(action.getName());
            DialogManager.INSTANCE.showBreakPointDialog(target, actionRunner, source);
        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "gn:act_breakPoint action cannot be executed in production mode. Skipped.");
        }
    }

    /**
     * Expects "result,formula" or just "formula". Only the part after the first comma is the
     * formula, so the formula itself cannot contain a comma. For example,
     * "@+id/total,@+id/a*@+id/b" evaluates "a*b" into total.
     */
    public void calculate(Action2 action, View target) {
        try {
            String result;
            String destView;
            List<String> variables = new ArrayList<>();

            if (action.getValue().contains(",")) {
                result = action.getValue().split(",")[0];
                destView = action.getValue().split(",")[1];
            } else {
                result = null;
                destView = action.getValue();
            }

            ObrolioLogger.log(ACTION, logTag, "calculation target : " + result);
            ObrolioLogger.log(ACTION, logTag, "calculation formula : " + destView);

            // Collects every variable, string or id reference in the formula. These become exp4j
            // variable names once their prefixes are stripped.
            variables.addAll(StringHelper.findAllGroups("(" +
                    ResourcePaths.VARIABLE_PREFIX + "[a-zA-Z0-9_.]+|" +
                    ResourcePaths.STRING_PREFIX + "[a-zA-Z0-9_.]+|" +
                    "@\\+id/[a-zA-Z0-9_.]+)", destView));

            ObrolioLogger.log(ACTION, logTag, "calculation actors : " + variables.toString());

            List<String> variableNames = new ArrayList<>();

            for (String var : variables) {
                variableNames.add(var.trim()
                        .replace(ResourcePaths.VARIABLE_PREFIX, "")
                        .replace(ResourcePaths.STRING_PREFIX, "")
                        .replace("@+id/", ""));

                //Check names of variables. '@id/test.new' should be invalid variable name
                if (var.contains(".")) {

                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                            String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxInvalidCalculationVariableId"), var));
                    return;
                }

            }

            ObrolioLogger.logEvent(logTag, IP, ObrolioLogger.LogGroup.SESSION_TREE, action, "FORMULA", destView);

            // All prefixes are stripped from the whole formula, so "@+id/a*@+id/b" becomes "a*b"
            // and matches the stripped variable names.
            String var = destView.trim()
                    .replace(ResourcePaths.VARIABLE_PREFIX, "")
                    .replace(ResourcePaths.STRING_PREFIX, "")
                    .replace("@+id/", "");

            // Keyed by stripped id. An actor whose widget is not found, or whose type is not
            // handled below, gets no entry.
            HashMap<String, Double> valueMap = new HashMap<>();

            Expression calculation = new ExpressionBuilder(var)
                    .variables(variableNames.toArray(new String[variableNames.size()]))
                    .build();

            new ArrayList<>();
            ViewUtils2.getViewsUnder(getLayoutItems(), target);

            for (String v : variables) {

                String varId = v.replace("@+id/", "")
                        .replace(ResourcePaths.VARIABLE_PREFIX, "")
                        .replace(ResourcePaths.STRING_PREFIX, "");

                GnWidgetDataChanges wc;
                wc = findWidget(action, target, v);

                if (wc != null) {

                    GnValue dbl = wc.getData();
                    ObrolioLogger.logEvent(logTag, IP, ObrolioLogger.LogGroup.SESSION_TREE, action, v, dbl != null ? dbl.toString() : null);
                    ObrolioLogger.log(ACTION, logTag, "actor variable extracted for " + v + ", value: " + (dbl != null ? dbl.toString() : null));

                    switch (wc.getDataType()) {
                        case NUMBER:
                            DtNumber number;

                            // An empty number widget counts as 0.
                            if (dbl == null) {
                                number = new DtNumber(0.0);
                            } else {
                                number = dbl.getValue(DtNumber.class);
                            }

                            valueMap.put(varId, number.getNumber().doubleValue());
                            ObrolioLogger.log(ACTION, logTag, "value stored into variable: " + number.getNumber());
                            break;

                        case TEXT:
                            DtText text = dbl.getValue(DtText.class);
                            String t = text.getText();

                            // A decimal comma is accepted, so "3,5" is read as 3.5. Empty text
                            // counts as 0. Other text shows a warning, but the calculation still
                            // continues without that variable.
                            if (t != null) {
                                t = t.replace(",", ".");
                            }

                            if (NumberUtils2.isDecimal(t)) {
                                valueMap.put(varId, Double.valueOf(t));
                                ObrolioLogger.log(ACTION, logTag, "value stored into variable: " + t);
                            } else if (t.length() == 0) {
                                valueMap.put(varId, 0.0);
                                ObrolioLogger.log(ACTION, logTag, "value stored into variable: 0");
                            } else {
                                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                        String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcNotNumber"), varId));
                            }
                            break;

                        // A missing time ends the action with only a log entry. Date and datetime
                        // values are converted to double with no null check.
                        case TIME:
                            DtTime time = dbl.getValue(DtTime.class);
                            if (time == null) {
                                ObrolioLogger.log(ACTION, logTag, "Missing GnValue in " + v);
                                return;
                            }

                            valueMap.put(varId, (double) time.getTime());
                            ObrolioLogger.log(ACTION, logTag, "value stored into variable: " + time.getTime());
                            break;

                        case DATE:
                            DtDate date = dbl.getValue(DtDate.class);
                            valueMap.put(varId, (double) date.getDate());
                            ObrolioLogger.log(ACTION, logTag, "value stored into variable: " + date.getDate());
                            break;

                        case DATETIME:
                            DtDateTime dateTime = dbl.getValue(DtDateTime.class);
                            valueMap.put(varId, (double) dateTime.getDateTime());
                            ObrolioLogger.log(ACTION, logTag, "value stored into variable: " + dateTime.getDateTime());
                            break;
                    }
                }
            }

            GnWidgetDataChanges wc;

            // Without an explicit result, the triggering view itself receives the result, and its
            // android:id tag is used only as the name in logs.
            if (result != null) {
                wc = findWidget(action, target, result);
            } else {
                result = StringHelper.getMapValueTrimmed("android:id", target.getTag());
                wc = (GnWidgetDataChanges) target;
            }

            if (wc != null) {
                calculation.setVariables(valueMap);
                // Any failure other than an arithmetic one shows the invalid-formula warning and
                // then falls through, so the target still receives 0.
                double dbl = 0;

                try {
                    dbl = calculation.evaluate();
                    ObrolioLogger.log(ACTION, logTag, "calculation result " + result + ":" + calculation.evaluate());
                } catch (ArithmeticException e) {
                    // Arithmetic errors end the action without a warning
                    return;
                } catch (Exception e) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                            ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcInvalidFormula") + e.getMessage());
                }

                GnValue value = null;

                // Edit texts always receive a number. Variables receive the value in their own
                // type, with date and time values cut to a long, so 1.9 becomes 1. Other widgets
                // get null.
                if (wc instanceof GnEditText) {
                    value = new DtNumber(dbl);

                } else if (wc instanceof Variable) {
                    switch (((Variable) wc).getDataType()) {
                        case NUMBER:
                            value = new DtNumber(dbl);
                            break;

                        case DATETIME:
                            value = new DtDateTime((long) dbl);
                            break;

                        case DATE:
                            value = new DtDate((long) dbl);
                            break;

                        case TIME:
                            value = new DtTime((long) dbl);
                            break;
                    }
                }

                ObrolioLogger.logEvent(logTag, OP, ObrolioLogger.LogGroup.SESSION_TREE, action, result, value != null ? value.toString() : null);

                ValueConverter.setValueToTarget(wc, value);

                ObrolioLogger.log(ACTION, logTag, "calculation result stored in target " + result + ":" + value.toString());
            } else {
                ObrolioLogger.log(ACTION, logTag,
                        String.format(ResourceManager.getInstance().getStringForApp("@string/$msgBoxCalcInvalidTarget"), result));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first comma-separated item is resolved. Boolean.parseBoolean is true only for
     * "true" in any case; every other value, including "1", clears the keep-screen-on flag.
     */
    public void setKeepScreenOn(Action2 action, View target) {


        GnValue obrolioVal = resolveObrolioValue(action, target, action.getValue().split(",")[0]);
        Boolean bool = Boolean.parseBoolean(obrolioVal.toString());

        if (bool) {
            ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            ((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Expects "destination,source[,disableFlag]". Without a comma, no source is given and nothing
     * changes.
     */
    public void setCheckBoxValue(Action2 action, View target) {

        if (action.getValue() == null) return;

        String destination = null, source = null;
        boolean disableItemCheckEventState = false;

        if (action.getValue().contains(",")) {
            destination = action.getValue().split(",")[0];
            source = action.getValue().split(",")[1];

            // The optional third item is resolved as a value and parsed like a boolean, so only
            // "true" enables it.
            if(action.getValue().split(",").length > 2) {
                disableItemCheckEventState = Boolean.parseBoolean(resolveObrolioValue(action, target, action.getValue().split(",")[2]).toString());
            }
        } else {
            destination = action.getValue();
        }

        if (destination == null) {
            ObrolioLogger.log(ACTION, logTag, "Value change is not made. Target id is not provided.");
            return;
        }

        if (source == null) {
            ObrolioLogger.log(ACTION, logTag, "Value change is not made. Source id is not provided.");
            return;
        }

        View view = ViewUtils2.findViewAny(target, destination);

        GnCheckBox checkBox = (view instanceof GnCheckBox) ? ((GnCheckBox) view) : null;

        if (checkBox == null) {
            ObrolioLogger.log(ACTION, logTag, "Value change is not made. Target is not selectable widget.");
            return;
        }

        // The flag is set before setData so that it already applies to this change.
        checkBox.setDisableItemCheckEventState(disableItemCheckEventState);

        GnWidgetDataChanges wc = findWidget(action, target, source);

        GnValue value = null;

        // An unknown source is only logged; the checkbox still receives null.
        if (wc != null) {
            value = wc.getData();

        } else {
            ObrolioLogger.log(ACTION, logTag, "Value change is not made. Source is not valid:" + source);
        }

        checkBox.setData(value);
        ObrolioLogger.log(ACTION, logTag, "Value change is made by source value: " + (value != null ? value.toString() : "null"));
    }


}
