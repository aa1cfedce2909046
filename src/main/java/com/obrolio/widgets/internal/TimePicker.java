/*
 * A time picker made of hour, minute and second NumberPickers plus an AM/PM button, keeping the
 * time internally as a 0-23 hour, a minute and a second. Picker changes are converted into that
 * internal time and reported through onTimeChanged, while the setCurrent methods push internal
 * values into the pickers through the update methods, which also notify the listener. In 12-hour
 * mode the hour picker shows 1-12 and mIsAm, shown on the button, decides which half of the day
 * that hour means. Minutes can move in steps set by setStepSize, and only hour and minute go into
 * the saved instance state.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrolio.R;
import com.google.android.material.button.MaterialButton;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimePicker extends FrameLayout {

    public interface OnTimeChangedListener {

        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    /**
     * Default listener, so the update methods, which call the listener without a null check, have
     * something to call before a real one is set.
     */
    private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener() {

        public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds) {
        }
    };

    private final NumberPicker mHourPicker;

    private final NumberPicker mMinutePicker;

    private final NumberPicker mSecondPicker;

    private final MaterialButton mAmPmButton;

    private final TextView colon2;

    private final String mAmText;

    private final String mPmText;

    /**
     * Minute increment; the minute picker holds an index, and the real minute is that index times
     * stepSize.
     */
    private int stepSize;

    private Boolean mIs24HourView;

    private OnTimeChangedListener mOnTimeChangedListener;

    /**
     * An hour of day from 0 to 23 in both display modes.
     */
    private int mCurrentHour = 0;

    private int mCurrentMinute = 0;

    private int mCurrentSeconds = 0;

    /**
     * True for hours 0-11; in 12-hour mode it decides how a picked hour maps back to 0-23.
     */
    private boolean mIsAm;

    public TimePicker(Context context) {

        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        mIs24HourView = false;
        stepSize = 1;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker_widget, this, true);

        mHourPicker = (NumberPicker)findViewById(R.id.hour);
        mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Maps the displayed hour back to 0-23 in 12-hour mode: picking 12 gives 0 in AM
                // and 12 in PM, and picking 3 in PM gives 15.
                mCurrentHour = newVal;
                if(! mIs24HourView) {
                    if(mCurrentHour == 12) {
                        mCurrentHour = 0;
                    }
                    if(! mIsAm) {
                        mCurrentHour += 12;
                    }
                }
                onTimeChanged();
            }
        });

        mMinutePicker = (NumberPicker)findViewById(R.id.minute);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {

                // With stepSize 15, picker index 2 gives minute 30.
                mCurrentMinute = newVal * stepSize;
                onTimeChanged();
            }
        });

        mSecondPicker = (NumberPicker)findViewById(R.id.seconds);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setFormatter(TWO_DIGIT_FORMATTER);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {

                mCurrentSeconds = newVal;
                onTimeChanged();
            }
        });

        colon2 = (TextView)findViewById(R.id.colon2);

        mAmPmButton = (MaterialButton)findViewById(R.id.amPm);

        // Ranges are set before the current time so the hour value falls inside the picker's
        // bounds.
        configurePickerRanges();

        // initialize to current time
        Calendar cal = Calendar.getInstance();
        // The no-op listener has to be in place first, because each setCurrent call below notifies
        // the listener.
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);
        setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(cal.get(Calendar.MINUTE));
        setCurrentSecond(cal.get(Calendar.SECOND));
        mIsAm = (mCurrentHour < 12);

        String[] strings = (new DateFormatSymbols()).getAmPmStrings();
        mAmText = strings[0];
        mPmText = strings[1];

        // updateHourDisplay ran before mAmText and mPmText were assigned and read them as null, so
        // the button text is set again now that they hold values.
        mAmPmButton.setText(mIsAm ? mAmText : mPmText);
        mAmPmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {

                requestFocus();
                // Shifting the internal hour by 12 switches halves without changing the shown
                // hour: 9 AM becomes 21, and 21 goes back to 9.
                if(mIsAm) {
                    // Currently AM switching to PM
                    if(mCurrentHour < 12) {
                        mCurrentHour += 12;
                    }
                } else {
                    // Currently PM switching to AM
                    if(mCurrentHour >= 12) {
                        mCurrentHour -= 12;
                    }
                }
                mIsAm = ! mIsAm;
                mAmPmButton.setText(mIsAm ? mAmText : mPmText);
                onTimeChanged();
            }
        });

        // Passes a disabled state from the attributes down to the child pickers and button through
        // the overridden setEnabled.
        if(! isEnabled()) {
            setEnabled(false);
        }
    }

    /**
     * Aligns the widget on the hour picker's text baseline.
     */
    @Override
    public int getBaseline() {

        return mHourPicker.getBaseline();
    }

    /**
     * Returns the 0-23 hour even when the picker shows 12-hour time.
     */
    public Integer getCurrentHour() {

        return mCurrentHour;
    }

    public Integer getCurrentMinute() {

        return mCurrentMinute;
    }

    public Integer getCurrentSeconds() {

        return mCurrentSeconds;
    }

    public int getSecondPickerVisibility() {

        return mSecondPicker.getVisibility();
    }

    public boolean is24HourView() {

        return mIs24HourView;
    }

    /**
     * Restores only hour and minute; the setters refresh the pickers and notify the listener.
     * Seconds are not part of the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        setCurrentHour(ss.getHour());
        setCurrentMinute(ss.getMinute());
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, mCurrentHour, mCurrentMinute);
    }

    public void setCurrentHour(Integer currentHour) {

        mCurrentHour = currentHour;
        updateHourDisplay();
    }

    public void setCurrentMinute(Integer currentMinute) {

        mCurrentMinute = currentMinute;
        updateMinuteDisplay();
    }

    public void setCurrentSecond(Integer currentSecond) {

        mCurrentSeconds = currentSecond;
        updateSecondsDisplay();
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        mMinutePicker.setEnabled(enabled);
        mHourPicker.setEnabled(enabled);
        mSecondPicker.setEnabled(enabled);
        mAmPmButton.setEnabled(enabled);
    }

    /**
     * Ranges are reconfigured before the hour is redisplayed, so the value is set within the new
     * 0-23 or 1-12 bounds.
     */
    public void setIs24HourView(Boolean is24HourView) {

        if(mIs24HourView != is24HourView) {
            mIs24HourView = is24HourView;
            configurePickerRanges();
            updateHourDisplay();
        }
    }

    public void setSecondPickerVisibility(int visibility) {

        mSecondPicker.setVisibility(visibility);
        colon2.setVisibility(visibility);
    }

    /**
     * The picker holds indices 0 to 59/value, labelled with their minutes: value 15 gives indices
     * 0-3 labelled 0, 15, 30 and 45. A value of 0 makes the division throw ArithmeticException.
     * The current minute is shown at index mCurrentMinute / value, so 37 appears as 30 while
     * mCurrentMinute stays 37.
     */
    public void setStepSize(int value) {

        stepSize = value;

        int maxMinutes = (59 / value);

        String[] displayedValues = new String[maxMinutes + 1];
        for(int i = 0; i < displayedValues.length; ++ i) {
            displayedValues[i] = "" + (i * value);
        }

        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(maxMinutes);
        mMinutePicker.setDisplayedValues(displayedValues);
        updateMinuteDisplay();
    }

    private void configurePickerRanges() {

        if(mIs24HourView) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setFormatter(TWO_DIGIT_FORMATTER);
            mAmPmButton.setVisibility(View.GONE);
        } else {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            mHourPicker.setFormatter(null);
            mAmPmButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the internal values, so the hour passed on is 0-23 in both modes.
     */
    private void onTimeChanged() {

        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(),
                getCurrentSeconds());
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {

        mOnTimeChangedListener = onTimeChangedListener;
    }

    /**
     * In 12-hour mode 0 shows as 12 and 13-23 as 1-11, while 12 stays 12; mIsAm and the button are
     * recomputed from the internal hour, not the shown one.
     */
    private void updateHourDisplay() {

        int currentHour = mCurrentHour;

        if(! mIs24HourView) {
            // convert [0,23] ordinal to wall clock display
            if(currentHour > 12) {
                currentHour -= 12;
            } else if(currentHour == 0) {
                currentHour = 12;
            }
        }
        mHourPicker.setValue(currentHour);
        mIsAm = mCurrentHour < 12;
        mAmPmButton.setText(mIsAm ? mAmText : mPmText);
        onTimeChanged();
    }

    /**
     * NumberPicker.setValue does not fire its value-change listener, so this method and
     * updateSecondsDisplay notify the time listener themselves.
     */
    private void updateMinuteDisplay() {

        mMinutePicker.setValue(mCurrentMinute / stepSize);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(),
                getCurrentSeconds());
    }

    private void updateSecondsDisplay() {

        mSecondPicker.setValue(mCurrentSeconds);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(),
                getCurrentSeconds());
    }

    /**
     * Pads to two digits, so 5 shows as 05.
     */
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {

        @Override
        public String format(int value) {

            return String.format("%02d", value);
        }
    };

    /**
     * Saved hour and minute of the picker.
     */
    private static class SavedState extends BaseSavedState {

        private final int mHour;

        private final int mMinute;

        private SavedState(Parcelable superState, int hour, int minute){

            super(superState);
            mHour = hour;
            mMinute = minute;
        }

        private SavedState(Parcel in){

            super(in);
            mHour = in.readInt();
            mMinute = in.readInt();
        }

        public int getHour() {

            return mHour;
        }

        public int getMinute() {

            return mMinute;
        }

        /**
         * Writes hour then minute after the parent state; the Parcel constructor reads them back
         * in that same order, so the two must change together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

            super.writeToParcel(dest, flags);
            dest.writeInt(mHour);
            dest.writeInt(mMinute);
        }

        /**
         * Parcelable needs this public static CREATOR to rebuild the state from a Parcel.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {

                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {

                return new SavedState[size];
            }
        };
    }
}
