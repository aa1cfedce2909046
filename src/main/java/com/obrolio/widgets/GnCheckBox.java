/*
 * A checkbox widget that exchanges its checked state as a status value and can draw separate
 * checked and unchecked drawables set from layout properties. invokeObrolioMethod stores those
 * drawables and the stretch flag, and each drawable setter calls refreshBackground.
 * refreshBackground either installs one StateListDrawable as the button image or, in stretch mode,
 * swaps the whole view background to match the current state. The check-change listener from
 * createView reruns refreshBackground on every toggle. setupWidget does a final refresh and reads
 * gn:enabled from the tag map to decide whether touches reach the checkbox.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.actions.ActionRunner;
import app.log.AppLogger;

import app.resources.cache.ResourceManager;

import app.util2.StringHelper;

import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Map;

public class GnCheckBox extends AppCompatCheckBox implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges {

    /**
     * Used as the log tag by getData and setData.
     */
    private static String TAG = "com.obrolio.widgets.GnCheckBox";
    private int orientation;

    private Context context;
    /**
     * Built lazily on the first non-stretch refresh that finds both drawables; after that it is
     * reused, so drawables set later do not replace the ones already added to it.
     */
    StateListDrawable     stateDrawable;
    /**
     * Cleared on every ACTION_UP by the touch listener from setupWidget; this class only sets it
     * and exposes it through the getter.
     */
    boolean disableItemCheckEventState;
    private Drawable backgroundChecked;
    private Drawable backgroundUnchecked;

    private boolean stretchBackground = false;

    /**
     * Holds whatever layoutConfiguration returns, which is null in this class.
     */
    Map layoutConfigurationMap;

    public GnCheckBox(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    public GnCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    /**
     * ColorStateList takes the first state set that matches, so the pressed pairs are tested
     * before the plain checked and unchecked sets. For example, checked plus pressed gives
     * checkedColor, and unchecked with no press falls through to the last entry and gives
     * uncheckedColor.
     */
    private ColorStateList createCheckedColorStateListComplex(int checkedColor, int uncheckedColor) {
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked, android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}};

        int[] colors = new int[]{checkedColor, uncheckedColor, checkedColor, uncheckedColor};

        return new ColorStateList(states, colors);
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    private void createView() {
        layoutConfigurationMap = layoutConfiguration();

        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyRefreshBackground(GnCheckBox.this);
                // The button already holds isChecked when this runs, so CompoundButton.setChecked
                // changes nothing and does not call the listener again.
                GnCheckBox.this.setChecked(isChecked);
            }
        });
    }

    private void tintControl() {
        int red = getResources().getColor(android.R.color.holo_red_light);
        int gre = getResources().getColor(android.R.color.holo_green_light);

        createCheckedColorStateListComplex(gre, red);
    }

    static void notifyRefreshBackground(GnCheckBox checkBox) {
        checkBox.refreshBackground();
    }

    /**
     * Does nothing until both drawables are non-null. For example, with stretch off and both
     * drawables set, the first call installs the state list, and later calls only clear the tint.
     */
    private void refreshBackground() {
        if(!stretchBackground) {
            if(backgroundChecked != null && backgroundUnchecked != null) {
                // Removing the tint lets the supplied drawables show their own colors.
                setButtonTintList(null);

                if(stateDrawable == null) {
                    stateDrawable = new StateListDrawable();
                    stateDrawable.addState(new int[]{android.R.attr.state_checked}, backgroundChecked);
                    stateDrawable.addState(new int[]{-android.R.attr.state_checked}, backgroundUnchecked);

                    setButtonDrawable(stateDrawable);
                }
            }
        } else {
            if(backgroundChecked != null && backgroundUnchecked != null) {
                setButtonTintList(null);
                // Removing the button image leaves the background as the only sign of the state,
                // and that background must be swapped on every toggle.
                setButtonDrawable(null);

                if(isChecked())
                    setBackground(backgroundChecked);
                else
                    setBackground(backgroundUnchecked);
            }
        }
    }

    public boolean isDisableItemCheckEventState() {
        return disableItemCheckEventState;
    }

    public void setDisableItemCheckEventState(boolean disableItemCheckEventState) {
        this.disableItemCheckEventState = disableItemCheckEventState;
    }

    @Override
    public void backLoad() {

    }

    /**
     * Wraps isChecked in a DtStatus and logs it together with the android:id entry from the tag
     * map.
     */
    @Override
    public GnValue getData() {
        DtStatus result = new DtStatus(isChecked());

        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + result.getDataType() + "): " + result.toString());

        return result;
    }

    @Override
    public DataType getDataType() {
        return DataType.STATUS;
    }

    @Override
    public boolean invokeObrolioMethod(String moduleName, View parent, String property, String value, XmlLayoutInflater inflater) {
        switch(property) {
            case "gn:backgroundUnchecked":
                GnDrawable backgroundUnChecked = ResourceManager.getInstance().loadDrawable(new ObrolioApp(moduleName), value);

                // A nine-patch is used when present, otherwise the plain drawable. newDrawable
                // builds a separate instance from the constant state, so bounds or state changes
                // on this view do not touch the loaded drawable.
                this.setBackgroundUnchecked(backgroundUnChecked.getNinePatchDrawable() == null ? backgroundUnChecked.getDrawable().getConstantState().newDrawable() : (NinePatchDrawable) (backgroundUnChecked.getNinePatchDrawable().getConstantState().newDrawable()));

                return true;
            case "gn:backgroundChecked":
                GnDrawable backgroundChecked = ResourceManager.getInstance().loadDrawable(new ObrolioApp(moduleName), value);

                this.setBackgroundChecked(backgroundChecked.getNinePatchDrawable() == null ? backgroundChecked.getDrawable().getConstantState().newDrawable() : (NinePatchDrawable) (backgroundChecked.getNinePatchDrawable().getConstantState().newDrawable()));

                return true;
            case "gn:enabled":
                return true;
            case "gn:stretchBackground":
                // Any text other than "true", ignoring case, turns stretching off. The flag only
                // takes effect at the next refreshBackground, for example the one in setupWidget.
                this.stretchBackground = Boolean.parseBoolean(value);
                return true;
            default:
                return false;
        }
    }

    public void setBackgroundChecked(Drawable backgroundChecked) {
        this.backgroundChecked = backgroundChecked;
        refreshBackground();
    }

    public void setBackgroundUnchecked(Drawable backgroundUnchecked) {
        this.backgroundUnchecked = backgroundUnchecked;
        refreshBackground();
    }

    @Override
    public void removeWidget() {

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
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public boolean setData(GnValue data) {

        if(data == null)
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: NULL): NULL");
        else
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + data.getDataType() + "): " + data.toString());

        if(data != null) {
            switch(data.getDataType()) {
                case STATUS:
                    if(InstanceUtils.checkIfValueIsValid(data, DtStatus.class))
                        this.setChecked(data.getValue(DtStatus.class).getStatus());
                    else if(ValueConverter.canConvert(DataType.STATUS, data))
                        this.setChecked(ValueConverter.convert(DataType.STATUS, data).getValue(DtStatus.class).getStatus());

                    return true;
                case TEXT:
                    this.setChecked((boolean) Boolean.valueOf(data.getValue(DtText.class).getText()));
                    return true;
                default:
                    this.setChecked((boolean) data.getValue(Boolean.class));
                    return true;
            }
        } else {
            this.setChecked(false);
            return false;
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionRunner) {

    }

    /**
     * A null span clears the label, and spans are dropped because only the plain string is set.
     */
    public void sets_Text(SpannableStringBuilder textSpan) {
        this.setText(textSpan == null ? "" : textSpan.toString());
    }

    @Override
    public void setupWidget() {
        // Runs after properties are applied, so a stretch flag set after the drawables still
        // affects the first drawing.
        refreshBackground();

        // a checkbox configured with gn:enabled="false" swallows every touch
        String enabled = StringHelper.getMapValueTrimmed("gn:enabled", this.getTag());

        // Only the exact value "false" blocks touches; a missing value or any other value keeps
        // normal handling.
        if(enabled != null && enabled.equals("false"))
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Consuming every event stops the click that would toggle the box.
                    return true;
                }
            });
        else {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getActionMasked();

                    if(action == MotionEvent.ACTION_UP) {
                        GnCheckBox.this.setDisableItemCheckEventState(false);
                    }

                    // Returning false passes the event on, so normal toggling still happens after
                    // the flag is cleared.
                    return false;
                }
            });
        }
    }

    @Override
    public void onAllMethodsInvoked(View host) {

    }

    @Override
    public void onSetTagComplete(Object tag) {

    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}
