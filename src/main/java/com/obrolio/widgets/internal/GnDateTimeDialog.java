/*
 * Shows a date picker and a time picker and writes the chosen moment, as epoch milliseconds, into
 * a target text widget. Each constructor loads the layout through the overridden setContentView,
 * which binds both pickers, sets 12/24-hour display from the device setting and wires the buttons.
 * setCallbackWidgetId must then be called: it finds the target from the caller view and pre-fills
 * the pickers from the number already in it. Set writes getValue into the target, runs an optional
 * callback action named in the caller's tag, and dismisses.
 */
package com.obrolio.widgets.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import app.actions.ActionRunner;
import app.actionmodel.Action2;
import app.resources.cache.ResourceManager;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.widgets.GnEditText;

import java.util.Calendar;

/**
 * Dialog for choosing a date and time with a date picker and a time picker.
 */

public class GnDateTimeDialog extends Dialog {

    /**
     * Each constructor casts the Context to LayoutActivity, so any other Context type throws
     * ClassCastException; it is also what the 24-hour check reads.
     */
    LayoutActivity context;

    DatePicker dpDate;
    TimePicker dpTime;
    String callbackWidgetId;
    private View callerView;
    private View targetWidget;
    private ActionRunner glEvHandler;

    /**
     * Setup descriptions and events of buttons.
     */
    private void defineButtons()
    {
        // Called only from setContentView, after the layout is set, so both buttons can be found
        // here.
        Button btnSet = (Button) findViewById(R.id.btnSet);
        btnSet.setText(ResourceManager.getInstance().getStringForApp("@string/$dialogSet"));
        btnSet.setOnClickListener(view -> {
            // The value goes only into a TextView or GnEditText; any other target gets nothing,
            // but the callback below still runs.
            if (targetWidget instanceof TextView) {
                ((TextView)targetWidget).setText(""+getValue());
            } else if (targetWidget instanceof GnEditText) {
                ((GnEditText) targetWidget).getEditText().setText("" + getValue());
            }

            if (callerView != null) {

                // The caller's tag is a key/value map; when it has no
                // gn:act_showDateTimeDialogCallback entry the result is null and no action runs.
                String tagAction = StringHelper.getMapValueTrimmed("gn:act_showDateTimeDialogCallback", callerView.getTag());
                if (tagAction != null) {
                    // The action runs after the target holds the new value, so it can read the
                    // chosen timestamp; callerView is passed as its source view.
                    Action2 act = new Action2("-", tagAction);
                    glEvHandler.executeActions(glEvHandler.resolve(act), callerView);
                }

            }
            // A failed dismiss is only printed, so the dialog can stay on screen.
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setText(ResourceManager.getInstance().getStringForApp("@string/$inSettingsLanguageDialogNegative"));
        // Cancel writes nothing to the target and runs no callback.
        btnCancel.setOnClickListener(view -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Return chosen date and time combined in milliseconds.
     * @return
     */
    private long getValue(){
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are 0-based like Calendar's, so they pass straight through; the
        // default time zone turns the wall-clock fields into milliseconds.
        calendar.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth(),
                dpTime.getCurrentHour(), dpTime.getCurrentMinute(), 0);

        // Seconds are set to 0 above and milliseconds here, so the result always falls on a whole
        // minute of local time.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Setup widget target
     * @param callbackWidgetId  target widget id
     * @param callerView        caller
     * @param glEvHandler       event handler of widget
     */
    public void setCallbackWidgetId(String callbackWidgetId, View callerView, ActionRunner glEvHandler) {
        this.callbackWidgetId = callbackWidgetId;
        this.callerView = callerView;
        this.glEvHandler = glEvHandler;
        this.targetWidget = ViewUtils2.findViewAny(callerView,callbackWidgetId);
        // -1 means no target was found and the pickers keep their defaults. With a target, the
        // value starts at the current time and the parsed text replaces it; empty or non-numeric
        // text leaves the current time. Text of exactly -1 also skips the pre-fill.
        long savedTimestamp = -1;
        if (targetWidget instanceof TextView) {
            savedTimestamp = System.currentTimeMillis();
            try {
                savedTimestamp = Long.parseLong(((TextView) targetWidget).getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (targetWidget instanceof GnEditText) {
            savedTimestamp = System.currentTimeMillis();
            try {
                savedTimestamp = Long.parseLong(((GnEditText) targetWidget).getEditText().getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //pre-fill date and time
        if (savedTimestamp != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(savedTimestamp);
            // Calendar.DATE is the day of the month; the null listener means no change callback is
            // attached.
            dpDate.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),null);
            dpTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            dpTime.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }

    /**
     * Every constructor calls this, so the pickers and buttons are bound before the object is
     * returned.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        dpDate = (DatePicker)findViewById(R.id.dpDate);
        dpTime = (TimePicker)findViewById(R.id.dpTime);

        // Follows the device's 12/24-hour preference for the time picker.
        boolean is24Format = DateFormat.is24HourFormat(context);
        dpTime.setIs24HourView(is24Format);

        defineButtons();
    }

    public GnDateTimeDialog(Context context) {
        super(context);
        this.context = (LayoutActivity) context;

        setContentView(R.layout.widget_en_datetime);
    }

    protected GnDateTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = (LayoutActivity) context;

        setContentView(R.layout.widget_en_datetime);
    }

    public GnDateTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = (LayoutActivity) context;

        setContentView(R.layout.widget_en_datetime);
    }

}
