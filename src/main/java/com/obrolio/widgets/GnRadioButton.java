/*
 * A radio button that shows custom checked and unchecked images, either as its indicator through a
 * state list or, in image-only mode, drawn centred by onDraw. invokeObrolioMethod loads the two
 * images through ResourceManager and passes them to setbackgroundChecked and
 * setbackgroundUnchecked, which build the indicator once both are present. setupWidget can attach
 * a check action to the enclosing GnRadioGroup, picks the first image, and caches the enclosing
 * RadioGroup together with every radio button under it. The click listener then unchecks sibling
 * buttons even inside nested layouts, which RadioGroup's own exclusivity (direct children only)
 * does not reach. toggle sets the enclosing GnRadioGroup's isEventTrigger before the state
 * changes.
 */
package com.obrolio.widgets;

import app.actionmodel.Action2;
import app.actions.ActionRunner;
import app.actions.WidgetListeners;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Map;

import app.resources.cache.ResourceManager;

import app.util2.StringHelper;

public class GnRadioButton extends AppCompatRadioButton implements GnWidgetLifeCycle {
    private LayoutActivity context;
    ActionRunner glEvHandler;
    /**
     * Both stay null until the first setupWidget call, which fills them together; the click
     * listener iterates alButtons.
     */
    RadioGroup rGroup = null;
    ArrayList<android.widget.RadioButton> alButtons;
    /**
     * When true, the indicator is hidden and onDraw paints activeDrawable; when false,
     * stateDrawable serves as the indicator.
     */
    Boolean isImageMode = false;
    Drawable activeDrawable = null;
    private Drawable backgroundChecked, backgroundUnchecked;
    /**
     * Built only on the first refresh where both images exist; later refreshes leave it as it is.
     */
    StateListDrawable stateDrawable;
    private int orientation;

    public GnRadioButton(Context context, int orientation) {
        super(context);
        this.context = (LayoutActivity) context;
        this.orientation = orientation;
        createView();
    }

    public GnRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (LayoutActivity) context;
        createView();
    }

    private void createView() {
    }

    /**
     * Searches depth first, so a group holding a LinearLayout with buttons A and B, then a direct
     * button C, yields A, B, C.
     */
    private ArrayList<android.widget.RadioButton> getRadioButtons(ViewGroup viewGroup) {
        ArrayList<android.widget.RadioButton> buttons = new ArrayList<>();

        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                // collect the buttons of nested layouts as well
                buttons.addAll(getRadioButtons((ViewGroup) child));
            } else if (child instanceof android.widget.RadioButton) {
                buttons.add((android.widget.RadioButton) child);
            }
        }

        return buttons;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void backLoad() {

    }

    /**
     * Does nothing until both images are set. The tint is cleared so the images show in their own
     * colours. The checked entry is added first because a StateListDrawable uses the first
     * matching state, and the negated attribute matches every unchecked state.
     */
    private void refreshBackground() {
        if (this.backgroundChecked != null && this.backgroundUnchecked != null) {
            this.setButtonTintList(null);

            if (this.stateDrawable == null) {
                this.stateDrawable = new StateListDrawable();
                this.stateDrawable.addState(new int[]{android.R.attr.state_checked}, this.backgroundChecked);
                this.stateDrawable.addState(new int[]{-android.R.attr.state_checked}, this.backgroundUnchecked);
                this.setButtonDrawable(this.stateDrawable);
            }
        }
    }

    /**
     * Returns the view that contains the radio buttons,
     * whatever the viewgroup it is.
     *
     * @param radioButton the button whose ancestors are searched
     * @return the enclosing RadioGroup, or null if there is none
     */
    public RadioGroup getRadioGroup(android.widget.RadioButton radioButton) {
        // Checks the direct parent first, then climbs ancestors. For a button in a LinearLayout
        // inside a GnRadioGroup, the loop returns the group on its first pass. It returns null if
        // the chain ends or reaches a parent that is not a ViewGroup.
        if (radioButton.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) radioButton.getParent();
            if (viewGroup instanceof RadioGroup) {
                return (RadioGroup) viewGroup;
            }
            while (viewGroup.getParent() != null) {
                if (viewGroup.getParent() instanceof RadioGroup) {
                    return (RadioGroup) viewGroup.getParent();
                } else if (viewGroup.getParent() instanceof ViewGroup) {
                    viewGroup = (ViewGroup) viewGroup.getParent();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean invokeObrolioMethod(String obrolioID, View widget, String obrolioAttrName, String obrolioAttrValue, XmlLayoutInflater inflater) {
        switch (obrolioAttrName) {
            case "gn:backgroundUnchecked":
                // Both cases prefer the nine-patch form when one exists and create a fresh
                // Drawable from the cached one's constant state. Only these two attribute names
                // are handled and return true; any other returns false.
                GnDrawable gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(obrolioID), obrolioAttrValue);
                this.setbackgroundUnchecked(gnDrawable.getNinePatchDrawable() == null ? gnDrawable.getDrawable().getConstantState().newDrawable() : (NinePatchDrawable) gnDrawable.getNinePatchDrawable().getConstantState().newDrawable());
                return true;
            case "gn:backgroundChecked":
                gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(obrolioID), obrolioAttrValue);
                this.setbackgroundChecked(gnDrawable.getNinePatchDrawable() == null ? gnDrawable.getDrawable().getConstantState().newDrawable() : (NinePatchDrawable) gnDrawable.getNinePatchDrawable().getConstantState().newDrawable());
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void onSetTagComplete(Object object) {

    }

    @Override
    public void removeWidget() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical offset follows gravity. With height 100 and an image 40 high, centre gives
        // y = 30, bottom gives y = 60, and any other gravity gives 0. The horizontal position is
        // always centred: width 200 and image 50 give x = 75. setState lets a state-aware image
        // reflect pressed or checked.
        if (activeDrawable != null && isImageMode) {
            activeDrawable.setState(getDrawableState());

            int y = 0;
            int h = activeDrawable.getIntrinsicHeight();
            switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - h) / 2;
                    break;
                case Gravity.BOTTOM:
                    y = getHeight() - h;
            }

            int w = activeDrawable.getIntrinsicWidth();
            int x = (getWidth() - w) / 2;

            activeDrawable.setBounds(x, y, x + w, y + h);
            activeDrawable.draw(canvas);
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    public void setImageOnlyMode(boolean b) {
        this.isImageMode = b;
    }

    public void sets_radioGroupValue(SpannableStringBuilder spannableStringBuilder) {

    }

    /**
     * A null argument keeps the previous image, but the indicator is still refreshed.
     */
    public void setbackgroundChecked(Drawable drawable) {
        if (drawable != null) {
            backgroundChecked = drawable;
        }
        refreshBackground();
    }

    public void setbackgroundUnchecked(Drawable drawable) {
        if (drawable != null) {
            backgroundUnchecked = drawable;
        }
        refreshBackground();
    }

    @Override
    public void setupWidget() {
        // The cast requires the enclosing group to be a GnRadioGroup.
        if (StringHelper.hasMapKey("gn:act_setRadioCheck", getTag())) {
            GnRadioGroup spinn = ((GnRadioGroup) getRadioGroup(this));
            // The listener is set on the group itself, with the tag's trimmed value as the action
            // value and this button as its source.
            WidgetListeners widgetListeners = new WidgetListeners(glEvHandler);
            Action2 action = new Action2("gn:act_setRadioCheck", StringHelper.getMapValueTrimmed("gn:act_setRadioCheck", getTag()));
            spinn.setOnCheckedChangeListener(widgetListeners.new RadioGroupListener(action.getName(), action.getValue(), this));
        }

        if (isImageMode) {
            // The transparent indicator leaves only onDraw's image visible. The matching
            // background must already be set, because its intrinsic height becomes the minimum
            // height.
            setButtonDrawable(android.R.color.transparent);
            if (isChecked()) {
                activeDrawable = this.backgroundChecked;
            } else {
                activeDrawable = this.backgroundUnchecked;
            }

            setMinHeight(activeDrawable.getIntrinsicHeight());
        } else {
            refreshBackground();
        }

        // Resolved only once. With no enclosing group the list is empty, so clicks neither change
        // the image nor uncheck anything.
        if (rGroup == null && alButtons == null) {
            rGroup = getRadioGroup(this);
            alButtons = rGroup != null ? getRadioButtons(rGroup) : new ArrayList<android.widget.RadioButton>();
        }

        // For the clicked button the checked image is applied. Every other cached button, nested
        // or not, is unchecked, which fires its own checked-change listener.
        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                for (android.widget.RadioButton radioButton : alButtons) {
                    if (radioButton == view) {
                        if (isImageMode) {
                            activeDrawable = backgroundChecked;
                            invalidate();
                        } else {
                            refreshBackground();
                        }
                    } else {
                        radioButton.setChecked(false);
                    }
                }
            }
        });

        // Keeps the image in step with the checked state, including changes made in code.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isImageMode) {
                    activeDrawable = isChecked ? backgroundChecked : backgroundUnchecked;
                    invalidate();
                } else if (!isChecked) {
                    refreshBackground();
                }
            }
        });
    }


    @Override
    public void toggle() {
        // The flag is set whether or not the state actually changes; RadioButton's toggle only
        // checks a button that is unchecked.
        RadioGroup group = getRadioGroup(this);
        if (group instanceof GnRadioGroup) {
            ((GnRadioGroup) group).isEventTrigger=true;
        }
        super.toggle();
    }


}
