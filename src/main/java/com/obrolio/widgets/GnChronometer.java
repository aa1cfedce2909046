package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Chronometer;
import android.widget.TextView;

import app.actions.ActionRunner;
import app.resources.cache.ResourceManager;

import app.util2.DateUtils2;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDateTimeFormat;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Calendar;
import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * TextView that shows the time elapsed since a wall-clock base, or with gn:reverseMode the time
 * remaining until it. It ticks once a second while visible and started. It supplies no data:
 * getData returns null and setData ignores its input.
 */
public class GnChronometer extends TextView implements GnWidgetLifeCycle, GnWidgetDateTimeFormat, GnWidgetUIChanges, GnWidgetDataChanges {

    private int orientation;
    private Context context;

    /**
     * A callback that notifies when the chronometer has incremented on its own.
     */
    public interface OnChronometerTickListener {

        /**
         * Notification that the chronometer has changed.
         */
        void onChronometerTick(GnChronometer chronometer);
    }

    /**
     * Message code of the tick; removeMessages uses it to cancel pending ticks.
     */
    private static final int TICK_WHAT = 2;
    private static final String TAG = "Chronometer";

    private long mBase;

    private boolean mVisible;
    private boolean mStarted;
    private boolean mRunning;
    private boolean mLogged;

    private String mFormat;

    private boolean reverseMode = false;
    // stops the chronometer once the displayed time reaches zero
    private boolean stopAtZero = false;
    private String negativeValueTextColor = null;
    /**
     * Not yet captured until defaultTextColorCaptured is set; the first updateText stores the
     * current color so it can be restored after the negative color. A text color of opaque white
     * is itself -1 as an int, so a separate flag records the capture.
     */
    private int defaultTextColor = -1;
    private boolean defaultTextColorCaptured = false;

    private String dateTimeFormat = null;

    public GnChronometer(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        this.createView();
    }

    public GnChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.createView();
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public GnValue getData() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    public void createView() {
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public boolean invokeObrolioMethod(String moduleName, View parent, String property, String value, XmlLayoutInflater inflater) {
        switch(property) {
            case "gn:stopAtZero":
                this.stopAtZero = Boolean.parseBoolean(value);

                return true;
            case "gn:negativeValueTextColor":
                this.negativeValueTextColor = value;

                return true;
            case "gn:reverseMode":
                this.reverseMode = Boolean.parseBoolean(value);

                return true;
            case "gn:setDateTimeFormat":
                // The value is first tried as a string resource name. The HTML is then reduced to
                // plain text.
                String format = ResourceManager.getInstance().loadString(new ObrolioApp(moduleName), value);
                Spanned dateTimeFormat = format != null ? Html.fromHtml(format) : null;

                if(dateTimeFormat == null) // value may contain the format itself instead of a string resource name
                    dateTimeFormat = Html.fromHtml(value);

                this.setDateTimeFormat(((SpannableStringBuilder) dateTimeFormat).toString());

                return true;
            default:
                return false;
        }
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public boolean setData(GnValue data) {
        return false;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionRunner) {

    }

    @Override
    public void setupWidget() {
        // Counting starts at setup time unless setBase or setStartTime moves the base later.
        this.mBase = System.currentTimeMillis();
    }

    @Override
    public void onAllMethodsInvoked(View parent) {

    }

    @Override
    public void onSetTagComplete(Object tag) {

    }

    @Override
    public void setDateTimeFormat(String format) {
        this.dateTimeFormat = format;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
    
    private Formatter mFormatter;
    private Locale mFormatterLocale;
    private Object[] mFormatterArgs = new Object[1];
    private StringBuilder mFormatBuilder;
    private StringBuilder mRecycle = new StringBuilder(8);
    /**
     * Each tick schedules the next one 1000 ms later, but only while mRunning is true, so clearing
     * it ends the chain.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (mRunning) {
                updateText(System.currentTimeMillis());
                dispatchChronometerTick();
                sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
            }
        }
    };

    private void updateRunning() {
        // Ticks run only while the view is both visible and started. Acting only on a change
        // prevents a second tick chain from being queued. On start the text is updated at once so
        // it is not stale for the first second.
        boolean running = mVisible && mStarted;
        if (running != mRunning) {
            if (running) {
                updateText(System.currentTimeMillis());
                dispatchChronometerTick();
                mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
            } else {
                mHandler.removeMessages(TICK_WHAT);
            }
            mRunning = running;
        }
    }

    /**
     * Set the time that the count-up timer is in reference to.
     *
     * @param base wall-clock time in milliseconds, as returned by {@link System#currentTimeMillis()}.
     */
    public void setBase(long base) {
        mBase = base;
        dispatchChronometerTick();
        updateText(System.currentTimeMillis());
    }

    /**
     * Gets the time that the count-up timer is in reference to.
     */
    public long getBase() {
        return mBase;
    }

    /**
     * Sets the format string used for display.  The Chronometer will display
     * this string, with the first "%s" replaced by the current timer value
     * in "MM:SS" or "H:MM:SS" form.
     *
     * If the format string is null, or if you never call setFormat(), the
     * Chronometer will simply display the timer value in "MM:SS" or "H:MM:SS"
     * form.
     *
     * @param format the format string.
     */
    public void setFormat(String format) {
        mFormat = format;
        if (format != null && mFormatBuilder == null) {
            // Initial capacity only; the builder grows as needed.
            mFormatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    /**
     * Returns the current format string as set by {@link #setFormat}
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * Sets the listener to be called when the chronometer changes.
     *
     * @param listener The listener.
     */
    public void setOnChronometerTickListener(
            OnChronometerTickListener listener) {
        mOnChronometerTickListener = listener;
    }

    /**
     * @return The listener (may be null) that is listening for chronometer change
     *  events.
     */
    public OnChronometerTickListener getOnChronometerTickListener() {
        return mOnChronometerTickListener;
    }

    public void start() {
        mStarted = true;
        updateRunning();
    }

    public void stop() {
        mStarted = false;
        updateRunning();
    }

    public void setStarted(boolean started) {
        mStarted = started;
        updateRunning();
    }

    public void setStartTime(long startTime) {
        if (startTime == -1) {
            // -1 means no start time is given; leave the chronometer as it is
            return;
        }

        setBase(startTime);
        updateText(System.currentTimeMillis());
        updateRunning();
    }

    public void reset() {
        // Restarts counting from now without changing whether the chronometer runs.
        long now = System.currentTimeMillis();
        setBase(now);
        updateText(now); // Actually refresh the ui
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching counts as becoming invisible, so pending ticks are removed.
        mVisible = false;
        updateRunning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        mVisible = visibility == VISIBLE;
        updateRunning();
    }

    synchronized private void updateText(long now) {
        // The value is in milliseconds. Example: base 10:00:00.000 and now 10:01:05.500 give
        // 65500, shown as "01:05". In reverse mode it is positive while the base lies ahead and
        // turns negative once it has passed.
        long seconds = reverseMode ? mBase - now : now - mBase;

        if(!defaultTextColorCaptured) {
            defaultTextColor = this.getCurrentTextColor();
            defaultTextColorCaptured = true;
        }

        // Color.parseColor throws IllegalArgumentException if the configured string cannot be
        // parsed.
        if(reverseMode && negativeValueTextColor != null && seconds < 0)
            this.setTextColor(Color.parseColor(negativeValueTextColor));
        else
            this.setTextColor(defaultTextColor);

        if(!reverseMode && stopAtZero && seconds >= 0) {
            this.stop();

            seconds = 0;
        }

        if(reverseMode && stopAtZero && seconds <= 0) {
            // Stopping from inside updateText removes queued ticks through updateRunning.
            this.stop();

            seconds = 0;
        }
        // Negative time is shown without a sign; only the text color marks it.
        seconds = Math.abs(seconds);

        Calendar.getInstance().getTimeZone();

        String text;

        // elapsed time is formatted as a UTC timestamp so no zone offset is added
        if(this.dateTimeFormat != null)
            text = DateUtils2.formatDate(seconds, this.dateTimeFormat, null, TimeZone.getTimeZone("UTC"));
        else
            text = DateUtils.formatElapsedTime(mRecycle, seconds / 1000);

        if (mFormat != null) {
            Locale loc = Locale.getDefault();
            // The formatter is rebuilt when the default locale changes. If mFormat is invalid, the
            // unwrapped time text is shown.
            if (mFormatter == null || !loc.equals(mFormatterLocale)) {
                mFormatterLocale = loc;
                mFormatter = new Formatter(mFormatBuilder, loc);
            }
            mFormatBuilder.setLength(0);
            mFormatterArgs[0] = text;
            try {
                mFormatter.format(mFormat, mFormatterArgs);
                text = mFormatBuilder.toString();
            } catch (IllegalFormatException ex) {
                if (!mLogged) {
                    mLogged = true;
                }
            }
        }

        final String txt = text;
        ((LayoutActivity)context).runOnUiThread(new Runnable
                () {
            @Override
            public void run() {
                GnChronometer.this.setText(txt);
            }
        });
    }

    private OnChronometerTickListener mOnChronometerTickListener;

    void dispatchChronometerTick() {
        if (mOnChronometerTickListener != null) {
            mOnChronometerTickListener.onChronometerTick(this);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(Chronometer.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Chronometer.class.getName());
    }
}
