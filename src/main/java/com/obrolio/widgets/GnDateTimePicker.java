/*
 * Combines a platform DatePicker and a custom TimePicker, inflated into this LinearLayout, into
 * one widget. The widget holds a single date-time value as epoch millis in the device's local
 * zone. getValue and setValue join and split that value across the two pickers, and getData and
 * setData expose it as DATETIME, with setData also accepting NUMBER. Tag methods control seconds
 * visibility, minute step, colors, date visibility, date enabling and 24-hour mode. When the tag
 * names a gn:act_setOnDateTime action, changes in either picker restart a shared 100 ms timer, and
 * its message sends that action to the ActionRunner given through setGlobalEventHandlerReference.
 */
package com.obrolio.widgets;

import validators.ValidatorHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import app.actions.WidgetActions;
import app.actions.ActionRunner;
import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.TimePicker;
import com.obrolio.widgets.internal.ViewUtils;

import app.log.AppLogger;

import app.actionmodel.Action2;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.util2.StringHelper;

import app.validation2.ValidationManager;

public class GnDateTimePicker extends LinearLayout implements
        GnWidgetLifeCycle,
        GnWidgetDataChanges,
        GnWidgetUIChanges,
        GnWidgetValidation {
    private static String TAG = GnDateTimePicker.class.getCanonicalName();
    ActionRunner globalEvent;
    /**
     * False while setupWidget moves the pickers to now, so those changes queue no action.
     */
    boolean isSetupWidgetDone = false;
    private  String onDateTimeChangedAction = null;
    /**
     * Created with the widget, so this Handler binds to the Looper of the thread that constructs
     * the widget, and the debounced action runs on that thread.
     */
    DateTimeChangedActionExecution dateTimeChangedActionExecution =  new DateTimeChangedActionExecution();
    Context context;

    public GnDateTimePicker(Context context) {
        super(context);
        this.context = context;
        // Inflation fills dpDate and dpTime, which nearly every other method uses, so it must run
        // before anything touches them.
        setContentView(R.layout.widget_en_datetime_picker);
    }

    DatePicker dpDate;
    TimePicker dpTime;
    private void setupView() {
    }

    /**
     * Joins the picker fields in the device's default zone with millisecond set to 0. For example,
     * hour 14, minute 30 and second 5 on the shown day give that local instant with 0 ms, so
     * sub-second precision never survives a round trip.
     */
    public long getValue() {
        Calendar c = Calendar.getInstance();
        c.set(dpDate.getYear(),
                dpDate.getMonth(),
                dpDate.getDayOfMonth(),
                dpTime.getCurrentHour(),
                dpTime.getCurrentMinute(),
                dpTime.getCurrentSeconds());
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }


    /**
     * Splits the millis in the local zone, the same zone getValue uses. setValue followed by
     * getValue therefore returns the input truncated to the second.
     */
    public void setValue(long value) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(value);

        dpDate.updateDate(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dpTime.setCurrentHour(0);

        dpTime.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        dpTime.setCurrentMinute(cal.get(Calendar.MINUTE));
        dpTime.setCurrentSecond(cal.get(Calendar.SECOND));
    }

    public void setContentView(int layoutResId) {
        // Inflated with a null root and added with MATCH_PARENT params, so these params, not the
        // XML root's, size the content. findViewById then locates the two pickers among the new
        // descendants.
        View v = LayoutInflater.from(context).inflate(layoutResId, null);
        addView(v,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        this.dpDate = findViewById(R.id.dpDate);
        this.dpTime = findViewById(R.id.dpTime);
        // 24-hour mode starts from the system setting; gn:is24HourFormat or setIs24HourView can
        // override it.
        dpTime.setIs24HourView(DateFormat.is24HourFormat(context));
        // Recolors both pickers' inner views black through GnDatePicker's tree walk.
        GnDatePicker.changeTextColor(this,"#000000");
    }

    public void setIs24HourView(boolean is24HourView) {
        dpTime.setIs24HourView(is24HourView);
    }

    @Override
    public void disableValidators(List validatorList) {
        ValidatorHelper.disableValidators(this,validatorList);
    }

    @Override
    public void disableValidatorsById(List validatorIdList) {
        ValidatorHelper.disableValidatorsById(this,validatorIdList);
    }

    @Override
    public void disableWidget() {
        // Disables the two pickers rather than this layout itself; enableWidget mirrors this.
        ViewUtils.Companion companion = ViewUtils.Companion;
        companion.disableWidget(dpDate);
        companion.disableWidget(dpTime);
    }

    @Override
    public void enableValidators(List validatorList) {
        ValidatorHelper.enableValidators(this,validatorList);
    }

    @Override
    public void enableValidatorsById(List validatorIdList) {
        ValidatorHelper.enableValidatorsById(this,validatorIdList);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion companion = ViewUtils.Companion;
        companion.enableWidget(dpDate);
        companion.enableWidget(dpTime);
    }

    @Override
    public GnValue getData() {
        // Always DATETIME, whatever the tag says, built from the local-zone fields through
        // getValue.
        GnValue val = new DtDateTime(getValue());
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() " +
                "(id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag())
                + ", type: " + val.getDataType() + "): " + val);
        return val;
    }

    @Override
    public DataType getDataType() {
        return DataType.DATETIME;
    }

    @Override
    public boolean invokeObrolioMethod(String gMethod, View gWidget, String obrolioId, String gArg, XmlLayoutInflater xmlLayoutInflater) {
        boolean result = false;
        // Every argument except textColor's is first resolved through
        // WidgetActions.resolveObrolioValue; textColor uses gArg as given. Boolean.parseBoolean is
        // true only for "true" in any letter case, so any other resolved text hides seconds, hides
        // the date or enables the date. Unhandled ids return false.
        switch (obrolioId) {
            case "gn:showSeconds":
                Object showSeconds = WidgetActions.resolveObrolioValue(null, gWidget, gArg);
                if (Boolean.parseBoolean(showSeconds.toString()))
                    dpTime.setSecondPickerVisibility(View.VISIBLE);
                else
                    dpTime.setSecondPickerVisibility(View.GONE);
                result = true;
                break;

            case "gn:minuteStepSize":
                // Integer.parseInt throws NumberFormatException for a non-integer value, and
                // nothing here catches it.
                int minuteStepSize =  Integer.parseInt(WidgetActions.resolveObrolioValue(null, gWidget, gArg).toString());
                dpTime.setStepSize(minuteStepSize);
                result = true;
                break;

            case "gn:textColor":
                GnDatePicker.changeTextColor(this,gArg);
                result = true;
                break;

            case "gn:showDate":
                if(!Boolean.parseBoolean(WidgetActions.resolveObrolioValue(null,gWidget,gArg).toString()))
                    dpDate.setVisibility(View.GONE);
                else
                    dpDate.setVisibility(View.VISIBLE);
                result = true;
                break;

            case "gn:disableDate":
                if(Boolean.parseBoolean(WidgetActions.resolveObrolioValue(null,gWidget,gArg).toString()))
                {
                    dpDate.setEnabled(false);
                }
                else
                {
                    dpDate.setEnabled(true);
                }

                result = true;
                break;

            case "gn:is24HourFormat":
                Object is24HourFormat = WidgetActions.resolveObrolioValue(null, gWidget, gArg);
                dpTime.setIs24HourView(Boolean.parseBoolean(is24HourFormat.toString()));
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void listAllValidators() {
        ValidatorHelper.listAllValidators(this);
    }

    @Override
    public void listDisabledValidators() {
        ValidatorHelper.listDisabledValidators(this);
    }

    @Override
    public void listEnabledValidators() {
        ValidatorHelper.listEnabledValidators(this);
    }

    @Override
    @SuppressLint("NewApi")
    public void onSetTagComplete(Object tag) {
        // The action is read from the tag here. Without it, no listeners are attached and changes
        // never queue an action.
        this.onDateTimeChangedAction = StringHelper.getMapValueTrimmed(
                "gn:act_setOnDateTime",
                this.getTag()
        );
        if (this.onDateTimeChangedAction != null) {
            // The date and time listeners share one Handler, so a date change and a time change
            // within 100 ms of each other produce a single action.
            dpDate.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (isSetupWidgetDone) {
                        dateTimeChangedActionExecution.sleep(100);
                    }
                }
            });

            dpTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int second) {
                    if (isSetupWidgetDone) {
                        dateTimeChangedActionExecution.sleep(100);
                    }
                }
            });
        }
    }

    @Override
    public boolean setData(GnValue obrolioObject) {
        if (obrolioObject == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() " +
                    "(id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + "NULL" + "): " + "NULL");
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() " +
                    "(id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag())
                    + ", type: " + obrolioObject.getDataType() + "): " + obrolioObject.toString());
        }
        try {
            if (obrolioObject == null)
                return false;

            // Only DATETIME and NUMBER are accepted, both as epoch millis; other types return
            // false with the pickers unchanged. Any exception while reading or applying the value
            // is printed and makes the method return false.
            switch (obrolioObject.getDataType()) {
                case DATETIME:
                    setValue(obrolioObject.getValue(DtDateTime.class).getDateTime());
                    break;
                case NUMBER:
                    long timeMillis = obrolioObject.getValue(DtNumber.class).getNumber().longValue();
                    setValue(timeMillis);
                    break;
                default:
                    return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner g) {
        this.globalEvent = g;
    }


    /**
     * Re-applies the shown hour by writing 0 and then the saved hour, the same two-step hour write
     * that setValue uses.
     */
    @Override
    public void backLoad() {
        int hour = dpTime.getCurrentHour();

        dpTime.setCurrentHour(0);

        dpTime.setCurrentHour(hour);
    }

    @Override
    public View getValidatedView() {
        return this;
    }



    /**
     * Each message builds a gn:act_setOnDateTime action from the stored value and resolves it with
     * this widget as source, so globalEvent must already be set.
     */
    class DateTimeChangedActionExecution extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "DateTimeChangedActionExecution: gn:act_setOnDateTime executed!");
            Action2 action = new Action2();
            action.setName("gn:act_setOnDateTime");
            action.setValue(onDateTimeChangedAction);
            globalEvent.resolveAction(action, GnDateTimePicker.this);
        }

        /**
         * Does not block: it drops any pending message 0 and queues a fresh one, so only the last
         * change in a 100 ms burst fires.
         */
        public void sleep(long delayMillis)
        {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);

        }
    }
    List<ValidationDefinition> validationDefinitions = null;

    @Override
    public void setupWidget() {


        // The tag's string form feeds the validation parser, so a tag must be set first. Moving
        // the pickers to the current time while the flag is false keeps that change from queueing
        // the action.
        setValidationDefinitions((ArrayList) ValidationManager.parseDefinitions(this.getTag().toString()));
        isSetupWidgetDone = false;
        this.setValue(System.currentTimeMillis());
        isSetupWidgetDone = true;
    }

    @Override
    public boolean addData(GnValue value) {
        // Adding values is not supported; this always returns false.
        return false;
    }


    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> definitions) {
        this.validationDefinitions = definitions;
    }

    @Override
    public Map storageConfiguration() {
        // No storage or layout configuration is supplied; both methods return null.
        return null;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void onAllMethodsInvoked(View xmlTag) {
    }
}
