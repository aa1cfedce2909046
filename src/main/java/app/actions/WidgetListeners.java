/*
 * Turns Android widget events (dropdown selections, radio and check changes, long clicks, swipes,
 * clicks and text edits) into Action2 objects built from a configured action name and value. Each
 * action goes to the shared ActionRunner by calling clearPending and then resolveAction. The inner
 * classes are non-static, so they reach that runner and some outer state: SwipeListener writes
 * swipeDirection for SwipeTouchListener to read, and the two decimal watchers share savedCursor
 * and decimalChanged. Several text watchers edit the text they observe and use a flag to skip the
 * nested callback their own setText or replace triggers. The static flags WidgetActions.busy and
 * LayoutActivity.preferenceChanged hold back validation and text-driven actions.
 */
package app.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnSelectionWidget;

import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.StringHelper;
import app.validation2.ValidationManager;

import app.actionmodel.Action2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.CountryCode;
import org.iban4j.bban.BbanStructure;

public class WidgetListeners {
    /**
     * NONE, LEFT and RIGHT are the direction codes stored in swipeDirection and matched against
     * SwipeTouchListener.swipeTargets; NONE means no qualifying fling has been recorded.
     */
    static int NONE = 0;
    private static int LEFT = 1;
    static int RIGHT = 2;
    /**
     * Written by SwipeListener.onFling and reset to NONE by SwipeTouchListener.performSwipe; every
     * swipe listener created from this instance shares it.
     */
    private int swipeDirection = NONE;
    /**
     * Cursor position saved by DecimalSeparatorWatcher; DecimalLimitWatcher uses it, when
     * positive, to place the cursor after it restores the previous text.
     */
    int savedCursor = 0;
    /**
     * Raised by DecimalLimitWatcher when it rejects a second separator; DecimalSeparatorWatcher
     * reads and clears it to choose which cursor position to keep.
     */
    boolean decimalChanged = false;
    private static String LOG_TAG = "WidgetListeners";

    /**
     * Receives every action these listeners build.
     */
    private ActionRunner handler;

    public WidgetListeners(ActionRunner handler) {
        this.handler = handler;
    }

    /**
     * Dispatches a selection as an action. GnDropDown positions get special rules, and validation
     * can run through the supplied ValidationManager.
     */
    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        String actionName;
        String actionValue;
        /**
         * Last GnDropDown position handled; an event for the same position is ignored. It starts
         * at 0, so a first selection of position 0 is ignored as well.
         */
        private int selectedPos = 0;
        private ValidationManager validator;
        /**
         * Becomes true after the first handled GnDropDown position change; an action whose value
         * contains gn:act_refreshEnListView fires for position 0 only after that.
         */
        private boolean initialSelection = false;
        /**
         * When false, dispatchIfEnabled drops actions, but validateView still runs.
         */
        private boolean enabled = true;

        public ItemSelectedListener(String actionName, String actionValue, ValidationManager validator) {
                this.actionName = actionName;
                this.actionValue = actionValue;
                this.validator = validator;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            AppLogger.log(AppLogger.LogGroup.ACTION,  LOG_TAG, "Item Selection changed in dropdown : " + String.valueOf(parent.getTag()));
            // The configured name and value fill both the action fields and the event fields.
            Action2 a = new Action2(actionName, actionValue);
                a.setEventName(actionName);
                a.setEventValue(actionValue);

                // A GnSelectionWidget can suppress exactly one selection event: the flag is
                // cleared and this event is dropped before any delegation, dispatch or validation.
                if (parent instanceof GnSelectionWidget) {
                    GnSelectionWidget s = (GnSelectionWidget) parent;
                    if (s.isDisableItemSelectEventState()) {
                        s.setDisableItemSelectEventState(false);
                        return;
                    }
                }

                // Views that are their own selection listener handle the event themselves, and no
                // action is dispatched for them.
                if (parent instanceof AdapterView.OnItemSelectedListener) {
                    ((AdapterView.OnItemSelectedListener) parent).onItemSelected(parent,
                            view, pos, id);
                } else if (parent instanceof GnDropDown || parent instanceof GnDropDownSelection) {

                    AppLogger.log(AppLogger.LogGroup.ACTION,LOG_TAG, "POSITION DROPDOWN :" + pos);
                    if(selectedPos != pos){
                        GnDropDown dd = (GnDropDown) parent;

                        // Branch order: a non-zero position with data dispatches; position 0
                        // dispatches when the tag lacks gn:act_validate and zero-item events are
                        // enabled, or when the value holds gn:act_refreshEnListView after an
                        // earlier change; otherwise the fallback below applies.
                        List<DropdownData> data = dd.getDropdownData();
                        // A non-zero position clears the dropdown's validation error before the
                        // dispatch.
                        if (data != null && pos != 0) {
                            dd.validationError(false);
                            dispatchIfEnabled(a, parent, this);
                        } else if (data != null && parent.getTag() != null && !StringHelper.hasMapKey("gn:act_validate",
                                parent.getTag()) && dd.isZeroItemEventEnabled()) {
                            dispatchIfEnabled(a, parent, this);

                        } else if(a.getValue().contains("gn:act_refreshEnListView") && (initialSelection)){
                            dispatchIfEnabled(a, parent, this);
                        }
                        else {
                            // Fallback example: position 0 on a dropdown tagged with
                            // gn:act_validate. With zero-item events enabled it dispatches and
                            // then validates, unless the action name is gn:act_validate. With them
                            // disabled it only validates, and only when no data load is flagged.
                            if (dd.isZeroItemEventEnabled()) {
                                dispatchIfEnabled(a, parent, this);
                                if(!a.getName().equals("gn:act_validate")) {
                                    validateView(parent);
                                }
                            } else if (!dd.isDataLoad() && !dd.isZeroItemEventEnabled() ) {
                                validateView(parent);
                            }
                        }
                        // The data-load flag is cleared after each handled position change, so it
                        // affects only one event.
                        dd.setDataLoad(false);
                        selectedPos = pos;
                        if(!initialSelection){
                            initialSelection = true;
                        }
                    }

                } else {

                    // Any other adapter view dispatches and then validates on every selection.
                    dispatchIfEnabled(a, parent, this);
                    validateView(parent);
                }
        }


        public boolean isEnabled() {
            return enabled;
        }

        public void setSelectedPosition(int pos) {
            selectedPos = pos;
        }

        /**
         * Checks the enabled flag of the given listener, then calls clearPending and resolveAction
         * with the adapter view as source.
         */
        private void dispatchIfEnabled(Action2 a, final View parent, ItemSelectedListener listener) {
            if (!listener.isEnabled()) {
                return;
            }
            handler.clearPending();
            handler.resolveAction(a, parent);
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Validates only views whose tag map holds gn:act_validate, and only while both
         * WidgetActions.busy and LayoutActivity.preferenceChanged are false.
         */
        private void validateView(final View parent){
            if (parent.getTag() != null && StringHelper.hasMapKey("gn:act_validate", parent.getTag())) {
                if (!WidgetActions.busy && !LayoutActivity.preferenceChanged) {
                    validator.validate(parent);
                }
            }
        }



        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }


    }

    /**
     * Handles a radio-group change. It dispatches the group action and a second
     * gn:act_setRadioCheck action for the checked button only when the group's isEventTrigger flag
     * is set.
     */
    public class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
        String actionName;
        String actionValue;

        View radioButton;

        public RadioGroupListener(String actionName, String actionValue, View radioButton) {
                this.actionName = actionName;
                this.actionValue = actionValue;
                this.radioButton = radioButton;
        }

        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Action2 a = null;

                // For a GnRadioButton, the action value is the trimmed gn:act_setRadioCheck entry
                // from its group's tag, not the configured value.
                if (radioButton instanceof GnRadioButton) {
                    RadioGroup rg = (GnRadioGroup) ((GnRadioButton) radioButton).getRadioGroup((RadioButton) radioButton);
                    a = new Action2(actionName, StringHelper.getMapValueTrimmed("gn:act_setRadioCheck", rg.getTag()));
                } else {
                    a = new Action2(actionName, actionValue);
                }

                // The group must be a GnRadioGroup, and its checked view a GnRadioButton, for
                // these casts to succeed.
                GnRadioGroup gnRG = ((GnRadioGroup) group);
                View rb = gnRG.getCheckedRadioButton();
                // If the button the group reports as checked is not actually checked, the event
                // ends here.
                if (rb != null) {
                    GnRadioButton b = (GnRadioButton) rb;
                    if (!b.isChecked()) {
                        b.setChecked(false);
                        return;
                    }
                }
                // With a checked button but isEventTrigger false, the button is checked again and
                // nothing is dispatched.
                if (rb != null && !gnRG.isEventTrigger) {
                    if (rb instanceof GnRadioButton) {
                        GnRadioButton b = (GnRadioButton) rb;
                        b.setChecked(true);
                    }
                    return;
                } else {
                    // When there is no checked button or the trigger is set, the group action runs
                    // only if the group's tag has gn:act_setRadioCheck.
                    if (StringHelper.hasMapKey("gn:act_setRadioCheck", group.getTag())) {
                        handler.clearPending();
                        handler.resolveAction(a, group);
                    }

                    // The checked button's own gn:act_setRadioCheck value is dispatched with that
                    // button as source. The button is then checked again and isEventTrigger is
                    // lowered, so the next change needs the trigger raised again.
                    if (rb != null && StringHelper.hasMapKey("gn:act_setRadioCheck", rb.getTag())) {

                        handler.clearPending();
                        Action2 a1 = new Action2("gn:act_setRadioCheck", StringHelper.getMapValueTrimmed("gn:act_setRadioCheck", rb.getTag()));
                        handler.resolveAction(a1, ((GnRadioGroup) group).getCheckedRadioButton());
                        GnRadioButton b = (GnRadioButton) rb;
                        b.setChecked(true);
                        ((GnRadioGroup) group).isEventTrigger = false;

                    }
                }
        }

    }

    /**
     * A GnCheckBox can suppress one event through its disable flag. Otherwise the action is
     * dispatched on every check change.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        String actionName;
        String actionValue;

        CheckedChangeListener(String actionName, String actionValue) {
                this.actionName = actionName;
                this.actionValue = actionValue;
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView instanceof GnCheckBox){
                GnCheckBox gb = (GnCheckBox) buttonView;
                if(gb.isDisableItemCheckEventState()){
                    gb.setDisableItemCheckEventState(false);
                    return;
                }
            }
            // Delegating to a self-listening button does not replace the dispatch here, unlike the
            // long-click and click listeners; the action still follows.
            if (buttonView instanceof CompoundButton.OnCheckedChangeListener) {
                ((CompoundButton.OnCheckedChangeListener)buttonView).onCheckedChanged(buttonView,isChecked);
            }

            handler.clearPending();
            Action2 a = new Action2(actionName, actionValue);
            a.setEventName(actionName);
            a.setEventValue(actionValue);
            handler.resolveAction(a, buttonView);
        }
    }

    class LongClickListener implements View.OnLongClickListener {
        String actionName;
        String actionValue;

        LongClickListener(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;
        }

        @Override
        public boolean onLongClick(View v) {
            // Self-listening views handle the long click themselves. In both cases returning true
            // reports the long click as consumed.
            if (v instanceof View.OnLongClickListener) {
                ((View.OnLongClickListener)v).onLongClick(v);
            } else {
                handler.clearPending();
                Action2 a = new Action2(actionName, actionValue);
                handler.resolveAction(a, v);
            }
            return true;
        }
    }

    /**
     * Fires its action after a text change. It waits 100 ms while the view is focused and fires at
     * once otherwise. Nothing happens while WidgetActions.busy or LayoutActivity.preferenceChanged
     * is set.
     */
    class DelayedEventWatcher implements TextWatcher {
        String actionName;
        String actionValue;

        private View view = null;
        /**
         * Built with the no-argument Handler constructor, so the watcher must be created on a
         * thread with a Looper; that thread then runs handleMessage.
         */
        private DelayHandler dHandler = new DelayHandler();

        DelayedEventWatcher(String actionName, String actionValue, View view) {
            this.actionName = actionName;
            this.actionValue = actionValue;
            this.view = view;
        }

        public void afterTextChanged(Editable s) {
            if(!WidgetActions.busy){
                if(!LayoutActivity.preferenceChanged){
                    if (view.isFocused()) {
                        // Example: three keystrokes 50 ms apart replace the pending message twice,
                        // so one action fires 100 ms after the last keystroke.
                        dHandler.scheduleDelayed(100);
                    } else {
                        handler.clearPending();
                        Action2 a = new Action2(actionName, actionValue);
                        a.setEventName(actionName);
                        a.setEventValue(actionValue);
                        handler.resolveAction(a, view);
                    }
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        class DelayHandler extends Handler {
            public void scheduleDelayed(long delayInMillis) {
                removeMessages(0); // remove any pending message
                sendMessageDelayed(obtainMessage(0), delayInMillis);
            }

            /**
             * Exceptions from the runner are printed rather than thrown into the looper.
             */
            @Override
            public void handleMessage(Message msg) {
                // method invoked when delay has expired
                try {
                    handler.clearPending();
                    handler.resolveAction(new Action2(actionName, actionValue), view);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sorts a fling into the outer swipeDirection. More than 250 px of vertical travel gives NONE
     * and is not consumed. More than 120 px of horizontal travel with horizontal speed above 200
     * px/s gives LEFT or RIGHT.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener{

        /**
         * GestureDetector passes the later onFling only if onDown returns true.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
            try {
                if (Math.abs(motionEvent1.getY() - motionEvent2.getY()) > 250.0F)
                {
                    swipeDirection = NONE;
                    return false;
                }


                // Example: start x 400, end x 250, vertical drift 30, velocityX -900. Then 150 >
                // 120 and 900 > 200, so the result is LEFT.
                if(motionEvent1.getX() - motionEvent2.getX() > 120.0F && Math.abs(velocityX) > 200.0F)
                {
                    swipeDirection = LEFT;
                    return true;
                }
                else if (motionEvent2.getX() - motionEvent1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                    swipeDirection = RIGHT;
                    return true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // A fling too short or too slow leaves swipeDirection unchanged and returns false.
            return false;
        }

    }

    /**
     * Feeds touches to a GestureDetector. Only for the gn:act_toLayoutSwipe action does it
     * dispatch after a recognised swipe, and it honours a gn:disableSwipe tag entry.
     */
    class SwipeTouchListener implements View.OnTouchListener {

        /**
         * Maps the tag strings left and right to the outer direction codes. The local LEFT and
         * RIGHT strings hide the outer ints, so those must be written as WidgetListeners.LEFT and
         * WidgetListeners.RIGHT.
         */
        private final Map swipeTargets = new HashMap();
        private final String LEFT = "left";
        private final String RIGHT = "right";
        private GestureDetector gestureDetector;

        String actionName;
        String actionValue;


        SwipeTouchListener(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;

            swipeTargets.put(LEFT, WidgetListeners.LEFT);
            swipeTargets.put(RIGHT, WidgetListeners.RIGHT);
            // The detector's Context comes from StorageManager when the listener is built.
            gestureDetector = new GestureDetector(StorageManager.getInstance().getContext(), new SwipeListener());
        }

        /**
         * Passes the recorded direction to setStatus on the runner's helper, then resets it to
         * NONE so a later touch cannot reuse it, and dispatches.
         */
        private void performSwipe(View v){
            handler.getHelper().setStatus(swipeDirection);
            swipeDirection = NONE;
            handler.clearPending();
            Action2 a= new Action2(actionName, actionValue);
            a.setEventName(actionName);
            a.setEventValue(actionValue);
            handler.resolveAction(a, v);
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Self-listening views receive the raw event, and the touch is consumed.
            if (v instanceof View.OnTouchListener) {
                ((View.OnTouchListener)v).onTouch(v, event);
                return true;
            } else {
                Action2 a= new Action2(actionName, actionValue);
                // Only the gn:act_toLayoutSwipe action uses the detector; any other action name
                // returns false and leaves the touch unconsumed.
                if(a.getName().equals("gn:act_toLayoutSwipe")) {
                    if (gestureDetector.onTouchEvent(event)) {
                        if ( swipeDirection != NONE) {
                            // gn:disableSwipe names one blocked direction, and the swipe is
                            // dispatched only when it differs. Example: with right, a RIGHT fling
                            // does nothing and a LEFT fling dispatches. A value other than left or
                            // right shows a warning dialog instead.
                            if(v.getTag()!=null && StringHelper.hasMapKey("gn:disableSwipe", v.getTag())){
                                String evt = StringHelper.getMapValueTrimmed("gn:disableSwipe",v.getTag());
                                Integer value = (Integer)swipeTargets.get(evt);
                                if(value==null){
                                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxEventSwipeRestriction"));
                                    return true;
                                }
                                if(value.intValue()!=swipeDirection){
                                    performSwipe(v);
                                }
                            }else {
                                performSwipe(v);
                            }
                        }
                        // Any event the detector consumed, such as onDown, is reported as handled
                        // even when no swipe fired.
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sends each callback to the added watchers in insertion order; adding the same watcher twice
     * has no effect. The list is created lazily in addWatcher, so call addWatcher at least once
     * before the composite receives callbacks.
     */
    class CompositeTextWatcher implements TextWatcher {
        ArrayList watchers;

        void addWatcher(TextWatcher w) {
            if (watchers == null) {
                watchers = new ArrayList();
            }
            if (!watchers.contains(w)) {
                watchers.add(w);
            }
        }

        public void afterTextChanged(Editable s) {
            for (TextWatcher watcher:(ArrayList<TextWatcher>)watchers) {
                watcher.afterTextChanged(s);
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            for (TextWatcher watcher:(ArrayList<TextWatcher>)watchers) {
                watcher.beforeTextChanged(s, start, count, after);
            }
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            for (TextWatcher watcher:(ArrayList<TextWatcher>)watchers) {
                watcher.onTextChanged(s,start, before, count);
            }
        }
    }

    /**
     * Reformats the field into IBAN groups on each change. The input is upper-cased and stripped
     * to letters and digits, and a mask of # slots is built from the country's BBAN length via
     * iban4j. The text is then rebuilt from the mask and written back.
     */
    public class IbanTextWatcher implements TextWatcher {
        EditText editText;
        String prevText = "";
        boolean ignoreTextChange;

        IbanTextWatcher(EditText text) {
            editText = text;
        }
        /**
         * Removes spaces and every other separator, so typed or previously inserted grouping
         * disappears; example: DE89 3704 becomes DE893704.
         */
        String stripNonAlphanumeric(String data){
            return data.replaceAll("[^0-9a-zA-Z]*","");
        }

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence text, int start,
                                  int before, int count) {

            String val = stripNonAlphanumeric(text.toString().toUpperCase());
            // The default mask has four slots for the country code and check digits; input of zero
            // or one character gets a two-slot mask.
            String masked = "####";
            if(val.length() == 0 || val.length() == 1){
                masked = "##";
            }else{
                CountryCode code = null;
                try{
                    // The first two characters must name an iban4j CountryCode constant; anything
                    // else is logged and keeps the two-slot mask.
                    code = CountryCode.valueOf(val.substring(0, 2));
                }catch(IllegalArgumentException e){
                    AppLogger.log(AppLogger.LogGroup.ACTION,LOG_TAG,"No country code for IBAN" + val );
                    // unknown country: fall back to the two-letter mask
                    masked = "##";
                }
                if (code != null) {
                    // Example with a BBAN length of 18: a space follows the prefix, then 18 slots
                    // with a space after slot indices 3, 7, 11 and 15, giving #### #### #### ####
                    // #### ##.
                    BbanStructure struct = BbanStructure.forCountry(code);
                    masked += " ";
                    if(struct != null){    //placeholder for bban
                        for(int i = 0;i<struct.getBbanLength();i++) {
                            masked += "#";
                            if((i+5)%4==0){
                                masked += " ";
                            }
                        }
                    }
                }
            }
            if (ignoreTextChange) {// is text changes was programmatic change to slice the number, then ignore
                // The stripped value is kept, so the next user edit can compare lengths against it
                // to tell typing from deleting.
                prevText = val;
                ignoreTextChange = false;
                return;
            }

            char[] pattern = masked.toCharArray();
            int valLength = val.length();
            int i = 0;
            String formatted = "";
            for (char c : pattern) {
                // A mask separator is written when the text grew, or when it shrank and input
                // remains to place. Example: typing the fourth character of DE89 gives DE89 with a
                // trailing space, while deleting back to four characters gives DE89 without one.
                if ((c != '#' && valLength > prevText.length()) || (c != '#' && valLength <= prevText.length() && valLength != i)) {//append special chars
                    formatted += c;
                } else { // append a char from input
                    try {
                        // While i is 0 or 1, a slot is filled only by a letter; after two
                        // characters are placed, any character is accepted. Reading past the end
                        // of the input ends the loop.
                        if((i>1) || Character.isLetter(val.charAt(i))) {
                            formatted += val.charAt(i++);
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            // Set before setText, so the nested onTextChanged takes the early return; the cursor
            // then moves to the end.
            ignoreTextChange = true;
            editText.setText(formatted);
            editText.setSelection(formatted.length());
        }

    }


    /**
     * Limits digits after the decimal separator to the GnEditText's configured count, and rejects
     * a second separator by restoring the text captured in beforeTextChanged. The separator is a
     * dot for locale tag en and a comma for any other tag.
     */
    class DecimalLimitWatcher implements TextWatcher {

        EditText editText;
        int decimalDigits = -1;
        String previousText = null;
        boolean ignoreChange = false;

        DecimalLimitWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText ge = (GnEditText) view;
                editText = ge.getEditText();
                decimalDigits = ge.getNumberOfDecimalDigits();
            }
        }

        public void afterTextChanged(Editable s) {
            try {
                // Empty text is left unchanged.
                if (s.length() > 0) {
                    if (ignoreChange) {// is text changes was programmatic change to slice the number, then ignore
                        ignoreChange = false;
                        return;
                    }
                    String val = editText.getText().toString();
                    String decimalChar = ".";

                    if (!ObrolioLauncherApplication.getLocaleTag().equals("en")) {
                       decimalChar = ",";
                    }
                    int decimalCharCount = StringUtils.countMatches(val, decimalChar);
                    // More than one separator: previousText is put back and the cursor steps back
                    // one. decimalChanged tells DecimalSeparatorWatcher which cursor to keep.
                    if (decimalCharCount > 1) {
                        decimalChanged = true;
                        ignoreChange = true;
                        // Example with savedCursor 0: typing a comma into 1,5 at index 1 gives
                        // 1,,5 with the cursor at 2; the text returns to 1,5 with the cursor at 1.
                        int cursor = savedCursor;
                        if( savedCursor <= 0){
                            cursor = editText.getSelectionStart();
                        }
                        editText.setText(previousText);
                        editText.setSelection(cursor - 1);
                    } else if (decimalCharCount > 0) {
                        int decPos = StringUtils.indexOf(val, decimalChar);
                        // Digits after the separator are counted from the end. Example: with 2
                        // allowed digits and 3,1415, decPos is 1 and there are 4 digits, so the
                        // text is cut at index 4 to 3,14 and the cursor is clamped to at most 4.
                        int actualDecimalDigitsCount = s.length() - (decPos + 1);

                        if (actualDecimalDigitsCount > decimalDigits) {
                            int trunIndex = (decPos + 1) + decimalDigits;
                            String substr = val.substring(0, trunIndex);
                            ignoreChange = true;
                            int selectPos = editText.getSelectionStart();
                            editText.setText(substr);
                            if (selectPos > substr.length()) {
                                selectPos = substr.length();
                            }
                            editText.setSelection(selectPos);
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * In a non-en locale, text that still holds a dot (DecimalSeparatorWatcher rewrites dots)
         * is not captured, so previousText keeps the earlier comma form.
         */
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            if (!ObrolioLauncherApplication.getLocaleTag().equals("en") && s.toString().contains(".")) {
                return;
            }
            previousText = s.toString();
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

    }


    /**
     * For any locale tag other than en, replaces every dot with a comma by setting the whole text
     * again, then restores the cursor.
     */
    class DecimalSeparatorWatcher implements TextWatcher {

        EditText editText;

        DecimalSeparatorWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText ge = (GnEditText) view;
                editText = ge.getEditText();
           }
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (!ObrolioLauncherApplication.getLocaleTag().equals("en") &&  editText!=null && s.toString().contains(".")) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(s.toString().replace(".", ","));
                // The cursor from before the replacement is kept. The position after setText is
                // used only when decimalChanged is set, and that flag is cleared here. The result
                // stays in the outer savedCursor for DecimalLimitWatcher.
                savedCursor = editText.getSelectionStart();
                int removedCursor = editText.getSelectionStart();
                editText.setText(spannable);
                if(decimalChanged){
                    savedCursor = editText.getSelectionStart();
                    decimalChanged = false;
                }else{
                    savedCursor = removedCursor;
                }
                // The cursor is restored only when it lies within the new text.
                if(savedCursor <= editText.getText().length()) {
                    editText.setSelection(savedCursor);
                }
            }
         }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }


    /**
     * Hides the soft keyboard, then after 50 ms on the main looper clears focus. It then either
     * forwards the click to a self-listening view or dispatches the action.
     */
    class HideKeyboardClickListener implements View.OnClickListener {

        String actionName;
        String actionValue;

        HideKeyboardClickListener(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;
        }


        @Override
        public void onClick(final View v) {
             // HIDE KEYBOARD FIRST ,THEN CLICK CALLBACK
            if(LayoutActivity.currentInstance != null){
                InputMethodManager imm =(InputMethodManager)LayoutActivity.currentInstance.getSystemService(
                                      Context.INPUT_METHOD_SERVICE);
                 //find the current focused view to dismiss input
                View currentView = LayoutActivity.currentInstance.getCurrentFocus();

                // With nothing focused, a new unattached View supplies the window token argument.
                if(currentView ==null){
                    currentView = new View(LayoutActivity.currentInstance);
                }
                if (currentView!=null) {
                    imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                }
            }

             // The 50 ms delay puts the click handling after the keyboard hide request. The
             // runnable reads LayoutActivity.currentInstance again when it runs.
             new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     if (LayoutActivity.currentInstance.getCurrentFocus() != null) {
                         LayoutActivity.currentInstance.getCurrentFocus().clearFocus();
                     }
                     if (v instanceof View.OnClickListener) {
                         ((View.OnClickListener)v).onClick(v);
                     } else {
                         handler.clearPending();
                         Action2 a = new Action2(actionName, actionValue);
                         // The source id is the trimmed android:id entry of the clicked view's
                         // tag.
                         a.setSourceId(StringHelper.getMapValueTrimmed("android:id", v.getTag()));
                         handler.resolveAction(a, v);
                     }
                 }
             }, 50);

        }
    }

    /**
     * Removes one leading space and, for text longer than one character, one trailing space after
     * each edit. It then moves the cursor using the position and length recorded in
     * beforeTextChanged. As a static class it shares no outer state.
     */
    static class SpaceTrimWatcher implements TextWatcher{
        private GnEditText gnEditText;
        int cursorPosition = 0;
        int previousLength = 0;
        boolean spaceTrimmed = false;

        public SpaceTrimWatcher(GnEditText gn) {
           this.gnEditText = gn;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() > 0) {
                if (s.subSequence(0, 1).toString().equals(" ")) {
                    // Editing the Editable re-enters this watcher; spaceTrimmed makes the nested
                    // beforeTextChanged keep the values captured for the user's own edit.
                    spaceTrimmed = true;
                    s.replace(0, 1, "");
                }

                if(s.length()>1 && s.subSequence(s.length()-1, s.length()).toString().equals(" ")){
                    spaceTrimmed = true;
                    s.replace(s.length()-1, s.length(), "");
                }
            }
            // Example: cursor 3 in a 5-character text. One character typed gives cursor 4, and a
            // deletion gives 2. An out-of-range position throws inside setSelection and is
            // ignored.
            try{
                //s.length() < previousLength ---- deletion --- then decrement cursor by 1
                if(s.length() > previousLength){
                    gnEditText.getEditText().setSelection(cursorPosition+1);
                }

                if(s.length() < previousLength){
                    gnEditText.getEditText().setSelection(cursorPosition-1);
                }else if(cursorPosition==0){
                    gnEditText.getEditText().setSelection(cursorPosition);
                }
            }catch(Exception e){

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Skips capture once, for the callback caused by its own trimming.
            if(spaceTrimmed){
                spaceTrimmed = false;
                return;
            }
            cursorPosition = gnEditText.getEditText().getSelectionStart();
            previousLength = gnEditText.getEditText().getText().length();
        }


    }

    /**
     * Upper-cases the first character after every edit. The replace re-enters afterTextChanged,
     * which then finds the character already upper case and stops.
     */
    class CapitalizeWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                if (!s.subSequence(0, 1).toString().equals(s.subSequence(0, 1).toString().toUpperCase())) {
                    String replaceWith = s.subSequence(0, 1).toString().toUpperCase();
                    s.replace(0, 1, replaceWith).toString();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * For an auto-adjusting GnEditText, hides the hint while text is present and restores the last
     * non-empty hint when the field is empty. For a GnAutoCompleteTextView, switches single-line
     * mode. After either, the cursor is restored as in SpaceTrimWatcher.
     */
    class AutoHeightWatcher implements TextWatcher{
        EditText editText;
        GnEditText gnEditText;
        /**
         * Hides the outer savedCursor; each instance of this watcher keeps its own.
         */
        int savedCursor = 0;
        int savedLength = 0;
        String hint;
        /**
         * Raised around the setSingleLine calls and lowered at the end of afterTextChanged, so
         * beforeTextChanged skips capture only for a text change fired during those calls.
         */
        boolean autoTextChange=false;

        GnAutoCompleteTextView gacTextBox;

        AutoHeightWatcher(View view){
          if(view instanceof GnEditText) {
              GnEditText gt = (GnEditText) view;
              editText = gt.getEditText();
              if(gt.getHint() != null){
                  hint = gt.getHint();
              }
              gnEditText = gt;
          }else if(view instanceof GnAutoCompleteTextView){
              GnAutoCompleteTextView gb = (GnAutoCompleteTextView) view;
              editText = gb.getAutoCompleteTextView();
              gacTextBox = gb;
          }
         }
        public void afterTextChanged(Editable s) {
            if(gnEditText!=null && gnEditText.isAutoAdjustHeight()) {
                if( editText != null){
                    // The current hint is saved before being blanked, so it can be put back once
                    // the field is emptied.
                    if(gnEditText.getEditText().length() > 0){
                        if(gnEditText.getHint()!=null && !gnEditText.getHint().isEmpty()) {
                            hint = gnEditText.getHint();
                        }
                        gnEditText.sets_Hint(new SpannableStringBuilder().append(""));
                    }else{
                        // A changed non-empty hint replaces the saved one, and a null saved hint
                        // becomes an empty string.
                        if(gnEditText.getHint()!=null && !gnEditText.getHint().isEmpty() && !gnEditText.getHint().equals(hint)) {
                            hint = gnEditText.getHint();
                        }
                        if(hint==null){
                            hint = "";
                        }
                        gnEditText.sets_Hint(new SpannableStringBuilder().append(hint));
                    }
                }
            }
            else if(gacTextBox!=null  && editText!=null ) {
               // With no selected item, the field is single-line while text is present and
               // multi-line when empty. With a selection, it is multi-line only when the text's
               // painted width exceeds the measured width.
               if(gacTextBox.getSelectedData() == null){
                   if(editText.getText().length() > 0) {
                       autoTextChange = true;
                       editText.setSingleLine(true);
                   }
                   else {
                       autoTextChange = true;
                       editText.setSingleLine(false);
                   }
               }else {
                  // Example: text painted at 320 px in a field measured at 300 px turns
                  // single-line mode off.
                  float ww =  editText.getPaint().measureText(editText.getText().toString());
                   if(ww > editText.getMeasuredWidth()){
                       autoTextChange = true;
                       editText.setSingleLine(false);
                   }else{
                       autoTextChange = true;
                       editText.setSingleLine(true);
                   }
               }
            }
            if(autoTextChange){
                autoTextChange = false;
            }

            try{
                // Example: cursor 2 at length 4 before the edit. Length 5 after gives cursor 3,
                // and length 3 gives cursor 1. The same length moves the cursor only when it was
                // 0.
                if(s.length() > savedLength){
                    editText.setSelection(savedCursor+1);
                }else if(s.length() < savedLength){
                    editText.setSelection(savedCursor-1);
                }else if(savedCursor==0){
                    editText.setSelection(savedCursor);
                }
            }catch(Exception e){

            }

        }
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            if(autoTextChange){
                autoTextChange = false;
                return;
            }
            // Needs editText to be set, that is, the view was a GnEditText or a
            // GnAutoCompleteTextView.
            savedCursor = editText.getSelectionStart();
            savedLength = editText.getText().length();
        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }
    }


}
