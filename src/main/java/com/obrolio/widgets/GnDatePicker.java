/*
 * Wraps the platform DatePicker as a tag-configured widget that reads and writes date values as
 * GnValue objects. The constructors recolor the picker's inner views. onSetTagComplete attaches
 * the change listener. setupWidget reads validation rules and the change action from the tag, then
 * applies min/max bounds from the strings stored by sets_minDate and sets_maxDate. After setup,
 * each date change restarts a 100 ms timer on a main-thread Handler, whose message sends the
 * configured action to the ActionRunner given through setGlobalEventHandlerReference.
 */
package com.obrolio.widgets;

import validators.ValidatorHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.actions.ActionRunner;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import app.log.AppLogger;

import app.actionmodel.Action2;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.util2.StringHelper;

import app.validation2.ValidationManager;

/**
 * DatePicker replacement ::: Date values only
 */
public class GnDatePicker extends DatePicker implements
        GnWidgetLifeCycle,
        GnWidgetDataChanges,
        GnWidgetUIChanges,
        GnWidgetValidation {

    /**
     * Date-only picker driven by the obrolio tag map. Min/max bounds come from strings like
     * "current", "minusN" and "plusN", and a configured change action is debounced.
     */
    private static String TAG = GnDatePicker.class.getCanonicalName();
    ActionRunner globalEvent;
    public static final String DATE_CURRENT = "current";
    public static final String DATE_MINUS_CUR = "minus";
    public static final String DATE_PLUS_CUR = "plus";
    /**
     * Gates the change listener: it is false while setupWidget applies the bounds, so any date
     * change fired during that step queues no action.
     */
    boolean isSetupWidgetDone = false;
    /**
     * Action value read from the gn:act_setOnDate tag entry in setupWidget; while it is null, date
     * changes queue nothing.
     */
    private  String onDateChangedAction = null;
    DateChangedActionExecution dateChangedActionExecution =  new DateChangedActionExecution();
    /**
     * Parsed from the tag string in setupWidget; null until then.
     */
    List<ValidationDefinition> validationDefinitions = null;
    private Context context;

    public GnDatePicker(Context context) {
        super(context);
        this.context = context;
        // Both constructors apply a fixed grey to every TextView and NumberPicker wheel and
        // divider in the picker's view tree; gn:textColor can replace it later.
        changeTextColor(this,"#9f9f9f");
    }

    public GnDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        changeTextColor(this,"#9f9f9f");
    }

    /**
     * Walks the view tree depth-first. NumberPicker must be tested before ViewGroup because a
     * NumberPicker is itself a ViewGroup and would otherwise be recursed into instead of getting
     * wheel and divider colors. Color.parseColor throws IllegalArgumentException for a string it
     * cannot parse, and callers pass tag arguments straight through.
     */
    public static void changeTextColor(ViewGroup vg , String textColor)
    {
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View v = vg.getChildAt(i);
            if (v instanceof NumberPicker)
            {
                NumberPicker picker = ((NumberPicker) v);
                setNumberPickerTextColor(picker,Color.parseColor(textColor));
                setNumberPickerDividerColor(picker,Color.parseColor(textColor));
            }
            else if (v instanceof TextView)
                ((TextView)v).setTextColor(Color.parseColor(textColor));
            else if (v instanceof  ViewGroup)
                changeTextColor((ViewGroup)v,textColor);
        }
    }

    /**
     * Turns a bound string into epoch millis at local midnight today, shifted by whole days:
     * "current" gives today, "minus7" subtracts 7 × 86,400,000 = 604,800,000 ms, "plus3" adds
     * 259,200,000 ms. The minus and plus checks use contains, and replace strips every occurrence
     * before parsing. The remainder must parse as a long or Long.valueOf throws
     * NumberFormatException. A string matching none of the forms returns -1.
     */
    public static long createDate(String dateFormat) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date date = c.getTime();
        // Exact match only: "current5" contains neither minus nor plus, so it falls through and
        // returns -1.
        if(dateFormat.equals(DATE_CURRENT))
            return date.getTime();
        else if (dateFormat.contains(DATE_MINUS_CUR)) {
            String numberOfDays = dateFormat.replace(DATE_MINUS_CUR,"");
            long result = date.getTime() - Long.valueOf(numberOfDays) * 24 * 60 * 60 * 1000;
            Date minDate = new Date(result);
            return minDate.getTime();
        } else if (dateFormat.contains(DATE_PLUS_CUR)) {
            String numberOfDays = dateFormat.replace(DATE_PLUS_CUR,"");
            long result = date.getTime() + Long.valueOf(numberOfDays) * 24 * 60 * 60 * 1000;
            Date maxDate = new Date(result);
            return maxDate.getTime();
        } else {
            return  -1;
        }
    }

    @SuppressLint("NewApi")
    private void setMinMaxDate() {
        try {
            // Both bounds are first reset to a fixed wide range, so a bound from an earlier call
            // does not survive when its string is now null. A bad suffix makes createDate throw;
            // the catch below prints it and keeps whatever bounds were already set before the
            // throw.
            this.setMaxDate(Long.MAX_VALUE);
            this.setMinDate(-2208902400000L);

            if (minDate != null) {
                this.setMinDate(createDate(minDate));
            }
            if (maxDate != null) {
                this.setMaxDate(createDate(maxDate));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android Q the divider drawable is replaced through the private mSelectionDivider field
     * by reflection; on Q and later nothing happens. Reflection failures are printed and ignored.
     */
    private static void setNumberPickerDividerColor(NumberPicker picker, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            for (
                    int i = 0,
                    count = picker.getChildCount();
                    i < count;
                    i++) {
                try {
                    Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                    dividerField.setAccessible(true);
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    dividerField.set(picker, colorDrawable);
                    picker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * On Q and later the public NumberPicker.setTextColor is used. Earlier versions have no such
     * call, so the wheel's paint is reached through the private mSelectorWheelPaint field. The
     * EditText child showing the selected value is colored directly. Reflection errors are
     * printed, and the EditText step still runs.
     */
    public static void setNumberPickerTextColor(NumberPicker numberPicker, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setTextColor(color);
        } else {

            try {
                Field f_wheel_paint = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                f_wheel_paint.setAccessible(true);
                ((android.graphics.Paint) f_wheel_paint.get(numberPicker)).setColor(color);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


            final int count = numberPicker.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = numberPicker.getChildAt(i);
                if (child instanceof EditText)
                    ((EditText) child).setTextColor(color);
            }
            // Redraws the wheel so the changed paint shows.
            numberPicker.invalidate();
        }
    }




    /**
     * This and the other validator methods here delegate to ValidatorHelper with this widget as
     * the target.
     */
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
        ViewUtils.Companion.disableWidget(this);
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
        ViewUtils.Companion.enableWidget(this);
    }

    // get Data from Date Picker
    @Override
    public GnValue getData() {
        GnValue resultValue;
        // The type comes from the tag, with DATE passed as the default; any type other than DATE
        // or DATETIME logs NULL and returns null.
        switch (getDataType()) {
            case DATE:
                // DATE is built at midnight GMT of the picked day, the same zone setData uses to
                // read DATE back, so a write and read keep the same day whatever the device zone.
                GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                gc.set(getYear(), getMonth(), getDayOfMonth());
                gc.set(Calendar.HOUR_OF_DAY, 0);
                gc.set(Calendar.MINUTE, 0);
                gc.set(Calendar.SECOND, 0);
                gc.set(Calendar.MILLISECOND, 0);
                resultValue = new DtDate(gc.getTimeInMillis());
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG,
                        "getData() " + "(id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) +
                        ", type: " + resultValue.getDataType() + "): " + resultValue);
                return resultValue;
            case DATETIME:
                // Only the date fields are set, so hour, minute, second and millisecond keep the
                // current GMT time of day captured when the calendar was created.
                GregorianCalendar gc1 = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                gc1.set(getYear(), getMonth(), getDayOfMonth());
                resultValue = new DtDateTime(gc1.getTimeInMillis());
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG,
                        "getData() " + "(id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) +
                        ", type: " + resultValue.getDataType() + "): " + resultValue);
                return resultValue;
        }
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG,
                "getData() " + "(id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) +
                ", type: " + "NULL" + "): " + "NULL");
        return null;
    }

    @Override
    public DataType getDataType() {
        return StringHelper.getDataType(this, DataType.DATE);
    }

    // get Data from Date Picker ends


    @Override
    public boolean invokeObrolioMethod(String gMethod, View gWidget, String obrolioId, String gArg, XmlLayoutInflater xmlLayoutInflater) {
        boolean result = false;
        // Returns true only for the three handled ids. The min/max strings are only stored here;
        // they reach the picker the next time setupWidget runs setMinMaxDate.
        switch (obrolioId) {
            case "gn:textColor":
                changeTextColor(this,gArg);
                result = true;
                break;
            case "gn:s_minDate":
                sets_minDate(new SpannableStringBuilder(gArg));
                result = true;
                break;
            case "gn:s_maxDate":
                sets_maxDate(new SpannableStringBuilder(gArg));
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

    @SuppressLint("NewApi")
    DatePicker.OnDateChangedListener dateChangeListener = new OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker view, int year, int month,
                                  int day) {
            if (onDateChangedAction != null && isSetupWidgetDone) {
                dateChangedActionExecution.sleep(100);
            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onSetTagComplete(Object tag) {
        // setOnDateChangedListener exists on DatePicker only from API 26 (O). Older versions
        // register the listener through init, passing the current year, month and day so the shown
        // date stays put.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setOnDateChangedListener(dateChangeListener);
        }else  {
            init(getYear(), getMonth(), getDayOfMonth(), dateChangeListener);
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
        // DATE is read in GMT, as getData writes it; other types use the device's local zone. A type not listed
        // below leaves the calendar at now, so the picker moves to today.
        Calendar calendar = Calendar.getInstance();
        if (obrolioObject == null)
            return false;

        switch (obrolioObject.getDataType()) {
            case TEXT:
                // TEXT must hold epoch millis as digits. Other text returns false, leaving the
                // picker unchanged.
                long dateVal;
                try {
                    dateVal = Long.valueOf(obrolioObject.getValue(DtText.class).getText());
                } catch (NumberFormatException e) {
                    return false;
                }
                calendar.setTime(new Date(dateVal));
                break;
            case DATE:
                calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                Date dDate = new Date(obrolioObject.getValue(DtDate.class).getDate());
                calendar.setTime(dDate);
                break;
            case DATETIME:
                Date dateTime = new Date(obrolioObject.getValue(DtDateTime.class).getDateTime());
                calendar.setTime(dateTime);
                break;
            case NUMBER:
                // The number is taken as epoch millis; longValue drops any fractional part.
                long dateTimeLong = obrolioObject.getValue(DtNumber.class).getNumber().longValue();
                Date dateTimeNumber = new Date(dateTimeLong);
                calendar.setTime(dateTimeNumber);
                break;
        }

        // Only year, month and day reach the picker, and the time of day is discarded. Every path,
        // including a successful update, returns false.
        this.updateDate(calendar.get(Calendar.YEAR),  calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return false;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner g) {
        // Must be set before a debounced action fires, because handleMessage calls resolveAction
        // on this reference.
        this.globalEvent = g;
    }

    /**
     * Bound to the main looper, so resolveAction runs on the UI thread whichever thread posts.
     * Every post uses message code 0.
     */
    class DateChangedActionExecution extends Handler
    {
        DateChangedActionExecution()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "DateChangedActionExecution: gn:act_setOnDate executed!");
            Action2 action = new Action2();
            action.setName("gn:act_setOnDate");
            action.setValue(onDateChangedAction);
            // Passes this picker as the source widget of the action.
            globalEvent.resolveAction(action, GnDatePicker.this);
        }

        /**
         * Does not block the caller: it drops any pending message 0 and queues a new one
         * delayMillis from now, so only the last call within the window fires.
         */
        public void sleep(long delayMillis)
        {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);

        }
    }



    /**
     * Stores the raw bound string. The picker's maximum changes only when setupWidget later calls
     * setMinMaxDate; the same holds for sets_minDate.
     */
    public  void sets_maxDate(SpannableStringBuilder s_maxDate) {
        this.maxDate = s_maxDate.toString();
    }

    public  void sets_minDate(SpannableStringBuilder s_minDate) {
        this.minDate = s_minDate.toString();
    }


    private String maxDate;
    private String minDate;

    @Override
    public void setupWidget() {
        // The tag's string form feeds the validation parser, so a tag must be set before this
        // runs. The flag is cleared around setMinMaxDate so any date change fired while bounds are
        // applied queues no action.
        setValidationDefinitions((ArrayList) ValidationManager.parseDefinitions(this.getTag().toString()));
        onDateChangedAction = StringHelper.getMapValueTrimmed(
                "gn:act_setOnDate",
                this.getTag()
        );
        isSetupWidgetDone = false;
        setMinMaxDate();
        isSetupWidgetDone = true;
    }

    // add Data to Date Picker
    @Override
    public boolean addData(GnValue value) {
        // Adding values is not supported; this always returns false.
        return false;
    }

    // Back Load Data to Date Picker
    @Override
    public void backLoad() {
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
    public void setValidationDefinitions(ArrayList<ValidationDefinition> definitions) {
        this.validationDefinitions = definitions;
    }

    // Storage data to Date Picker
    @Override
    public Map storageConfiguration() {
        // No storage or layout configuration is supplied; both methods return null.
        return null;
    }

    // Layout configuration to Date Picker
    @Override
    public Map layoutConfiguration() {
        return null;
    }

    // RemoveWidget Date Picker
    @Override
    public void removeWidget() {
    }

    // oNAllMethodsInvoked Date Picker
    @Override
    public void onAllMethodsInvoked(View xmlTag) {
    }
}
