/*
 * Wraps the internal TimePicker as a widget whose type is always TIME. setData and setValue turn a
 * millisecond timestamp into hour, minute and second using the default calendar and time zone.
 * getData rebuilds a timestamp on 1 January 1970 from the pickers. invokeObrolioMethod applies gn:
 * attributes for seconds, text color and 24-hour mode. setupWidget parses validation rules from
 * the tag and shows the current time, and the validator calls pass this widget to ValidatorHelper.
 */
package com.obrolio.widgets;

import validators.ValidatorHelper;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import app.actions.ActionRunner;
import app.actions.WidgetActions;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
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

import app.util2.StringHelper;

import app.validation2.ValidationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class GnTimePicker extends TimePicker implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {

    private static String TAG = GnTimePicker.class.getName();
    /**
     * Filled by setupWidget from the tag string; null until then.
     */
    List<ValidationDefinition> validationDefinitions = null;
    private Context context;

    /**
     * Starts with the system 12/24-hour setting and a fixed text color; gn:is24HourFormat and
     * gn:textColor can override both.
     */
    public GnTimePicker(Context context) {
        super(context);
        this.context = context;
        this.setIs24HourView(DateFormat.is24HourFormat(context));
        GnDatePicker.changeTextColor(this, "#9f9f9f");

    }

    public GnTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setIs24HourView(DateFormat.is24HourFormat(context));
        GnDatePicker.changeTextColor(this, "#9f9f9f");

    }

    @Override
    public void backLoad() {

    }

    @Override
    public void disableValidators(List validatorNames) {
        ValidatorHelper.disableValidators(this, validatorNames);
    }

    @Override
    public void disableValidatorsById(List ids) {
        ValidatorHelper.disableValidatorsById(this, ids);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void enableValidators(List validatorNames) {
        ValidatorHelper.enableValidators(this, validatorNames);
    }

    @Override
    public void enableValidatorsById(List ids) {
        ValidatorHelper.enableValidatorsById(this, ids);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public GnValue getData() {
        GnValue data = null;
        switch (this.getDataType()) {
            case TIME:
                // Seconds count only when the second picker is visible, so 14:30 with a hidden
                // picker yields 14:30:00.
                int selectedSec = this.getSecondPickerVisibility() == VISIBLE ? this.getCurrentSeconds() : 0;
                // GregorianCalendar uses the default time zone, so the millis for the same picked
                // time differ by zone; setData reads them back in that same zone.
                GregorianCalendar calx = new GregorianCalendar(1970, 0, 1, this.getCurrentHour(), this.getCurrentMinute(), selectedSec);
                data = new DtTime(calx.getTimeInMillis());
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + data.getDataType() + "): " + data.toString());
                return data;
            default:
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
                return null;
        }
    }

    @Override
    public DataType getDataType() {
        return DataType.TIME;
    }

    @Override
    public View getValidatedView() {
        return this;
    }

    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public boolean invokeObrolioMethod(String appName, View widget, String name, String rawValue, XmlLayoutInflater inflater) {

        switch (name) {
            case "gn:showSeconds": {
                // The value is resolved through WidgetActions first, and parseBoolean is true only
                // for "true" in any letter case. A false value does not hide a second picker that
                // is already visible.
                boolean show = Boolean.parseBoolean(WidgetActions.resolveObrolioValue(null, widget, rawValue).toString());
                if (show)
                    this.setSecondPickerVisibility(VISIBLE);

                return true;
            }
            case "gn:textColor": {
                GnDatePicker.changeTextColor(this, rawValue);
                return true;
            }
            case "gn:is24HourFormat": {
                // Resolved and parsed the same way as gn:showSeconds, replacing the system setting
                // chosen in the constructor.
                setIs24HourView(Boolean.parseBoolean(WidgetActions.resolveObrolioValue(null, widget, rawValue).toString()));
                return true;
            }
            default:
                return false;
        }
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

    /**
     * Accepts DtText holding epoch millis, DtNumber (its fraction dropped by longValue) or DtTime.
     * Other or null values return false and leave the pickers unchanged. Only the time of day is
     * kept: in a UTC+1 zone, 0 shows 01:00:00. Returns true once the pickers are set.
     */
    @Override
    public boolean setData(GnValue gnValue) {
        if (gnValue == null)
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
        else
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue.toString());
        Long value = null;
        if (gnValue instanceof DtText) {
            // Text must hold epoch milliseconds. Other text returns false, leaving the picker
            // unchanged.
            try {
                value = Long.parseLong(gnValue.getValue(DtText.class).getText());
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (gnValue instanceof DtNumber) {
            value = gnValue.getValue(DtNumber.class).getNumber().longValue();
        } else if (gnValue instanceof DtTime) {
            value = gnValue.getValue(DtTime.class).getTime();
        }

        if (value != null) {
            long realValue = value;

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(realValue));

            this.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            this.setCurrentMinute(cal.get(Calendar.MINUTE));
            this.setCurrentSecond(cal.get(Calendar.SECOND));
            return true;
        }
        return false;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionRunner) {

    }

    /**
     * Same millis-to-pickers conversion as setData, without type handling; setupWidget uses it to
     * show the current time.
     */
    public void setValue(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        this.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        this.setCurrentMinute(cal.get(Calendar.MINUTE));
        this.setCurrentSecond(cal.get(Calendar.SECOND));

    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    /**
     * Parses the tag's string form into validation rules; the cast needs parseDefinitions to
     * return an ArrayList. It then sets the pickers to now, overwriting any value set before this
     * call.
     */
    @Override
    public void setupWidget() {
        List<ValidationDefinition> defs = ValidationManager.parseDefinitions(getTag().toString());
        setValidationDefinitions((ArrayList<ValidationDefinition>) defs);
        setValue(System.currentTimeMillis());
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void onSetTagComplete(Object o) {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void removeWidget() {

    }



}
