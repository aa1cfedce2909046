package app.actions;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnChronometer;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDateTimeFormat;
import com.obrolio.widgets.internal.ProgressDialog;

import action.Action2;
import app.log.ObrolioLogger;
import app.log.ToastManager;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.GeoUtils;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

// Handlers for widget-bound actions: driving distance, geofence lookup, phone calls, chronometers,
// focus, progress, text and formats, plus a few small enums and a GPS holder class.
public class WidgetActions {

    private static String logTag = "c5.j";

    public static ProgressDialog progressDialog;

    private final HashMap cache = new HashMap<>();

    public static enum TimeZoneMode {
        GMT,
        NO_GMT,
        LOCAL
    }

    // target: "rows,start,end,distance,cost,route,format,sourceOne,sourceTwo; options"
    public void calculateDrivingDistance(Action2 act, View host) {
        String s = act.getTarget();
        String[] components = s.split(";");
        String targetPart = StringHelper.elementAt(components, 0);
        String optionPart = StringHelper.elementAt(components, 1);
        // Both the target part and the option part must be present. Without a ";" nothing is
        // computed and the signature error below is logged.
        if (targetPart != null && optionPart != null) {
            String[] targetTokens = targetPart.split(",");
            String rowsVarId = StringHelper.elementAt(targetTokens, 0);
            String startVarId = StringHelper.elementAt(targetTokens, 1);
            String endVarId = StringHelper.elementAt(targetTokens, 2);
            String distVarId = StringHelper.elementAt(targetTokens, 3);
            String costVarId = StringHelper.elementAt(targetTokens, 4);
            String routeVarId = StringHelper.elementAt(targetTokens, 5);
            String formatVarId = StringHelper.elementAt(targetTokens, 6);
            String sourceOne = StringHelper.elementAt(targetTokens, 7);
            String sourceTwo = StringHelper.elementAt(targetTokens, 8);
            GnValue formatValue = null;
            // A blank or absent format id falls back to the pattern "0.00". A configured source
            // that is not TEXT yields a null format, which is passed on as is.
            if (formatVarId != null && !formatVarId.trim().equals("")) {
                GnWidgetDataChanges formatWidget = WidgetActions.findWidget(act, host, formatVarId);
                formatValue = formatWidget.getData();
                if(formatValue.getDataType() != DataType.TEXT) {
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "gn:act_calculateDrivingDistance , format source must be of text datatype ");
                    formatValue = null;
                }
            } else {
                formatValue = new DtText("0.00");
            }
            GnWidgetDataChanges startWidget = WidgetActions.findWidget(act, host, rowsVarId);
            DtRows rows = null;
            // Row mode is used only when the first token's widget holds DtRows. Otherwise the
            // start and end tokens are treated as a single pair.
            if (startWidget != null && startWidget.getData() != null && startWidget.getData() instanceof DtRows) {
                rows = (DtRows) startWidget.getData().getValue(DtRows.class);
            }
            String[] optionTokens = (optionPart.split(","));
            if (rows != null) {
                // compute driving distance for rows
                this.computeRowsDrivingDistance(act, host, rows, startVarId, endVarId, distVarId, costVarId, routeVarId, optionTokens, formatValue, sourceOne, sourceTwo);
            } else {
                // compute driving distance for one pair of start and end
                startWidget = WidgetActions.findWidget(act, host, startVarId);
                GnWidgetDataChanges endWidget = WidgetActions.findWidget(act, host, endVarId);
                this.computeDrivingDistance(act, host, startWidget, endWidget, distVarId, costVarId, routeVarId, optionTokens, formatValue, sourceOne, sourceTwo);
            }

            return;
        }
        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "calculateDrivingDistance, invalid action signature, aborting.");
    }



    // target: "gpsCoordinate,geofencePointer"
    // finds the geofence whose area contains the GPS coordinate and applies its pointer to the target
    public void setNearestGeofence(Action2 act, View host) {
        try {
            String[] params = act.getTarget().split(",");
            String gpsId = params[0];
            String variableId = params[1];
            GnWidgetDataChanges gpsWidget = WidgetActions.findWidget(act, host, gpsId);
            GnWidgetDataChanges variableWidget = WidgetActions.findWidget(act, host, variableId);
            DtGps gps = gpsWidget.getData().getValue(DtGps.class);
            String tidGeofences = StorageManager.getInstance().getMetadataStore("system")
                    .getTableByCompanyAndAppIdAndName(((LayoutActivity) StorageManager.getInstance().getCurrentActivity()).getAgUser().getCompany(), "system", "SystemGeofences").getId();
            if (tidGeofences != null) {
                ArrayList<String> tids = new ArrayList<String>();
                tids.add(tidGeofences);
                // Rows are tested in query order and the first polygon containing the point wins.
                // This is not a nearest-distance search.
                for (DtRow row : StorageManager.getInstance().getDocumentStore("system").queryView("CouchDbTable/documentsByTableId", tids).getRows()) {
                GnValue geoInformationValue = (GnValue)row.get("geoInformation");
                // Rows without geoInformation are skipped rather than treated as a miss.
                if(geoInformationValue != null) {
                    if(GeoUtils.isPointInPolygon(gps, GeoUtils.parsePolygon(geoInformationValue.getValue(DtText.class).getText()))) {
                        DtPointer pointer = new DtPointer();
                        pointer.setId(((GnValue) row.get("_id")).getValue(DtText.class));
                        pointer.setValue(((GnValue) row.get("name")).getValue(DtText.class));
                        variableWidget.setData(pointer);
                        return;
                    }
                }
                }
                // no geofence found, reset to null
                variableWidget.setData(null);
            } else {
                variableWidget.setData(null);
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // target: "chronometer" followed by a time in ms, a value source, or a dates widget and a previous time
    public void setChronometerTime(Action2 act, View host) {
        String[] params = act.getTarget().split(",");
        // -1 means no time was resolved. The chronometer is only touched when base ends up
        // different from it.
        Long base = -1L;
        String targetChronId = params[0];
        if(params.length > 2) {
            String dateWidget = params[1];
            GnWidgetDataChanges dateWidgetValue = WidgetActions.findWidget(act, host, dateWidget);
            Long t1 = null;
            if(dateWidgetValue instanceof GnEditText && NumberUtils2.isDecimal(((GnEditText)dateWidgetValue).getEditText().getText().toString())){
                t1 = Long.parseLong(((GnEditText)dateWidgetValue).getEditText().getText().toString());
            }
            if (t1 != null && NumberUtils2.isDecimal(params[2]) ) {
                Long t2 = Long.parseLong(((GnEditText)dateWidgetValue).getEditText().getText().toString());
                Long prevTime = Long.parseLong(params[2]);
                // t2 re-reads the same field as t1, so base = now - t1 + prevTime. For example,
                // now 10,000, field 4,000 and previous 1,500 give a base of 7,500.
                base = System.currentTimeMillis() - t2 + prevTime;
            }
        } else if (params.length == 2 && !params[1].contains("@+id/") && !params[1].contains("@variable/")){
            // simply set time in ms
            base = Long.parseLong(params[1]);
        }else {
            GnWidgetDataChanges baseWidget = WidgetActions.findWidget(act, host, params[1]);
            if (baseWidget != null && NumberUtils2.isDecimal(baseWidget.getData().toString())) {
                // The widget value is parsed as a double and truncated, so "1234.9" gives 1234.
                base = Double.valueOf(Double.parseDouble(baseWidget.getData().toString())).longValue();
            }
        }
            GnWidgetDataChanges chronometer = WidgetActions.findWidget(act, host, targetChronId);
            if (chronometer != null && chronometer instanceof GnChronometer && base != -1L) {
                ((GnChronometer) chronometer).setStartTime(base);
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Chronometer " + targetChronId  + " time set to " + base);
            }

    }

    // target: the phone number source (text or phone numbers)
    public void callPhoneNumber(Action2 act, View host) {
        String calleePhone = "";

        GnValue value = WidgetActions.resolveObrolioValue(act, host, act.getTarget());
        // Data types other than PHONENUMBERS and TEXT leave calleePhone empty, so no call is made.
        switch (value.getDataType()) {
            case PHONENUMBERS: {
                if (value.getValue(DtPhoneNumbers.class).getPhoneNumbers().size() > 0) {
                    // Only the first stored number is dialled. An empty list leaves "", which
                    // fails the check below.
                    calleePhone = ((PhoneNumber) value.getValue(DtPhoneNumbers.class).getPhoneNumbers().get(0)).getPhoneNumber();
                }
                break;
            }
            case TEXT: {
                calleePhone = value.getValue(DtText.class).getText();
                break;
            }

        }

        // check if is valid number
        if (calleePhone != null) {
            calleePhone = calleePhone.replace("/", "").replace("-", "").replace(" ", "");
        }

        // matches() requires the whole string to be either "+" followed by digits or digits only.
        // "+49 170-123" becomes "+49170123" and is accepted, while parentheses or dots are not
        // stripped and make the number rejected.
        if (calleePhone != null && calleePhone.matches("^\\+[0-9]+|[0-9]+") && calleePhone.length() > 0) {
            String uri = "tel:" + calleePhone;
            // ACTION_CALL places the call directly rather than opening the dialer, and it needs
            // the CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            StorageManager.getInstance().getCurrentActivity().startActivity(intent);
        }
    }

    // target: "targetRows,distanceColumn; sourceRows,gpsColumn; currentGps,radius"
    public void getGeofencedRows(Action2 act, View host) {
        try {
            // A target with fewer than three ";" parts, or a part without a comma, throws here and
            // is caught below.
            ArrayList<String> params = new ArrayList<String>(Arrays.asList(act.getTarget().split(";")));
            String[] targetParams = params.get(0).split(",");
            String[] sourceParams = params.get(1).split(",");
            String[] currentGPSParams = params.get(2).split(",");

            String targetVarId = targetParams[0];
            String targetDistanceVarId = targetParams[1];
            String sourceVarId = sourceParams[0];
            String sourceGPSVarId = sourceParams[1];
            String currentGPSVarId = currentGPSParams[0];
            String maxDistanceVarId = currentGPSParams[1];

            // 1) Target Rows
            GnWidgetDataChanges targetRowsWigetDataChanges = WidgetActions.findWidget(act, host, targetVarId);
            // Each failed type check returns before the target is written, so the target keeps its
            // previous rows.
            if (targetRowsWigetDataChanges.getDataType() != DataType.ROWS) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: target must be ROWS datatype!");
                return;
            }

            // 2) Target Rows column name where to write the results
            GnWidgetDataChanges targetDistanceColumnWigetDataChanges = WidgetActions.findWidget(act, host, targetDistanceVarId);
            if (targetDistanceColumnWigetDataChanges.getDataType() != DataType.TEXT) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: targetDistanceColumn must be TEXT datatype!");
                return;
            }
            String targetDistanceColumnName = targetDistanceColumnWigetDataChanges.getData().getValue(DtText.class).getText();

            // 3) Source Rows
            GnWidgetDataChanges sourceRowsWigetDataChanges = WidgetActions.findWidget(act, host, sourceVarId);
            if (sourceRowsWigetDataChanges.getDataType() != DataType.ROWS) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: source must be ROWS datatype!");
                return;
            }

            // 4) Source Rows column name that holds the GPS
            GnWidgetDataChanges sourceGPSColumnWigetDataChanges = WidgetActions.findWidget(act, host, sourceGPSVarId);
            if (sourceGPSColumnWigetDataChanges.getDataType() != DataType.TEXT) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: sourceGPSColumn must be TEXT datatype!");
                return;
            }
            String sourceGPSColumnName = sourceGPSColumnWigetDataChanges.getData().getValue(DtText.class).getText();

            // 5) Current GPS
            GnWidgetDataChanges currentGPSWigetDataChanges = WidgetActions.findWidget(act, host, currentGPSVarId);
            if (currentGPSWigetDataChanges.getDataType() != DataType.GPS) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: currentGPS must be GPS datatype!");
                return;
            }

            // create current GPS object
            Location currentGPSObject = new Location("currentGPSObject");
            currentGPSObject.setLatitude(currentGPSWigetDataChanges.getData().getValue(DtGps.class).getLatitude());
            currentGPSObject.setLongitude(currentGPSWigetDataChanges.getData().getValue(DtGps.class).getLongitude());

            // 6) maxDistance
            GnWidgetDataChanges maxDistanceWigetDataChanges = WidgetActions.findWidget(act, host, maxDistanceVarId);
            if (maxDistanceWigetDataChanges.getDataType() != DataType.NUMBER) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, logTag, "getGeofencedRows: radius must be NUMBER datatype!");
                return;
            }
            double maxDistance = maxDistanceWigetDataChanges.getData().getValue(DtNumber.class).getNumber().doubleValue();

            DtRows result = new DtRows();
            if (sourceRowsWigetDataChanges.getData() != null) {
                if (sourceRowsWigetDataChanges.getData().getValue(DtRows.class) != null) {
                    DtRows sourceRows = sourceRowsWigetDataChanges.getData().getValue(DtRows.class);
                    if (sourceRows != null) {
                        // loop through the source rows and calculate distance
                        for (DtRow sourceRow : sourceRows.getRows()) {
                            // get the location of the current row of the source rows
                            if ((GnValue) sourceRow.get(sourceGPSColumnName) != null) {
                                DtGps sourceGpsLocation = ((GnValue) sourceRow.get(sourceGPSColumnName)).getValue(DtGps.class);
                                if (sourceGpsLocation != null) {
                                    // A latitude or longitude of exactly 0 is treated as unset and
                                    // the row is skipped, including real points on the equator or
                                    // prime meridian.
                                    if (sourceGpsLocation.getLatitude() != 0 && sourceGpsLocation.getLongitude() != 0) {
                                        Location sourceGPSObject = new Location("rowGPS");
                                        sourceGPSObject.setLatitude(sourceGpsLocation.getLatitude());
                                        sourceGPSObject.setLongitude(sourceGpsLocation.getLongitude());

                                        // calculate the distance between the current rows location and our current location
                                        float distance = sourceGPSObject.distanceTo(currentGPSObject);
                                        if (distance <= maxDistance) {
                                            // write the distance into the row and add the row to the result
                                            sourceRow.put(targetDistanceColumnName, new DtNumber(distance));
                                            result.addRow(sourceRow);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The target is replaced even when no row is in range, leaving it with an empty row
            // set.
            targetRowsWigetDataChanges.setData(result);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // target: "dateTimeWidget,format"
    public void setDateTimeFormat2(Action2 act, View host) {
        String target = act.getTarget().split(",")[0];
        String formatSource = act.getTarget().split(",")[1];
        GnWidgetDataChanges dataField = WidgetActions.findWidget(act, host, target);
        // The format source is resolved and used through its string form.
        String format = WidgetActions.resolveObrolioValue(act, host, formatSource).toString();
        if (dataField instanceof GnWidgetDateTimeFormat) {
            ((GnWidgetDateTimeFormat) dataField).setDateTimeFormat(format);
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.Severity.WARNING, null, "setDateTimeFormat: Invalid target!");
        }
    }

    public void callWidgetEvent(Action2 act, View host) {
        String target = act.getTarget().split(",")[0];
        String event = act.getTarget().split(",")[1];
        if(target != null && event != null) {
            GnWidgetDataChanges widget = WidgetActions.findWidget(act, host, target);
            if(!(widget instanceof GnCaptureSignatureEmbedded)) {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "CallWidgetEvent: Target must be GnCaptureSignatureEmbedded.");
            } else {
                // The event name must match one of the widget's internal events exactly. Otherwise
                // getEnumByValue yields null and the call is only logged.
                GnCaptureSignatureEmbedded.GnCaptureSignatureEmbeddedInternalEvents eventEnum = GnCaptureSignatureEmbedded.GnCaptureSignatureEmbeddedInternalEvents.getEnumByValue(event);
                if(eventEnum == null) {
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "CallWidgetEvent: Event is incorrect see documentation of valid internal events for GnCaptureSignatureEmbedded.");
                } else {
                    ((GnCaptureSignatureEmbedded) widget).executeInternalEvent(eventEnum);
                }
            }
        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "CallWidgetEvent: target and event must be present.");
        }
    }

    // focuses the widget, or its inner edit field when the widget itself is not focusable
    public void setFocus(Action2 act, View host) {
        View w;
        w = (View) WidgetActions.findWidget(act, host, act.getTarget());
        // The widget itself is tried first. Its inner field is used only when the wrapper is not
        // focusable.
        if (w.isFocusable()) {
            w.requestFocus();
        } else if (w instanceof GnEditText) {
            EditText ed = ((GnEditText) w).getEditText();
            if (ed.isFocusable()) {
                ed.requestFocus();
                // The cursor is made visible explicitly so the focused inner field shows where
                // input goes.
                ed.setCursorVisible(true);
            }
        } else if (w instanceof GnAutoCompleteTextView) {
            AutoCompleteTextView ac = ((GnAutoCompleteTextView) w).getAutoCompleteTextView();
            if (ac.isFocusable()) {
                ac.requestFocus();
                ac.setCursorVisible(true);
            }
        }
    }

    // progress is a number literal or a value source holding a number
    public void setProgress(Action2 act, View host, String variableId) {
        String media = act.getTarget();
        int progress = 0;
        String variable = null;
        // An explicit variableId overrides the action target.
        if (variableId != null) {
            variable = variableId;
        } else {
            variable = media;
        }

        try {
            // An integer literal such as "40" is used as is. Anything else is resolved as a NUMBER
            // value and truncated to an int.
            progress = Integer.parseInt(variable);
        } catch (Exception ex) {
            GnValue v = WidgetActions.resolveObrolioValue(act, host, variable);
            progress = v.getValue(DtNumber.class).getNumber().intValue();
        }
        // This always updates the shared static progressDialog.
        DialogManager.INSTANCE.updateProgress(progressDialog, progress, 0);
    }

    // target: "target,format"
    public void setFormat2(Action2 act, View host) {
        String target = act.getTarget().split(",")[0];
        String format = act.getTarget().split(",")[1];
        if(target != null && format != null) {
            GnValue v = WidgetActions.resolveObrolioValue(act, host, target);
            GnValue formatValue = WidgetActions.resolveObrolioValue(act, host, format);
            if(v != null && formatValue != null) {
                // Only values implementing DtWithFormat can take a format. Others are logged and
                // left untouched.
                if(v instanceof DtWithFormat) {
                    ((DtWithFormat) v).setFormat(formatValue.toString());
                    // The target id serves both as the value source and as the widget, so the
                    // formatted value is written back to where it came from.
                    GnWidgetDataChanges widget = WidgetActions.findWidget(act, host, target);
                    widget.setData(v);
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Format to target " + target + ", set. Format:" + formatValue.toString());
                } else {
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Format not set. Target is not compatible:" + v.toString());
                }
            } else {
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Value in target or format can not be null.");
            }
        } else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Target or format must be entered.");
        }
    }

    // target: "widget,value"
    public void setText2(Action2 act, View host) {
        String[] params = act.getTarget().split(",");
        String targetId = params[0];
        String valueId = params[1];

        GnWidgetDataChanges target = WidgetActions.findWidget(act, host, targetId);
        GnValue sourceVal = WidgetActions.resolveObrolioValue(act, host, valueId);
        String value = "";
        // A source that does not resolve sets the empty string rather than leaving the old text.
        if(sourceVal != null) {
            value = sourceVal.toString();
        }
        // Order matters: Button and EditText are TextView subclasses on Android, so the plain
        // TextView case must come last.
        if (target instanceof Button || target instanceof GnButton) {
            ((Button) target).setText(value);
        } else if (target instanceof EditText) {
            ((EditText) target).setText(value);
        } else if (target instanceof GnEditText) {
            ((GnEditText) target).sets_Text(SpannableStringBuilder.valueOf(value));
        } else if (target instanceof TextView) {
            ((TextView)target).setText(value);
        }
    }

    private int state = Defaults.NONE;

    public void setStatus(int status) {
        state = status;
    }

    private static long lastTime = 0;

    w9.b_2 callbackHandler;

    // a second call within 2 seconds confirms the exit; the first one schedules the alert message
    public boolean confirmExit(Action2 act, View host) {
        String alertMessageId = act.getTarget();

        String message = ResourceManager.getInstance().getStringForApp(alertMessageId);
        // lastTime is static, so the two-second window is shared by every instance. With a first
        // press at 10,000 ms, a press at 11,500 confirms (9,500 is not greater than 10,000), while
        // a press at 12,500 counts as a new first press (10,500 > 10,000).
        if (System.currentTimeMillis() - 2000L > lastTime) {
            // An empty resource string schedules nothing, but the press is still recorded below.
            if (!message.equals("")) {
                callbackHandler =t9.b_2
                        .j(2000L, TimeUnit.MILLISECONDS)
                        .e(v9.a_2.a())
                        .g(new y9.c_2() {
                            @Override
                            public void accept(Object tick) {
                                try {
                                    ToastManager.show(LayoutActivity.currentInstance, "", message, 1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
            }

            // The first press only records its time and returns false. It is the second press
            // within the window that returns true.
            lastTime = System.currentTimeMillis();
            return false;
        } else {
            if(callbackHandler != null) {
                callbackHandler.dispose();
            }

            // Resetting to 0 makes the next press start a fresh two-second window instead of
            // confirming again.
            lastTime = 0;
            ActionRunner.getInstance().blockBack = false;
            return true;
        }
    }

    boolean enabled = true;
    public void setEnabled(String enabled) {
        // Boolean.parseBoolean yields true only for "true" in any letter case. Null or any other
        // text disables.
        this.enabled = Boolean.parseBoolean(enabled);
    }

    enum AccountSettingKey {
        DATEFORMAT("dateFormat"),
        TIMEFORMAT("timeFormat"),
        DATETIMEFORMAT("dateTimeFormat"),
        USERNAME("userName"),
        IS24HOURSTIME("is24HoursTime"),
        IS24HOURSDATETIME("is24HoursDateTime"),
        FIRSTDAYOFWEEK("firstDayOfWeek");

        private final String key;

        AccountSettingKey(String ddl) {
            this.key = ddl;
        }

        public String getKey() {
            return key;
        }

        /**
         * Lookups compare keys exactly and case-sensitively, and return null when nothing matches.
         */
        public static AccountSettingKey findByValue(String key) {
            for (AccountSettingKey set : AccountSettingKey.values()) {
                if (set.getKey().equals(key)) return set;
            }
            return null;
        }    }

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

        private final String value;

        DateKeyword(String ddl) {
            this.value = ddl;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns null for an unknown keyword, so callers must handle a missing match.
         */
        public static DateKeyword findByValue(String value) {
            for (DateKeyword set : DateKeyword.values()) {
                if (set.getValue().equals(value)) return set;
            }
            return null;
        }
    }

    public static enum ValidatorType {

        TEXT("TextValidator"),
        REQUIRED("RequiredValidator"),
        COMPARATOR("ComparatorValidator"),
        NUMBER("NumberValidator");

        private final String label;

        ValidatorType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Labels must match exactly. An unknown validator name gives null.
         */
        public static ValidatorType findByValue(String label) {
            for (ValidatorType status : ValidatorType.values()) {
                if (status.getLabel().equals(label)) return status;
            }
            return null;
        }
    }

    public static enum ServiceType {
        /**
         * NFC, GPS and QR reuse the GnEditText keys, so findByValue matches whatever those
         * constants hold. Only TIMER has its own literal key.
         */
        NFC (GnEditText.NFC),
        GPS (GnEditText.GPS),
        QR (GnEditText.QR),
        TIMER ("timer");

        private final String key;

        ServiceType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static ServiceType findByValue(String key) {
            for (ServiceType type : ServiceType.values()) {
                if (type.getKey().equals(key)) return type;
            }
            return null;
        }
    }

    /**
     * This is a non-static inner class, so it can only be created through an enclosing
     * WidgetActions instance.
     */
    public class GpsEntry {
        private DtGps gps;

        public DtGps getGps() {
            return gps;
        }

        public void setGps(DtGps gps) {
            this.gps = gps;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        private String label;
    }

    enum LogicOperator {
        AND ("AND"),
        OR ("OR");

        private final String label;

        LogicOperator(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        public static LogicOperator findByValue(String label) {
            for (LogicOperator status : LogicOperator.values()) {
                if (status.getLabel().equals(label)) return status;
            }
            return null;
        }
    }

}
