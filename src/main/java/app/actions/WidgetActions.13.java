package app.actions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnChronometer;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnQuestionnaire;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.GnTimePicker;
import com.obrolio.widgets.configuration.GnResetWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.ProgressDialog;
import com.obrolio.widgets.internal.TimePicker;

import app.datasource.DataSourceRef;
import app.log.ObrolioLogger;
import app.model.Action2;
import app.model.ActionList;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.storage.AppDirectories;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.validation2.ValidationManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Action handlers that read their settings from the comma- or semicolon-separated parameter of an
 * Action2 and act on widgets found from the given view.
 */
public class WidgetActions {

    private static String logTag = "c5.j";

    /**
     * Reads the repeat count, the step time and the target from the parameter of the action and
     * runs the actions that follow this action in its enclosing block on a background thread.
     *
     * @param action obrolioAction containing the loop settings in the parameter
     * @param parent actions parent
     */
    public void runLoop(Action2 action, View parent) {
        //parameter syntax is count,stepTime;widget
        int separatorIndex = action.getParameter().indexOf(";");
        String numberOfRepeats = action.getParameter().substring(0, separatorIndex);
        String[] numberOfRepeatsArray = numberOfRepeats.split(",");
        String count = numberOfRepeatsArray[0];
        String stepTime = numberOfRepeatsArray[1];
        String widget = action.getParameter().substring(separatorIndex, action.getParameter().length());
        // substring(separatorIndex) keeps the ';', so its first character is dropped here.
        widget = widget.substring(1, widget.length());
        // The block is parsed again from the first parent's parameter, so the actions that follow
        // are taken from that text.
        ActionList block = ActionParser.parseActions(((Action2) action.getParentActions().get(0)).getParameter(), action, null, null);
        int actionPosition = -1;
        for (int i = 0; i < block.size(); i++) {
            // The first action in the block with the same name and parameter is taken as this one.
            // When an identical action appears earlier, that earlier position is used.
            if (((Action2) block.get(i)).getName().equals(action.getName()) && ((Action2) block.get(i)).getParameter().equals(action.getParameter())) {
                actionPosition = i;
                break;
            }
        }
        ActionList followingActions = new ActionList();
        // If this action is not found, no following actions are passed to the task.
        if (actionPosition != -1) {
            for (int i = actionPosition + 1; i < block.size(); i++) {
                followingActions.add((Action2) block.get(i));
            }
        }
        new Thread(new DelayedRepeatTask(this, action, parent, count, stepTime, widget, followingActions)).start();
    }

    //parameter list target,step
    public void increment(Action2 obrolioAction, View parent) {

        String[] params = obrolioAction.getParameter().split(",");
        GnWidgetDataChanges target = findWidget(obrolioAction, parent, params[0]);
        GnWidgetDataChanges step = findWidget(obrolioAction, parent, params[1]);

        if (target == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, WidgetActions.logTag, "increment: Target is null!");
        } else if (step == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.EXCEPTION, WidgetActions.logTag, "increment: Step is null!");
        } else {

            // The step widget's data is parsed as a double from its text form, and the target must
            // hold a DtNumber. For example, a target of 3 and a step of "2.5" give 5.5, written
            // into the target's value in place.
            double numericValue = Double.parseDouble(step.getData().toString());

            target.getData().getValue(DtNumber.class).setNumber(target.getData().getValue(DtNumber.class).getNumber().doubleValue() + numericValue);

        }
    }

    public void replaceText(Action2 obrolioAction, View parent) {

        String target = obrolioAction.getParameter().split(",")[0];
        String from = obrolioAction.getParameter().split(",")[1];
        String with = obrolioAction.getParameter().split(",")[2];

        GnWidgetDataChanges targ = findWidget(obrolioAction, parent, target);
        GnWidgetDataChanges fromW = findWidget(obrolioAction, parent, from);
        GnWidgetDataChanges withW = findWidget(obrolioAction, parent, with);

        if (targ == null || fromW == null || withW == null) {
            return;
        }

        GnValue targData = targ.getData();
        GnValue fromData = fromW.getData();
        GnValue withData = withW.getData();

        if (targData == null ||
                targData.getDataType() != DataType.TEXT ||
                fromData == null ||
                fromData.getDataType() != DataType.TEXT ||
                withData == null ||
                fromData.getDataType() != DataType.TEXT) {
            return;
        }

        String tempText = null;
        if (targData.getValue(DtText.class) == null || targData.getValue(DtText.class).getText() == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "replaceText: " + target + " NULL value cannot be used for text replace!");
            return;
        }

        try {
            // escape the replacement so it is taken literally by replaceAll
            String replacement = withData.getValue(DtText.class).getText().replace("\\", "\\\\").replace("$", "\\$");

            // The from text is used as a regular expression. If it fails to compile, tempText
            // stays null and a null text is written to the target.
            tempText = targData.getValue(DtText.class).getText().replaceAll(
                    fromData.getValue(DtText.class).getText(),
                    replacement
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        ValueConverter.setValueToTarget(targ, new DtText(tempText));
    }


    public void updateUiDelayed(final Action2 action, final View widget) {
        int delayInSeconds;
        // A parameter that is not only digits falls back to 10.
        if (NumberUtils2.isDigitsOnly(action.getParameter()))
            delayInSeconds = Integer.valueOf(action.getParameter());
        else
            delayInSeconds = 10;


        // The key stays pending until the posted runnable runs on the UI thread. If there is no
        // current activity at that point, it is never removed here.
        actionRunner.addPendingKey(action.getId());

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Activity activity = LayoutActivity.currentInstance;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            getActionRunner(WidgetActions.this).removePending(action.getId());
                            getActionRunner(WidgetActions.this).runActions(getActionRunner(WidgetActions.this).breakActions, widget);
                        }
                    });
                }
            }
        }, delayInSeconds);


        ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, WidgetActions.logTag, "updateUIbreak delayed for " + delayInSeconds + " seconds.");
    }

    // Returns true if bluetooth is enabled, false otherwise
    public boolean isBluetoothEnabled(Action2 obrolioAction, View parent) {
        // The default adapter is null on devices without Bluetooth, which is reported as disabled.
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return myBluetoothAdapter != null && myBluetoothAdapter.isEnabled();
    }

    public void resetChronometer(Action2 obrolioAction, View parent) {
        GnWidgetDataChanges w = findWidget(obrolioAction, parent, obrolioAction.getParameter());
        if (w != null) {
            if (w instanceof GnChronometer) {
                ((GnChronometer) w).reset();
            }
        }
    }

    public void setTimePickerIs24Hour(Action2 obrolioAction, View view) {
        String paramId = obrolioAction.getParameter().split(",")[0];
        GnWidgetDataChanges widget = findWidget(obrolioAction, view, paramId);
        // The parameter has three parts: the widget id, the property name and the value. Only
        // "gn:is24HourFormat" after trimming is acted on, and any other name does nothing.
        String propName = resolveObrolioValue(obrolioAction, view, obrolioAction.getParameter().split(",")[1]).toString();
        GnValue propValue = resolveObrolioValue(obrolioAction, view, obrolioAction.getParameter().split(",")[2]);
        if (widget instanceof GnTimePicker) {
            TimePicker picker = ((GnTimePicker) widget);
            if (propName.trim().equals("gn:is24HourFormat"))
                picker.setIs24HourView(propValue.getValue(DtStatus.class).getStatus());
        } else if (widget instanceof GnDateTimePicker) {
            GnDateTimePicker dateTimewidget = ((GnDateTimePicker) widget);
            if (propName.trim().equals("gn:is24HourFormat"))
                dateTimewidget.setIs24HourView(propValue.getValue(DtStatus.class).getStatus());
        }

    }

    public boolean isFileAvailable(Action2 obrolioAction, View view) {
        GnValue fileName = findWidget(obrolioAction, view, obrolioAction.getParameter()).getData();
        if (fileName != null) {
            if (fileName.getDataType() == DataType.TEXT) {
                File f = AppDirectories.INSTANCE.getAttachmentsFolder();
                if (f.exists()) {
                    String[] allFiles = f.list();
                    for (String s : allFiles) {
                        // A file matches when its name starts with the text followed by a dot. For
                        // example, "report" matches "report.pdf" and "report.tar.gz" but not
                        // "report2.pdf".
                        if (!(s.startsWith(fileName.getValue(DtText.class).getText() + ".")))
                            continue;
                        return true;
                    }
                }

            }

        }
        return false;
    }

    public boolean isCheckBoxChecked(Action2 obrolioAction, View parent) {
        // Only the first id is used. If it does not resolve to a CheckBox, the parent itself is
        // checked, and otherwise a warning ending in the action name is shown.
        ArrayList<String> idsArray = new ArrayList<String>(Arrays.asList(obrolioAction.getParameter().split(",")));
        View checkBoxWidget = null;
        if (idsArray.size() > 0) {
            checkBoxWidget = ViewUtils2.findViewAny(parent, idsArray.get(0));
        }
        if (checkBoxWidget != null && checkBoxWidget instanceof CheckBox) {
            if (((CheckBox) checkBoxWidget).isChecked()) {
                return true;
            }
        } else if (parent instanceof CheckBox) {
            if (((CheckBox) parent).isChecked()) {
                return true;
            }
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxCheckBoxWrongAction") + obrolioAction.getName());
        }
        return false;
    }

    public void resetVariables2(Action2 action, View parent) {
        long execId = System.currentTimeMillis();
        widgetId(parent);

        String paramString = action.getParameter();
        ArrayList<String> resetTargets = null;
        String resetTargetsString = null;
        boolean exclude = false;

        // Accepted forms are "exclude;a,b", "<other>;a,b" and "a,b". Any first part other than
        // "exclude" selects include mode. The variable prefix is removed from the names before
        // they are split.
        if (paramString.contains(";")) {
            try {
                if (paramString.split(";")[0] != null && paramString.split(";")[0].equals("exclude")) {
                    exclude = true;
                }
                resetTargetsString = paramString.trim().replace(ResourcePaths.VARIABLE_PREFIX, "").split(";")[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            resetTargetsString = paramString.trim().replace(ResourcePaths.VARIABLE_PREFIX, "");
        }

        if (resetTargetsString == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "resetVariables() resetTargets variable is null!");
            return;
        }

        // An empty target list resets every variable, even in exclude mode.
        resetTargets = new ArrayList<String>();
        //empty string -> list of resetTargets may be empty
        if (!resetTargetsString.equals(""))
            resetTargets = new ArrayList<String>(Arrays.asList(resetTargetsString.split(",")));

        if (StorageManager.getInstance().getVariables() == null) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "resetVariables() StorageHandler.getInstance().getVariables() is null!");
            return;
        }

        HashMap<String, Variable> allVars = (HashMap<String, Variable>) StorageManager.getInstance().getVariables();


        //list of resetTargets is empty - set all variables to default values
        if (resetTargets.size() == 0) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Setting all variables to default values");
            for (Map.Entry<String, Variable> var : allVars.entrySet()) {
                Variable v = var.getValue();
                v.setData(v.getDefaultValue());
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Variable reset: " + var.getKey() + ", default value set: " + v.getDefaultValue());
            }
        }
        //set all variables which are in resetTargets to default values
        else if (!exclude) {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Setting all variables which are set as targets");
            for (String trg : resetTargets) {
                Variable var = allVars.get(trg);
                // Names that are not stored variables are skipped.
                if (var == null) continue;
                var.setData(var.getDefaultValue());
                ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Variable reset: " + trg + ", default value set: " + var.getDefaultValue());
            }
        }
        //set all variables which are NOT in resetTargets to default values
        else {
            ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Setting all variables which are NOT set as targets");
            for (Map.Entry<String, Variable> var : allVars.entrySet()) {
                String varKey = var.getKey();
                // In exclude mode, every variable whose key is not listed is reset.
                if (!resetTargets.contains(varKey)) {
                    var.getValue().setData(var.getValue().getDefaultValue());
                    ObrolioLogger.log(ObrolioLogger.LogGroup.ACTION, logTag, "Variable reset: " + varKey + ", default value set: " + var.getValue().getDefaultValue());
                }
            }
        }
    }

    public boolean validateAndFocus(View parent, String validationWidgetHierarchy) {
        // Insertion order is kept, so the first invalid view is the first one in the listed or
        // layout order.
        Set<View> widgetHierarchy = new LinkedHashSet<>();
        if (validationWidgetHierarchy == null || validationWidgetHierarchy.equals("")) {
            widgetHierarchy = new LinkedHashSet<>(ViewUtils2.getViewsUnder(getLayoutItems(), parent));
        } else {
            boolean hasScrollChild = false;
            String[] hierarchyList = validationWidgetHierarchy.split(",");
            ArrayList<String> idList = new ArrayList<String>(Arrays.asList(hierarchyList));
            for (String id : idList) {
                View foundView = ViewUtils2.findViewAny(parent, id);
                if (foundView != null) {
                    widgetHierarchy.add(foundView);
                    if (foundView instanceof ScrollView) {
                        if (!hasScrollChild) {
                            hasScrollChild = true;
                        }
                    }
                }
            }
            // If no ScrollView id was listed, every ScrollView under the parent is added so there
            // is something to scroll when focusing.
            if (!hasScrollChild) {
                ArrayList allCurrentItems = getLayoutItems();
                List<View> currentViewUnderParent = (List<View>) ViewUtils2.getViewsUnder(allCurrentItems, parent);

                for (View view : currentViewUnderParent) {
                    if (view instanceof ScrollView) {
                        widgetHierarchy.add(view);
                    }
                }
            }
        }

        // The loop runs over a copy because widgetHierarchy is reassigned inside it. If several
        // questionnaires are listed, the last one replaces the whole set with the views under it.
        Set<View> questWidgetHierarchy = new LinkedHashSet<>(widgetHierarchy);
        for (View currentWidget : questWidgetHierarchy) {
            if (currentWidget instanceof GnQuestionnaire) {
                GnQuestionnaire quest = (GnQuestionnaire) currentWidget;
                Set<View> quesFilteredWidgetHierarchy = new LinkedHashSet<>(ViewUtils2.getViewsUnder(getLayoutItems(), quest));
                widgetHierarchy = new LinkedHashSet<>(quesFilteredWidgetHierarchy);
            }

        }
        boolean isValid = true;
        View firstInvalidView = null;
        String firstErrorMessage = "";
        int validationErrors = 1;
        ScrollView myScrollView = null;
        ValidationManager validationManager = new ValidationManager(this.actionRunner);
        for (View widget : widgetHierarchy) {
            // The last non-questionnaire ScrollView in order becomes the scroll target.
            if (widget instanceof ScrollView && !(widget instanceof GnQuestionnaire))
                myScrollView = ((ScrollView) widget);
            // The focus trigger is disabled on every edit text visited during validation and is
            // not re-enabled in this method.
            if (widget instanceof GnEditText) {
                ((GnEditText) widget).setDisableFocusTrigger(true);
                if (((GnEditText) widget).isNfcActionLostFocus())
                    ((GnEditText) widget).setCleanAction(true);
            }
            if (widget instanceof GnAutoCompleteTextView)
                ((GnAutoCompleteTextView) widget).setDisableFocusTrigger(true);
            if (widget.getTag() != null && StringHelper.hasMapKey("gn:act_validate", widget.getTag())
                    ) {
                String errorMessage = validationManager.getValidationError(widget);

                // Only a non-null message counts as a failure. An empty message marks the widget
                // invalid without adding text or using one of the six message slots.
                if (errorMessage != null || (errorMessage != null && errorMessage.equals(""))) {
                    if (widget instanceof GnDropDown)
                        ((GnDropDown) widget).validationError(true);
                    // At most six messages are joined with "<BR/><BR/>". The seventh adds a single
                    // "..." once, and later failures only advance the counter. For example, nine
                    // failures show six messages followed by "...".
                    if (validationErrors <= 6) {
                        if (errorMessage.equals(""))
                            firstErrorMessage += "";
                        else {
                            firstErrorMessage += validationManager.getValidationError(widget);
                            // No separator follows the sixth message. The seventh branch adds its
                            // own separator before "...".
                            if (!firstErrorMessage.equals("") && validationErrors < 6)
                                firstErrorMessage = firstErrorMessage + "<BR/><BR/>";
                            validationErrors++;
                        }
                    } else {
                        if (validationErrors == 7)
                            firstErrorMessage = firstErrorMessage + "<BR/><BR/>...";
                        validationErrors++;
                    }

                    // Only the first failing widget in order is kept for focus and scrolling.
                    // Later failures only add to the message.
                    if (firstInvalidView == null)
                        firstInvalidView = widget;
                    isValid = false;
                }
            }

        }

        //focus first invalid view
        if (firstInvalidView != null) {

            if (firstInvalidView.isFocusable())
                firstInvalidView.requestFocus();

            //scroll to first invalid view
            final View focusTarget = firstInvalidView;
            final ScrollView scroll = myScrollView;
            final View view = parent;
            ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);
                    int screenHeight = view.getRootView().getHeight();

                    // This is the root height minus the visible frame height. For example, a root
                    // of 1920 and a visible frame of 1200 gives 720, so nothing is scrolled.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    if (keypadHeight < 500) {

                        if (focusTarget instanceof GnCaptureSignature && focusTarget.getParent() != null) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    int y = ((View) focusTarget.getParent()).getTop() + focusTarget.getTop();
                                                                                    scroll.scrollTo(0, y);
                                                                                }
                                                                            }, 10

                            );
                            // The listener removes itself only after the signature case has been
                            // handled. In every other case it stays registered.
                            if (scroll != null)
                                scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }

                }
            };
            // The listener is registered only when a ScrollView was found, so the layout callback
            // never sees a null scroll view there.
            if (myScrollView != null)
                myScrollView.getViewTreeObserver().addOnGlobalLayoutListener(l);

            // Posting to the main looper runs the scroll and focus after the current layout work.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {


                        if (focusTarget instanceof GnDropDown && (View) focusTarget.getParent() != null && (View) focusTarget.getParent().getParent() != null && (View) focusTarget.getParent().getParent() instanceof ListView && (View) focusTarget.getParent().getParent() instanceof GnTableView) {               //DROPDOWN INSIDE TABLEVIEW
                            int y = ((View) focusTarget.getParent()).getTop() + focusTarget.getTop();
                            scroll.scrollTo(0, y);
                        } else if (focusTarget instanceof GnCaptureSignature && (View) focusTarget.getParent() != null) {                       //SIGNATURE
                            int y = ((View) focusTarget.getParent()).getTop() + focusTarget.getTop();
                            scroll.scrollTo(0, y);
                        } else if ((focusTarget instanceof GnMediaAction || focusTarget instanceof GnDropDown) && (View) focusTarget.getParent() != null && (View) focusTarget.getParent().getParent() != null && (View) focusTarget.getParent().getParent() instanceof GnQuestionnaire) {
                            int y = ((View) focusTarget.getParent().getParent()).getTop() + focusTarget.getTop();
                            scroll.scrollTo(0, y);
                        } else {
                            if (scroll != null)
                                focusTarget.getParent().requestChildFocus(focusTarget, focusTarget);
                        }

                    if (focusTarget instanceof Button) {
                        focusTarget.setFocusableInTouchMode(true);
                        hideKeyboard();
                    }

                    if (focusTarget.isFocusable()) {
                        focusTarget.requestFocus();
                    } else if (focusTarget instanceof GnEditText) {
                        View editText = (((GnEditText) focusTarget).getEditText());
                        if (editText.isFocusable())
                            editText.requestFocus();
                    } else if (focusTarget instanceof GnAutoCompleteTextView) {
                        View autoText = (((GnAutoCompleteTextView) focusTarget).getAutoCompleteTextView());
                        if (autoText.isFocusable())
                            autoText.requestFocus();
                    }

                }
            });
        }

        //DISPLAY ERROR MESSAGES
        if (!(firstInvalidView instanceof EditText) && !(firstInvalidView instanceof GnEditText && ((GnEditText) firstInvalidView).getEditText().isFocusable())) {

            if (!firstErrorMessage.equals("")) {
                // The number 10 is the length of "<BR/><BR/>", so a trailing separator is removed
                // before display.
                if (firstErrorMessage.endsWith("<BR/><BR/>"))
                    firstErrorMessage = firstErrorMessage.substring(0, firstErrorMessage.length() - 10);
                DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.WARNING, null, firstErrorMessage.trim(), ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorDialogOk"), null, null);
            }

        }
        return isValid;
    }

    public void fillDropdown(Action2 obrolioAction, View view) {
        final long time = System.currentTimeMillis();

        GnWidgetDataChanges dropdown = findWidget(obrolioAction, view, obrolioAction.getParameter());

        if (obrolioAction.getParameter() != null && obrolioAction.getParameter().length() > 0) {
            String dUID = StringHelper.getMapValueTrimmed("android:id", view.getTag());
            if (dUID == null || (view.getTag() != null && !dUID.equals(obrolioAction.getParameter()))) {
                dropdown = findWidget(obrolioAction, view, obrolioAction.getParameter());
            }
        }
        // Both timings are logged in seconds (elapsed milliseconds / 1000.0).
        ObrolioLogger.log(ObrolioLogger.LogGroup.SPEED, logTag, "fillDropdown START: " + (System.currentTimeMillis() - time) / 1000.0);
        String s = StringHelper.getMapValueTrimmed("gn:s_sourceType", view.getTag());
        // Data is cleared only when the source type is missing or local. Other source types are
        // left untouched.
        if (s == null || s.equals(GnDropDown.SOURCE_TYPE_LOCAL))
            dropdown.setData(null);
        ObrolioLogger.log(ObrolioLogger.LogGroup.SPEED, logTag, "fillDropdown END: " + (System.currentTimeMillis() - time) / 1000.0);
    }

    public boolean isMobileDataOn(Action2 obrolioAction, View parent) {

        ContentResolver contentResolver = StorageManager.getInstance().getContext().getContentResolver();
        // If the setting is missing, the default of 1 reports mobile data as on.
        int state = Settings.Secure.getInt(contentResolver, "mobile_data", 1);
        return state == 1 ? true : false;
    }

    public void resetWidgets(Action2 action, View view) {
        //params: comma separated widget ids
        String[] params = action.getParameter().split(",");

        for (String p : params) {
            GnWidgetDataChanges widget = findWidget(action, view, p);
            // Ids that do not resolve, or widgets that cannot be reset, are skipped without
            // logging.
            if (widget instanceof GnResetWidget) {
                ((GnResetWidget) widget).resetWidget();
            }
        }
    }


    /**
     * Validates single widget with the ValidationManager.
     *
     * @param widget widget to validate
     * @return True if widget contains valid value.
     * False otherwise.
     */
    public boolean isWidgetValid(View widget) {
        ValidationManager validationManager = new ValidationManager(this.actionRunner);
        boolean answer = validationManager.validate(widget);
        return answer;
    }

    public void controlLoop(Action2 action, View parent) {
        String parameter = action.getParameter();
        // An empty parameter adds a pending key, "while" pauses the runner and "forEach" marks it
        // busy. Any other value does nothing.
        if (parameter.equals("")) {
            actionRunner.addPendingKey(action.getId());
        } else if (parameter.equals("while")) {
            actionRunner.isPaused = true;
        } else if (parameter.equals("forEach")) {
            actionRunner.isBusy = true;
        }
    }

    public enum TimeZoneMode {
        GMT,
        NO_GMT,
        LOCAL
    }


    public static ProgressDialog progressDialog;
    public static boolean busy = false;
    Handler handler;
    DataSourceRef callbackHandler;
    private final HashMap cache = new HashMap();
    private int state = Defaults.NONE;
    boolean enabled = true;
    private ActionRunner actionRunner;
    private int counter;
}
