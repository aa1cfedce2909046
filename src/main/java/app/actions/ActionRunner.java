/*
 * Turns action attributes stored in widget tag maps into listener bindings, and runs the actions
 * that those listeners or screen events produce. bindEvent looks an attribute name up in
 * eventActions and attaches the matching listener or text watchers. resolveAction dispatches a
 * single Action2 by name, either to a WidgetActions method or, for event-style names, back through
 * resolve and executeActions to run the nested script. evaluateIf runs each condition action,
 * reads its outcome from the shared lastResult field and combines the outcomes in an mXparser
 * expression to choose the true or false list, while pendingKeys lets a running loop stop the list
 * that contains it and breakActions collects the tail of a list at a break point. Screen helpers
 * walk the views of the pager's current page to run lifecycle hooks and tag-defined handlers for
 * back, reload, pause and resume, and startDelayedRun hands a list to DelayedRunner so it runs
 * later on the main thread.
 */
package app.actions;

import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.layout.ViewCache;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import app.log.AppLogger;
import app.auth.WidgetChangeRegistry;
import app.database.schema.BackupManager;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.SignalRowFilter;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.util2.XmlResourceParser;
import app.validation2.ValidationManager;

import app.actionmodel.Action2;
import app.actionmodel.ActionList;
import listeners.AsyncResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

/**
 * Singleton that binds widget events to listeners and resolves the actions triggered by them.
 */

public class ActionRunner implements AsyncResultListener {

/**
 * Selects which tag key restoreBack scans: ALL looks for gn:act_setBack, LOGIC for
 * gn:act_setGoLayoutBack and HARDWARE for gn:act_setHardwareBack. ALL runs only the setBack
 * handlers, not the other two.
 */
public enum BackScope { HARDWARE, LOGIC, ALL }

/**
 * Holds the most recent non-empty list parsed by resolveWithParent; an empty parse leaves the
 * previous list here untouched.
 */
public ActionList lastActions;
public List pendingItems = new ArrayList<>();
/**
 * Collects, in order, every action that followed a gn:act_updateUIbreak, gn:act_breakPoint or
 * gn:act_disableWidget in a list run by executeActions. It is created on first use, and each later
 * break appends to it rather than replacing it.
 */
public ActionList breakActions;
/**
 * Holds the boolean outcome of the last condition-style action, written by resolveAction branches
 * such as gn:act_isChecked and read by evaluateIf right after each condition runs. Branches that
 * do not assign it leave the previous value in place, and an unknown action name sets it to false.
 */
boolean lastResult = false;
/**
 * Holds the keys of action lists that have asked the current run to stop. executeActions checks it
 * before every action and, when it stops, empties the whole set rather than one key.
 */
private Set pendingKeys = new HashSet<>();
/**
 * blockBack is set to true by the gn:act_blockBack action, and this class never resets it to
 * false.
 */
public boolean isBusy = false, isPaused = false, blockBack = false;
/**
 * These are the listener kinds used as values in eventActions; bindEvent compares against them
 * with equals, so each name has to differ from the others.
 */
private static String
        TAG                = "ActionRunner",
        //widget types
        clickListener      	  = "OnClickListener",
        longClickListener     = "OnLongClickListener",
        gnEditTextChangeListener = "OnGnEditTextChangeListener",
        radioCheckListener = "OnRadioCheckListener",
        bleReadListener = "OnBLEReadListener",
        databaseChangeListener = "OnDatabaseChangeListener",
        touchListener         = "OnTouchListener",
        qrReadListener        = "QrReadListener",
        gpsReadListener       = "GpsReadListener",
        nfcReadListener 	  = "OnNfcReadListener",
        wifiReadListener      = "OnWiFiReadListener",
        btReadListener        = "OnBTReadListener",
        gsmReadListener  	  = "OnGSMReadListener",
        itemSelectedListener  = "OnItemSelectedListener",
autoCapitalizeListener = "AutoCapitalizeListener",
        autoListener          = "AutoListener",
        checkListener         = "OnCheckListener",
        imeListener           = "ImeListener";
/**
 * Global switch read from the autoCapitalize entry of common.xml when the singleton is built. When
 * true, bindEvent forces capitalization on every GnEditText and GnAutoCompleteTextView it binds.
 */
private boolean autoCapitalize = false;
/**
 * Maps an action attribute name to the listener kind that bindEvent attaches for it. Several names
 * share the click kind. Kinds with no branch in bindEvent, such as the NFC, GPS, Wi-Fi, BT, BLE,
 * GSM, QR and IME readers, bind nothing there, and bindEvent ignores any name absent from the map.
 */
public static Map eventActions = new HashMap();
static {
    // The map is filled once when the class loads. gn:act_validate maps to the auto kind, which
    // attaches text watchers or an item listener instead of a click listener.
    eventActions.put("gn:act_toLayoutClick", clickListener);
    eventActions.put("gn:act_toLayoutLongClick", longClickListener);
    eventActions.put("gn:act_toLayoutSwipe", touchListener);
    eventActions.put("gn:act_data_write", clickListener);
    eventActions.put("gn:act_update", clickListener);
    eventActions.put("gn:act_query", clickListener);
    eventActions.put("gn:act_queryItemSelect", itemSelectedListener);
    eventActions.put("gn:act_pull_from_server", clickListener);
    eventActions.put("gn:act_push_to_server", clickListener);
    eventActions.put("gn:act_setOnNfc", nfcReadListener);
    eventActions.put("gn:act_setOnGps", gpsReadListener);
    eventActions.put("gn:act_setOnWiFi", wifiReadListener);
    eventActions.put("gn:act_setOnBT", btReadListener);
    eventActions.put("gn:act_setOnBLE", bleReadListener);
    eventActions.put("gn:act_setOnGSM", gsmReadListener);
    eventActions.put("gn:act_toLayoutItemSelect", itemSelectedListener);
    eventActions.put("gn:act_setClick", clickListener);
    eventActions.put("gn:act_setLongClick", longClickListener);
    eventActions.put("gn:act_setItemSelect", itemSelectedListener);
    eventActions.put(GnLogin.ACTION_TO_LAYOUT_LOGIN, GnLogin.ACTION_TO_LAYOUT_LOGIN);
    eventActions.put("gn:act_validate", autoListener);
    eventActions.put("gn:act_validateScreen", clickListener);
    eventActions.put("gn:act_goLayoutBack", clickListener);
    eventActions.put("gn:act_setCheck", checkListener);
    eventActions.put("gn:act_setOnQr", qrReadListener);
    eventActions.put("gn:imeOptions", imeListener);
    eventActions.put("gn:act_setOnDbChange", databaseChangeListener);
    eventActions.put("gn:autoAdjustHeight", gnEditTextChangeListener);
    eventActions.put("gn:act_setRadioCheck", radioCheckListener);
    eventActions.put("gn:autoCapitalize", autoCapitalizeListener);
}
/**
 * The single instance, created lazily by getInstance.
 */
private static ActionRunner instance;
/**
 * Performs the work for most action names; it is built with a reference back to this runner.
 */
private WidgetActions helper;

/**
 * Only getInstance calls this, so the settings file is read once, on the first getInstance call.
 */
private ActionRunner() {
    this.helper = new WidgetActions(this);
    String sAutoCapitalize = XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "autoCapitalize");
    // Boolean.parseBoolean yields false for a missing entry or for any text other than true in any
    // letter case, so auto capitalization stays off unless the setting says true.
    autoCapitalize = Boolean.parseBoolean(sAutoCapitalize);
}

/**
 * Attaches a fresh composite watcher holding a CapitalizeWatcher to the inner text field of a
 * GnAutoCompleteTextView or GnEditText, but only when that widget's isAutoCapitalize flag is
 * already true. Any other view, or a widget with the flag off, is left untouched and the composite
 * is dropped.
 */
private void setupAutoCapitalize(WidgetListeners listeners, View view) {
    WidgetListeners.CompositeTextWatcher composite = listeners.new CompositeTextWatcher();
    if (view instanceof GnAutoCompleteTextView) {
        GnAutoCompleteTextView gnAutoCompleteTextView = (GnAutoCompleteTextView) view;
        if (gnAutoCompleteTextView.isAutoCapitalize) {
            composite.addWatcher(listeners.new CapitalizeWatcher());
            gnAutoCompleteTextView.getAutoCompleteTextView().addTextChangedListener(composite);
        }
    } else if (view instanceof GnEditText) {
        GnEditText gnEditText = (GnEditText) view;
        if (gnEditText.isAutoCapitalize) {
            composite.addWatcher(listeners.new CapitalizeWatcher());
            gnEditText.getEditText().addTextChangedListener(composite);
        }
    }
}

/**
 * Tests the part of the name after its first ten characters, which is exactly the length of
 * gn:act_set. For gn:act_set2 it tests 2 and returns true; for gn:act_setOnDate it tests OnDate
 * and returns false. A name shorter than ten characters makes substring throw.
 */
private boolean checkPrefixed(String word) {
    return NumberUtils2.isDigitsOnly(word.substring(10));
}

/**
 * Creates the runner on the first call and returns that same instance on every later call.
 */
public static ActionRunner getInstance() {
    if (instance == null) {
        instance = new ActionRunner();
    }
    return instance;
}

/**
 * Calls backLoad on every GnWidgetLifeCycle view that collectSelfAndChildren gathers from the
 * pager's current page.
 */
public void backLoadWidgets(LayoutActivity layoutActivity) {
    List views = null;
    if (layoutActivity.viewPager != null && layoutActivity.viewPager.getChildCount() > 0) {
        views = ViewUtils2.collectSelfAndChildren((ViewGroup) layoutActivity.viewPager.getCurrentView(), new ArrayList());
    }
    // views stays null when the pager is absent or has no children, so the method returns without
    // touching any widget.
    if (views == null) return;
    for (View view : (List<View>) views) {
        if (view instanceof GnWidgetLifeCycle) {
            ((GnWidgetLifeCycle) view).backLoad();
        }
    }
}

/// Register listeners for specified widgets based on specified actionType
public void bindEvent(final View view, final String actionType, final String arg) {

    // Every listener and watcher created below is an inner object of this one WidgetListeners,
    // which is built per call, so separate bindEvent calls do not share it.
    final WidgetListeners p = new WidgetListeners(this);

    // With the global setting on, the widget flag is forced to true before setupAutoCapitalize
    // runs, because that method attaches the capitalize watcher only when the flag is already set.
    if (autoCapitalize) {
        //the global setting forces auto capitalization on all text widgets
        if (view instanceof GnEditText) {
            ((GnEditText) view).isAutoCapitalize = true;
        }
        if (view instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) view).isAutoCapitalize = true;
        }
        setupAutoCapitalize(p, view);
    }

    // Runs for a GnBankDetails whose gn:act_validate entry is missing, or whose trimmed value
    // neither starts with [name:RequiredValidator] nor contains [inputType=IBAN]. A value of
    // [name:TextValidator], for example, is replaced. A RequiredValidator value, or one that
    // already has the IBAN input type, is kept and gets no watcher here.
    if ((view instanceof GnBankDetails && !StringHelper.hasMapKey("gn:act_validate", view.getTag()))
    || (view instanceof GnBankDetails && StringHelper.hasMapKey("gn:act_validate", view.getTag())
        && !StringHelper.getMapValueTrimmed("gn:act_validate", view.getTag()).startsWith("[name:RequiredValidator]")
                && !StringHelper.getMapValueTrimmed("gn:act_validate", view.getTag()).contains("[inputType=IBAN]"))) {

        // The tag must be a HashMap for this cast to succeed. The entry is written into the
        // widget's own tag, so later lookups of gn:act_validate on this view see the IBAN
        // validator.
        HashMap map = (HashMap) view.getTag();
        map.put("gn:act_validate", "[name:TextValidator],[inputType=IBAN]");

        //the bank details watchers are bound with a delay
       final WidgetListeners.CompositeTextWatcher ibanComposite = p.new CompositeTextWatcher();
        // One composite is shared by the IBAN and BIC fields, so typing in either triggers the
        // same delayed validation event. The post goes to the main looper of the StorageManager
        // context, and text set on either field before the 50 ms delay has passed reaches no
        // watcher.
        Handler handler = new Handler(StorageManager.getInstance().getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                ibanComposite.addWatcher(p.new DelayedEventWatcher("gn:act_validate", "[name:TextValidator],[inputType=IBAN]", view));
                ((GnBankDetails) view).getGnEditTextIBAN().getEditText().addTextChangedListener(ibanComposite);
                ((GnBankDetails) view).getGnEditTextBIC().getEditText().addTextChangedListener(ibanComposite);
            }
        }, 50);
    }

    // The action type is looked up again for each branch test. A type missing from eventActions
    // binds nothing, and only the first branch whose kind matches is bound.
    if (eventActions != null && eventActions.get(actionType) != null) {
        if (((String) eventActions.get(actionType)).equals(clickListener)) {
            // setOnClickListener replaces any click listener set earlier on the view, so the last
            // bindEvent call with a click-kind action wins.
            view.setOnClickListener(p.new HideKeyboardClickListener(actionType, arg));
        } else if (((String) eventActions.get(actionType)).equals(longClickListener)) {
            // A later long-click binding likewise replaces an earlier one.
            view.setOnLongClickListener(p.new LongClickListener(actionType, arg));
        } else if (((String) eventActions.get(actionType)).equals(touchListener)) {
            // Swipe actions use a touch listener, which also replaces any earlier touch listener.
            // The item-selected kind that follows casts the view to AdapterView, so it throws
            // ClassCastException on any other widget, and it gives its listener a new
            // ValidationManager bound to this runner.
            view.setOnTouchListener(p.new SwipeTouchListener(actionType, arg));
        } else if (((String) eventActions.get(actionType)).equals(itemSelectedListener)) {
            ((AdapterView) view).setOnItemSelectedListener(p.new ItemSelectedListener(actionType, arg, new ValidationManager(this)));
        } else if (((String) eventActions.get(actionType)).equals(gnEditTextChangeListener)) {
            // For auto height, a GnEditText gets the AutoHeightWatcher only when
            // isAutoAdjustHeight is true, but the composite is attached either way. A
            // GnAutoCompleteTextView always gets the watcher, and other views get nothing.
            WidgetListeners.CompositeTextWatcher autoHeightComposite = p.new CompositeTextWatcher();
            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                if(gnEditText.isAutoAdjustHeight()) {
                    autoHeightComposite.addWatcher(p.new AutoHeightWatcher(gnEditText));
                }
                gnEditText.getEditText().addTextChangedListener(autoHeightComposite);
            } else if (view instanceof GnAutoCompleteTextView) {
                GnAutoCompleteTextView gnAutoCompleteTextView = (GnAutoCompleteTextView) view;
                autoHeightComposite.addWatcher(p.new AutoHeightWatcher(gnAutoCompleteTextView));
                gnAutoCompleteTextView.getAutoCompleteTextView().addTextChangedListener(autoHeightComposite);
            }

        } else if (((String) eventActions.get(actionType)).equals(autoListener)) {
            // For the auto kind, composite2 collects the watchers for one view. Which watchers are
            // added depends on the widget class, checked in the order EditText, GnEditText,
            // GnDropDown, GnBankDetails, and only the first class that matches is handled.
            WidgetListeners.CompositeTextWatcher composite2 = p.new CompositeTextWatcher();
            if (view instanceof EditText) {
                // A plain EditText gets the delayed event watcher attached at once, unlike the Gn
                // widgets below, which are wired 50 ms later.
                composite2.addWatcher(p.new DelayedEventWatcher(actionType, arg , view));
                ((EditText) view).addTextChangedListener(composite2);

            } else if (view instanceof GnEditText) {
                GnEditText _gnEditText = (GnEditText) view;
                // A data type value of phoneNumbers adds the platform phone number formatter with
                // a fixed region code, followed by a watcher that trims spaces in the GnEditText.
                if(_gnEditText.getDataType() != null && _gnEditText.getDataType().getValue().equals("phoneNumbers")) {
                    composite2.addWatcher(new PhoneNumberFormattingTextWatcher("DE"));
                    composite2.addWatcher(new WidgetListeners.SpaceTrimWatcher(_gnEditText));
                }
                // Input types are compared for exact equality, so only plain number (2), number
                // with the decimal flag (2 | 8192 = 8194) and number with the decimal and signed
                // flags (8194 | 4096 = 12290) qualify. Number with only the signed flag (4098), or
                // any type with an extra variation bit, gets no decimal watchers.
                if (_gnEditText.getEditText().getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        || _gnEditText.getEditText().getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
                                || _gnEditText.getEditText().getInputType() == InputType.TYPE_CLASS_NUMBER) {
                    // The separator watcher goes into the composite before the decimal limit
                    // watcher, so it sees each change first in the composite's list.
                    composite2.addWatcher(p.new DecimalSeparatorWatcher(view));
                    // check: maxNumberOfDecimals parameter stored in tag
                    if(StringHelper.hasMapKey("gn:maxNumberOfDecimals", view.getTag())) {
                        composite2.addWatcher(p.new DecimalLimitWatcher(view));
                    }
                }
                // Here the context is cast to LayoutActivity, so this path throws
                // ClassCastException if the StorageManager context is of another kind. The
                // composite is attached to the inner EditText only inside the 50 ms post, so the
                // phone, trim and decimal watchers also start working only then.
                Handler handler = new Handler(((LayoutActivity)StorageManager.getInstance().getContext()).getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        composite2.addWatcher(p.new DelayedEventWatcher(actionType, arg , view));
                        ((GnEditText) view).getEditText().addTextChangedListener(composite2);
                    }
                }, 50);

            } else if (view instanceof GnDropDown) {
                // A drop-down keeps any item-selected listener it already has, so an earlier
                // binding from an item-select action is not replaced by this validation listener.
                if(((AdapterView) view).getOnItemSelectedListener() == null){
                    ((AdapterView) view).setOnItemSelectedListener(p.new ItemSelectedListener(actionType, arg, new ValidationManager(this)));
                }
            } else if (view instanceof GnBankDetails) {
                // The IBAN field gets its own composite, with the IBAN watcher ahead of the
                // validation event watcher. The BIC field uses composite2 with only a validation
                // event watcher. Both are attached in the lambda posted 50 ms later.
                final WidgetListeners.CompositeTextWatcher ibanComposite = p.new CompositeTextWatcher();
                Handler handler = new Handler(StorageManager.getInstance().getContext().getMainLooper());

                Runnable runnable = () -> {
                    ibanComposite.addWatcher(p.new IbanTextWatcher(((GnBankDetails) view).getGnEditTextIBAN().getEditText()));
                    ibanComposite.addWatcher(p.new DelayedEventWatcher(actionType, arg, view));
                    composite2.addWatcher(p.new DelayedEventWatcher(actionType, arg, view));
                    ((GnBankDetails) view).getGnEditTextIBAN().getEditText().addTextChangedListener(ibanComposite);
                    ((GnBankDetails) view).getGnEditTextBIC().getEditText().addTextChangedListener(composite2);
                };
                handler.postDelayed(runnable, 50);
            }
        } else if (((String) eventActions.get(actionType)).equals(autoCapitalizeListener)) {
            // The gn:autoCapitalize attribute attaches the capitalize watcher only if the widget's
            // own isAutoCapitalize flag is already set.
            setupAutoCapitalize(p, view);
        }  else if (((String) eventActions.get(actionType)).equals(checkListener)) {
            ((CheckBox) view).setOnCheckedChangeListener(p.new CheckedChangeListener(actionType, arg));
        }     else if (((String) eventActions.get(actionType)).equals(databaseChangeListener)) {
          //no listener is bound to the view for database changes
        }     else if (((String) eventActions.get(actionType)).equals(radioCheckListener)) {
            // A radio group is bound only when it is a GnRadioGroup that does not itself implement
            // OnCheckedChangeListener; a group that does gets no listener here.
            if (view instanceof GnRadioGroup
                && ! (view instanceof RadioGroup.OnCheckedChangeListener)) {
                ((GnRadioGroup) view).setOnCheckedChangeListener(p.new RadioGroupListener(actionType, arg, view));
            }
        }
     
    }
}

/**
 * Gives each lifecycle widget this runner as its global event handler; other views are ignored.
 */
public void setGlobalHandler(final View view) {
    if (view instanceof GnWidgetLifeCycle) {
        ((GnWidgetLifeCycle) view).setGlobalEventHandlerReference(this);
    }
}

/**
 * Mirrors backLoadWidgets by calling removeWidget on every GnWidgetLifeCycle view gathered from
 * the pager's current page. It does nothing when the pager is missing or empty.
 */
public void removeWidgets(LayoutActivity layoutActivity) {
    List views = null;
    if (layoutActivity.viewPager != null && layoutActivity.viewPager.getChildCount() > 0) {
        views = ViewUtils2.collectSelfAndChildren((ViewGroup) layoutActivity.viewPager.getCurrentView(), new ArrayList());
    }
    if (views == null) return;
    for (View view : (List<View>) views) {
        if (view instanceof GnWidgetLifeCycle) {
            ((GnWidgetLifeCycle) view).removeWidget();
        }
    }
}

/**
 * Runs one action against the view it came from. It needs the StorageManager context to be a
 * LayoutActivity and the action to be non-null, otherwise it only logs. While
 * BackupManager.restoring is set it logs and returns before any session entry is written. The name
 * is then matched against a long equals chain, only the first matching branch runs, and branches
 * that return a boolean store it in lastResult for evaluateIf.
 */
public void resolveAction(Action2 action, View view) {
    // Start time for the SPEED log lines. Elapsed milliseconds are divided by 1000.0, so a 250 ms
    // gap is logged as 0.25.
    long timer = System.currentTimeMillis();
    if (StorageManager.getInstance().getContext() != null
            && StorageManager.getInstance().getContext() instanceof LayoutActivity) {
        if (action != null) {
            // Source id for the session log, taken from the android:id entry of the view's tag
            // map; it stays not specified when the view or its tag is null.
            String src = "not specified";
            if (view != null && view.getTag() != null) {
                src = StringHelper.getMapValueTrimmed("android:id", view.getTag());
            }
            //actions are skipped while a restore is in progress
            if (BackupManager.restoring) {
                AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Restore in progress, action skipped: " + action.getName());
                return;
            }

            try {
                AppLogger.logAction(TAG, AppLogger.EventPhase.START, AppLogger.LogGroup.SESSION_TREE, src, action);
            } catch (Exception ex) {
                AppLogger.logAction(TAG, AppLogger.EventPhase.START, AppLogger.LogGroup.SESSION_TREE, src, action);
            }
            AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "actionResolver START " + (action.getName() != null ? action.getName() : "") + ": " + (System.currentTimeMillis() - timer)/1000.0);
            // Navigation names switch layouts through the helper and keep its result in
            // lastResult. The four fingerprint queries below all use executeAction and differ only
            // in the signal type they pass.
            if (action.getName().equals("gn:act_toLayoutClick") || action.getName().equals("gn:act_toLayoutLongClick") ||
                    action.getName().equals("gn:act_toLayoutSwipe")) {
                lastResult = helper.toLayoutSwitch(action, view);
            } else if (action.getName().equals("gn:act_queryWiFiFingerprint")) {
                lastResult = helper.executeAction(action, view, SignalRowFilter.SignalType.WIFI);
            } else if (action.getName().equals("gn:act_queryBTFingerprint")) {
                lastResult = helper.executeAction(action, view, SignalRowFilter.SignalType.BT);
            } else if (action.getName().equals("gn:act_queryBLEFingerprint")) {
                lastResult = helper.executeAction(action, view, SignalRowFilter.SignalType.BLE);
            } else if (action.getName().equals("gn:act_queryGSMFingerprint")) {
                lastResult = helper.executeAction(action, view, SignalRowFilter.SignalType.GSM);
            } else if (action.getName().equals("gn:act_developerTestingAction")) {
                helper.doNothing(action, view);
            } else if (action.getName().equals("gn:act_rawQueryToWidget")) {
                lastResult = helper.runKeyedQuery(action, view);
            } else if (action.getName().equals("gn:act_rawWriteValues")) {
                lastResult = helper.saveTargetsToTable(action, view);
            } else if (action.getName().equals("gn:act_rawQueryToWidgets")) {
                lastResult = helper.rawQuery(action, view, null);
            } else if (action.getName().equals("gn:act_rawUpdateValues")) {
                lastResult = helper.rawUpdate(action, view);
            } else if (action.getName().equals("gn:act_rawBulkUpdateValues")) {
                lastResult = helper.bulkUpdateRows(action, view);
            } else if (action.getName().equals("gn:act_loadPointer")) {
                helper.setPointerFromText(action, view);
            } else if (action.getName().equals("gn:act_hasTableRights")) {
                lastResult = helper.checkCrudAccess(action, view);
            } else if (action.getName().equals("gn:act_isChecked")) {
                lastResult = helper.isCheckBoxChecked(action, view);
            } else if (action.getName().equals("gn:act_saveToVariable")) {
                helper.saveToVariable(action, view);
            } else if (action.getName().equals("gn:act_table_exists")) {
                lastResult = helper.hasDataRequest(action, view);
            } else if (action.getName().equals("gn:act_copyDropdownSelectedArrayValue")) {
                helper.setTextFromDropdown(action, view);
            } else if (action.getName().equals("gn:act_getObrolioUserNameToTarget")) {
                helper.setUserName(action, view);
            } else if (action.getName().equals("gn:act_trigger")) {
                helper.triggerAction(action, view);
            } else if (action.getName().equals("gn:act_setAsync")) {
                helper.runInBackground(action, view);
            } else if (action.getName().equals("gn:act_setOnNfc")) {
                // NFC scanning starts only when helper.isEnabled() is true and the view's tag has
                // a gn:act_setOnNfc value. view.getTag() is read directly, so these reader
                // branches need a non-null view.
                if (helper.isEnabled() && StringHelper.getMapValueTrimmed("gn:act_setOnNfc", view.getTag()) != null) {
                    helper.onNfcScan(action, view);
                }
            } else if (action.getName().equals("gn:act_setOnWiFi")) {
                if (StringHelper.getMapValueTrimmed("gn:act_setOnWiFi", view.getTag()) != null) {
                    helper.scanWifi(action, view);
                }
            } else if (action.getName().equals("gn:act_setOnBT")) {
                if (StringHelper.getMapValueTrimmed("gn:act_setOnBT", view.getTag()) != null) {
                    helper.bluetoothScan(action, view);
                }
            } else if (action.getName().equals("gn:act_setOnBLE")) {
                if (StringHelper.getMapValueTrimmed("gn:act_setOnBLE", view.getTag()) != null) {
                    helper.startBleScan(action, view);
                }
            } else if (action.getName().equals("gn:act_setOnGSM")) {
                if (StringHelper.getMapValueTrimmed("gn:act_setOnGSM", view.getTag()) != null) {
                    helper.scanGsm(action, view);
                }

            } else if (action.getName().equals("gn:act_setOnGps")) {
                // Event-style names carry a nested action script as their value; resolve parses it
                // and executeActions runs it against the same view. When the script parses to
                // nothing, resolve returns null and executeActions returns at once, so an empty
                // handler does nothing.
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setOnFocusLost")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setOnQr")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_toLayoutItemSelect")) {
                // The selected drop-down entry must be a DropdownData. Its value becomes the
                // action value before the layout switch, and unlike the other navigation branch
                // the result is not stored in lastResult.
                action.setValue(((DropdownData) ((AdapterView) view).getSelectedItem()).getValue().toString());
                helper.toLayoutSwitch(action, view);
            } else if (action.getName().equals("gn:act_beforeLoad")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_afterLoad")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setClick")) {
                ActionList al = resolve(action);
                executeActions(al, view);
            } else if (action.getName().equals("gn:act_setLongClick")) {
                ActionList al = resolve(action);
                executeActions(al, view);
            } else if (action.getName().equals("gn:act_setItemSelect")) {
                ActionList al = resolve(action);
                executeActions(al, view);
            } else if (action.getName().equals("gn:act_setCheck")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }else if (action.getName().equals("gn:act_setRadioCheck")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }else if (action.getName().equals("gn:act_calculate")) {
                helper.calculate(action, view);
            }else if (action.getName().equals("gn:act_lockScreenOrientation")) {
                helper.setOrientation(action, view);
            } else if (action.getName().equals("gn:act_fill_dropdown")) {
                helper.fillDropdown(action, view);
            } else if (action.getName().equals("gn:act_convertTimestampToFormat")) {
                helper.convertTimestampToDateFormat(action, view);
            } else if (action.getName().equals("gn:act_copyDataFromRow")) {
                helper.copyValueBetweenWidgets(action.getValue(), view);
            } else if (action.getName().equals("gn:act_setViewState")) {
                helper.applyViewState(action.getValue(), view);
            } else if (action.getName().equals("gn:act_showDialog")) {
                helper.showListDialog(action, view);
            } else if (action.getName().equals("gn:act_showDateTimeDialog")) {
                helper.showDateTimeDialog(action, view);
            } else if (action.getName().equals("gn:act_setSrcImage")) {
                helper.setImageFromSource(action, view);
            } else if (action.getName().equals("gn:act_startChrono")) {
                helper.startChronometer(action, view);
            } else if (action.getName().equals("gn:act_resetChrono")) {
                helper.resetChronometer(action, view);
            } else if (action.getName().equals("gn:act_stopChrono")) {
                helper.stopChronometer(action, view);
            } else if (action.getName().equals("gn:act_setChrono")) {
                helper.setChronometerTime(action, view);
            }else if (action.getName().equals("gn:act_hideKeyboard")) {
                WidgetActions.hideKeyboard();
            }else if (action.getName().equals("gn:act_reloadAutoFilledWidgets")) {
                helper.clearEditTexts(action, view);
            }else if (action.getName().equals("gn:act_createObrolioShortcuts")) {
                helper.resetState();
            }
            else if (action.getName().equals("gn:act_setWinBgd")) {
                helper.setWindowBackground(action, view);
            } else if (action.getName().equals("gn:act_cleanWidgets")) {
                helper.applyToWidgets(action.getValue(), view);
            } else if (action.getName().equals("gn:act_updateLstRowColumnFromWidget")) {
                helper.setRowColumnId(action, view);
            } else if (action.getName().equals("gn:act_setBack") || action.getName().equals("gn:act_setGoLayoutBack")
                    || action.getName().equals("gn:act_setHardwareBack")) {
                // restoreBack builds actions with exactly these three names from tag values, so
                // back handling ends up running the nested script here.
                ActionList al = resolve(action);
                executeActions(al, view);
            } else if (action.getName().equals("gn:act_backLoad")) {
                ActionList al = resolve(action);
                executeActions(al, view);
            } else if (action.getName().equals("gn:act_setupWidget")) {
                ((GnWidgetLifeCycle) view).setupWidget();
            } else if (action.getName().equals("gn:act_rawQueryCountToTarget")) {
                lastResult = helper.runCountQuery(action, view);
            } else if (action.getName().equals(GnMediaAction.ACTION_SET_AFTER_MEDIA_TAKEN)) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK)) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setOnDeleteRowClick")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setAfterRowDeleted")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals(GnCaptureSignature.ACTION_SET_AFTER_SIGNATURE_TAKEN)) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals(GnCaptureSignatureEmbedded.ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN)) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_toast")) {
                helper.showToast(action, view);
            } else if (action.getName().equals("gn:act_widgetContent")) {
                lastResult = helper.compareWidgetContent(action, view);
            } else if (action.getName().equals("gn:act_isIdenticalFile")) {
                lastResult = helper.isFileCached(action, view);
            } else if (action.getName().equals("gn:act_storeFileInfo")) {
                lastResult = helper.storeFileTimestamp(action, view);
            } else if (action.getName().equals("gn:act_copyData")) {
                helper.copyWidgetData(action, view);
            } else if (action.getName().equals("gn:act_goLayoutBack")) {
                helper.goLayoutBack(action, view);
            } else if (action.getName().equals("gn:act_refreshEnListView")) {
                helper.refreshListView(action, view);
            } else if (action.getName().equals("gn:act_hideWidgets")) {
                helper.selectViews(action, view);
            } else if (action.getName().equals("gn:act_showWidgets")) {
                helper.collectTargetViews(action, view);
            } else if (action.getName().equals("gn:act_setSelectedItem")) {
                helper.selectItem(action, view);
            } else if (action.getName().equals("gn:act_break")) {
                helper.controlLoop(action, view);
            } else if (action.getName().equals("gn:act_updateUIbreak")) {
                helper.updateUiDelayed(action, view);
            } else if (action.getName().contains("gn:act_validate") && !action.getName().equals("gn:act_validateScreen")) {
                lastResult = helper.isWidgetValid(view);
            } else if (action.getName().equals("gn:act_validateScreen")) {
                lastResult = helper.validateAndFocus(view, action.getValue());
            } else if (action.getName().equals("gn:act_debug")) {
                helper.setDebugLogging(action, view);
            } else if (action.getName().equals("gn:act_sendEmail")) {
                helper.sendEmailWithDialog(action, view, action.getValue());
            } else if (action.getName().equals("gn:act_showProgressDialog")) {
                // The dialog is shown first. startDelayedRun then moves the action's nested list
                // to a worker that runs it about 500 ms later on the main thread, so the nested
                // actions do not run inside this call.
                helper.showProgressDialog(view, action);
                startDelayedRun(action, view);
            } else if (action.getName().equals("gn:act_hideProgressDialog")) {
                helper.dismissDialogs();
            } else if (action.getName().equals("gn:act_changeProgressDialog")) {
                // The progress update follows the same pattern: the dialog changes now and the
                // nested actions are deferred.
                helper.setProgress(action, view, null);
                startDelayedRun(action, view);
            }  else if (action.getName().equals("gn:act_widgetContentJoin")) {
                helper.copyTextFields(action, view);
            } else if (action.getName().equals("gn:act_showSingleChoiceDialog")) {
                helper.showDelayedToast(view, action);
            } else if (action.getName().equals("gn:act_nfcEnabled")) {
                helper.setEnabled(action.getValue());
            } else if (action.getName().equals("gn:event_afterAlertingDialogClosed")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }
            else if (action.getName().equals("gn:act_showYesNoDialog")) {
                helper.showYesNoDialog(action, view);
            }
            else if (action.getName().equals("gn:event_afterYesNoDialogYes")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }
            else if (action.getName().equals("gn:event_afterYesNoDialogNo")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:event_afterDropdownClosed")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_blockBack")) {
                // Only sets the flag; nothing in this branch reads it.
                blockBack = true;
            } else if (action.getName().equals("gn:act_scrollTo")) {
                helper.scrollToView(view, action);
            } else if (action.getName().equals("gn:act_performClick")) {
                helper.clickView(view, action);
            } else if (action.getName().equals("gn:act_disableWidget")) {
                helper.disableWidgetsAndDelay(action, view);
            } else if (action.getName().equals("gn:act_enableWidget")) {
                helper.enableWidgets(action, view);
            } else if (action.getName().equals("gn:act_callPhone")) {
                helper.callPhoneNumber(action, view);
            } else if (action.getName().equals("gn:act_sendEmailIntent")) {
                helper.sendEmailIntent(action, view);
            }
            else if (action.getName().equals("gn:act_getVariableToWidget") || action.getName().equals("gn:act_getVariable")) {
                //nothing is done for these action types
            } else if (action.getName().equals("gn:act_setVariable")) {
                helper.setVariableValue(action, view);
            } else if (action.getName().equals("gn:act_resetVariables")) {
                helper.resetVariables(action, view);
            } else if (action.getName().equals("gn:act_printVariable")) {
                //nothing is done for this action type
            } else if (action.getName().equals("gn:act_setTimestampToVar")) {
                helper.setTimestampToVariable(action, view);
            } else if (action.getName().equals("gn:act_blinkView")) {
                helper.blinkTextView(action, view);
            } else if (action.getName().equals("gn:act_set") || (action.getName().contains("gn:act_set") && checkPrefixed(action.getName()))) {
               ActionList actionList = resolve(action);
               executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setOnTypingStart")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }else if (action.getName().equals("gn:act_setOnTypingEnd")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }else if (action.getName().equals("gn:act_setOnScrollEnd")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_joinTextualValues")) {
                helper.joinTextualValues(action, view);
            } else if (action.getName().equals("gn:act_checkDoubleBack")) {
                lastResult = helper.confirmExit(action, view);
            } else if (action.getName().equals("gn:act_playSoundFromTarget")) {
                helper.playAudio(action, view);
            } else if (action.getName().equals("gn:act_nfcWidgetSoundChange")) {
                helper.setNfcFile(action, view);
            } else if (action.getName().equals("gn:act_changeText")) {
                helper.setText(action, view);
            } else if (action.getName().equals("gn:act_startFingerprint")) {
                helper.startLocationService(action, view);
            } else if (action.getName().equals("gn:act_stopFingerprint")) {
                helper.stopLocationService(action, view);
            }
            else if (action.getName().equals("gn:act_setOnDate")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }
            else if (action.getName().equals("gn:act_setOnDateTime")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            }
            else if (action.getName().equals("gn:act_isMiddleRow")) {
                lastResult = helper.isRowIndexInRange(action, view);
                } else if (action.getName().equals("gn:act_isLastRow")) {
                lastResult = helper.checkRowsCount(action, view);
            } else if (action.getName().equals("gn:act_rowsSize")) {
                helper.storeRowsSize(action, view);
            } else if (action.getName().equals("gn:act_getVariables")) {
                helper.setWidgetData(action, view);
            } else if (action.getName().equals("gn:act_getRow")) {
                helper.getRowValues(action, view);
            } else if (action.getName().equals("gn:act_addData")) {
                helper.addData(action, view);
            } else if (action.getName().equals("gn:act_getListDifferences")) {
                helper.mergeVariableData(action, view);
            } else if (action.getName().equals("gn:act_forEach")) {
                helper.forEachDataItem(action, view);
            } else if (action.getName().equals("gn:act_debug_print")) {
                helper.debugPrint(action, view);
            } else if (action.getName().equals("gn:act_getRowIndex")) {
                helper.findRowIndex(action, view);
            } else if (action.getName().equals("gn:act_removeRow")) {
                helper.removeRows(action, view);
            } else if (action.getName().equals("gn:act_addRow")) {
                helper.addRowFromSources(action, view);
            } else if (action.getName().equals("gn:act_updateRow")) {
                helper.updateRows(action, view);
            } else if (action.getName().equals("gn:act_getRowValues")) {
                helper.findRowValues(action, view);
            } else if (action.getName().equals("gn:act_saveQuestionnaire")) {
                lastResult = helper.saveQuestionnaire(action, view);
            } else if (action.getName().equals("gn:act_loadQuestionnaire")) {
                helper.loadQuestionnaire(action, view);
            } else if (action.getName().equals("gn:act_loadQuestionnaireAsync")) {
                helper.loadQuestionnaireAsync(action, view);
            } else if (action.getName().equals("gn:act_generateReport")) {
                lastResult = helper.generateReport(action, view);
            } else if (action.getName().equals("gn:act_isGPSActive")) {
                lastResult = WidgetActions.isGpsEnabled(action, view);
            } else if (action.getName().equals("gn:act_isWIFIActive")) {
                lastResult = helper.isWifiEnabled(action, view);
            } else if (action.getName().equals("gn:act_isNFCActive")) {
                lastResult = helper.isNfcEnabled(action, view);
            } else if (action.getName().equals("gn:act_isDATAActive")) {
                lastResult = helper.isMobileDataOn(action, view);
            } else if (action.getName().equals("gn:act_while")) {
                // The loop's own list key is registered before runLoop. The enclosing
                // executeActions therefore finds a pending key before its next action, clears the
                // set and stops, unless the key has been removed through removePending first. A
                // null list registers nothing.
                addPendingKey(action.getActionList());
                helper.runLoop(action, view);
            } else if (action.getName().equals("gn:act_sortListView")) {
                helper.sortWidgetData(action, view);
            } else if (action.getName().equals("gn:act_getTargetLength")) {
                helper.storeTextLength(action, view);
            } else if (action.getName().equals("gn:act_convertDatatype")) {
                helper.convertDatatype(action, view);
            } else if (action.getName().equals("gn:act_renameMediaFile")) {
                helper.renameMediaFile(action, view);
            } else if (action.getName().equals("gn:act_replaceText")) {
                helper.replaceText(action, view);
            } else if (action.getName().equals("gn:act_setDateTimeFormat")) {
                helper.setDateTimeFormat(action, view);
            } else if (action.getName().equals("gn:act_setFormat")) {
                helper.setFormat(action, view);
            } else if (action.getName().equals("gn:act_getUserData")) {
                helper.setAccountValue(action, view);
            } else if (action.getName().equals("gn:act_calculateDrivingDistance")) {
                helper.calculateDrivingDistance(action, view);
            } else if (action.getName().equals("gn:act_copyDataNew")) {
                helper.copyData(action, view);
            } else if (action.getName().equals("gn:act_beep")) {
                helper.playBeep(action, view);
            } else if (action.getName().equals("gn:act_vibrate")) {
                helper.vibrate(action, view);
            } else if (action.getName().equals("gn:act_serialToTarget")) {
                helper.fillDeviceId(action, view);
            } else if (action.getName().equals("gn:act_setTextColor")) {
                helper.setTextColor(action, view);
            } else if (action.getName().equals("gn:act_getLauncherSetting")) {
                helper.setLocale(action, view);
            }else if (action.getName().equals("gn:act_filterDistinctRows")) {
                helper.dedupeRows(action, view);
            }
            else if (action.getName().equals("gn:act_waehlerCustomSearchScreenList")) {
                helper.fillAvailableDevices(action, view);
            } else if (action.getName().equals("gn:act_meditaClientsList")) {
                helper.buildTourRoster(action, view);
            } else if (action.getName().equals("gn:act_meditaHideVisitedClients")) {
                helper.removeCompletedTourRows(action, view);
            } else if (action.getName().equals("gn:act_meditaFindEarliestTour")) {
                helper.fillTourRows(action, view);
            }  else if (action.getName().equals("gn:act_rawDelete")) {
                lastResult = helper.deleteRow(action, view);
            } else if (action.getName().equals("gn:act_service")) {
                helper.runService(action, view);
            } else if (action.getName().equals("gn:act_addServiceListener")) {
                helper.startService(action, view);
            } else if (action.getName().equals("gn:act_removeServiceListener")) {
                helper.enableServices(action, view);
            } else if (action.getName().equals("gn:act_getTextByRegex")) {
                helper.replaceWithRegex(action, view);
            } else if (action.getName().equals("gn:act_goToLoginScreen")) {
                helper.goLayoutHome(action, view);
            } else if (action.getName().equals("gn:act_showAndroidSetting")) {
                helper.openSettings(action, view);
            } else if (action.getName().equals("gn:act_getNominatimData")) {
                helper.reverseGeocode(action, view);
            } else if (action.getName().equals("gn:act_updateServiceListener")) {
                helper.startServices(action, view);
            } else if (action.getName().equals("gn:act_openAttachmentWithExternalApp")) {
                helper.openAttachment(action, view);
            } else if (action.getName().equals("gn:act_startTransactionMode")) {
                // Only switches StorageManager into transaction mode. The matching stop goes
                // through the helper, and its result lands in lastResult.
                StorageManager.getInstance().setTransactionMode(true);
            } else if (action.getName().equals("gn:act_stopTransactionMode")) {
                lastResult = helper.endTransaction(action, view);
            } else if (action.getName().equals("gn:act_setFocus")) {
                helper.setFocus(action, view);
            } else if (action.getName().equals("gn:act_getGeofence")) {
                helper.setNearestGeofence(action, view);
            } else if (action.getName().equals("gn:act_isWidgetLoaded")) {
                lastResult = helper.isQuestionnaireLoaded(action, view);
            } else if (action.getName().equals("gn:act_openGPSWithExternalApp")) {
                helper.openGpsLocation(action, view);
            } else if (action.getName().equals("gn:act_isRestoreInProgress")) {
                lastResult = helper.isSyncEnabled(action, view);
            } else if (action.getName().equals("gn:act_filterRows")) {
                helper.filterRows(action, view);
            } else if (action.getName().equals("gn:act_keepScreenOn")) {
                helper.setKeepScreenOn(action, view);
            } else if (action.getName().equals("gn:act_onResume")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_onPause")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_getAttachmentFromServer")) {
                helper.attachFilesFromRow(action, view);
            } else if (action.getName().equals("gn:act_getAttachmentUrlFromServer")) {
                helper.copyAttachmentsToColumn(action, view);
            } else if (action.getName().equals("gn:act_createPointer")) {
                helper.setPointerValue(action, view);
            } else if (action.getName().equals("gn:act_addPointerToAssignment")) {
                helper.addPointerToAssignment(action, view);
            } else if (action.getName().equals("gn:act_breakPoint")) {
                helper.breakPoint(action, view);
            } else if (action.getName().equals("gn:act_resumeDeleteRow")) {
                helper.resumeDeleteRow(action, view);
            } else if (action.getName().equals("gn:act_stopMediaReproduction")) {
                helper.stopMediaReproduction(action, view);
            } else if (action.getName().equals("gn:act_convertHtmlToPdf")) {
                helper.convertHtmlToPdf(action, view);
            } else if (action.getName().equals("gn:act_onConverHtmlToPdfComplete")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setAfterGalleryPhotoDeleted")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:event_onRowCreated")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:event_onRowUpdated")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_openGoogleMapsDriveRoute")) {
                helper.openGoogleMapsRoute(action, view);
            } else if (action.getName().equals("gn:act_updateWidgetAttribute")) {
                helper.setTimePickerIs24Hour(action, view);
            } else if (action.getName().equals("gn:event_onLauncherSettingChange")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_resetWidgets")) {
                helper.resetWidgets(action, view);
            } else if (action.getName().equals("gn:act_geocode")) {
                helper.geocode(action, view);
            }  else if (action.getName().equals("gn:act_setOnGeocodeFound")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:act_setOnGeoCodeNotFound")) {
                ActionList actionList = resolve(action);
                executeActions(actionList, view);
            } else if (action.getName().equals("gn:callWidgetEvent")) {
                helper.callWidgetEvent(action, view);
            } else if (action.getName().equals("gn:act_fileExists")) {
                lastResult = helper.isFileAvailable(action, view);
            } else if (action.getName().equals("gn:act_createTimestampFromDate")) {
                helper.createTimestampFromDate(action, view);
            } else if (action.getName().equals("gn:act_sortCollection")) {
                helper.sortRows(action, view);
            } else if (action.getName().equals("gn:act_getPhoneSettings")) {
                helper.getPhoneSettings(action, view);
            } else if (action.getName().equals("gn:act_convertTimestamp")) {
                helper.convertTimestamp(action, view);
            } else if (action.getName().equals("gn:act_sortCollection")) {
                helper.sortRows(action, view);
            } else if (action.getName().equals("gn:act_getAndroidBatteryLevel")) {
                helper.readBatteryLevel(action, view);
            } else if (action.getName().equals("gn:act_getCurrentScreenId")) {
                helper.fillCurrentScreenId(action, view);
            } else if (action.getName().equals("gn:act_getPreviousScreenId")) {
                helper.getPreviousScreenId(action, view);
            } else if (action.getName().equals("gn:act_setChecked")) {
                helper.setCheckBoxValue(action, view);
            } else if (action.getName().equals("gn:act_validators")) {
                helper.applyValidators(action, view);
            } else if (action.getName().equals("gn:act_listValidators")) {
                helper.listValidators(action, view);
            } else if (action.getName().equals("gn:act_isBLEActive")) {
                lastResult = helper.isBluetoothEnabled(action, view);
            } else if (action.getName().equals("gn:act_isBLEActive")) {
                lastResult = helper.isBluetoothEnabled(action, view);
            } else if (action.getName().equals("gn:act_enableTouch")) {
                helper.updateViewSet(action, view);
            } else if (action.getName().equals("gn:act_increment")) {
                helper.increment(action, view);
            } else if (action.getName().equals("gn:act_enableWidgetEvent")) {
                helper.enableWidgetEvent(action, view);
            } else if (action.getName().equals("gn:act_disableWidgetEvent")) {
                helper.disableWidgetEvent(action, view);
            } else if (action.getName().equals("gn:act_loadMedia")) {
                helper.setPictureFromSource(action, view);
            }else if (action.getName().equals("gn:act_terminateApp")) {
                helper.refreshLayoutActivity(action,view);
            }else if (action.getName().equals("gn:act_addRowsColumn")) {
                helper.addRowsColumn(action,view);
            } else if (action.getName().equals("gn:act_removeRowsColumn")) {
                helper.removeRowsColumns(action,view);
            } else if (action.getName().equals("gn:act_getGeofencedRows")) {
                helper.getGeofencedRows(action,view);
            } else if (action.getName().equals("gn:act_isNFCLogin")) {
                helper.recordNfcLogin(action, view);
            } else {
                // A name that no branch matches sets lastResult to false, is logged, and shows a
                // warning dialog with the localized missing-action text followed by the name.
                lastResult = false;
                AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "No action found, actionType :" + action.getName());
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxActionMissing") + action.getName());
            }
            // The end entries are written only on the path that reached dispatch; the restore
            // return, a null action and a wrong context all skip them.
            AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "actionResolver END " + action.getName() + ": " + (System.currentTimeMillis() - timer)/1000.0 );
            AppLogger.logAction(TAG, AppLogger.EventPhase.END, AppLogger.LogGroup.SESSION_TREE, src, action);
        } else {
            AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "Action is null");
        }
    } else {
        AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "StorageHandler.getInstance().getContext() is not LayoutActivity!");
    }
}

/**
 * Parses the action's own value, with the action as parent and no nested list passed in.
 */
public ActionList resolve(Action2 act) {
    return resolveWithParent(act, null);
}

/**
 * Parses parent.getValue() with ActionParser, passing act's nested list when act is given. A
 * non-empty result also becomes lastActions; an empty one returns null, which executeActions
 * treats as nothing to run.
 */
public ActionList resolveWithParent(Action2 parent, Action2 act) {
    ActionList events = ActionParser.parseActionsInto(parent.getValue(), parent, act, null, act != null ? act.getActionList() : null);
    if (events.size() > 0) {
        lastActions = events;
        return events;
    }
    return null;
}

/**
 * Mutates and returns the same list. Only the query string ACTION_QUERY is acted on: every action
 * named exactly ACTION_QUERY gets that string as its value, and any other query returns the list
 * unchanged.
 */
public ActionList applyQuery(ActionList al, String query) {
    List<String> actionsForSql = new ArrayList<>();
    actionsForSql.add("ACTION_QUERY");
    if (actionsForSql.contains(query)) {
        for (Action2 action : (Iterable<Action2>) al) {
            if (action.getName().equals(query)) {
                action.setValue(query);
            }
        }
    }
    return al;
}

/**
 * Runs one gn:act_if. Each condition action is resolved in order, with nested gn:act_if conditions
 * handled by recursion, and the lastResult it leaves is bound to the next letter as 1 or 0.
 * mXparser then evaluates the action's boolean operator text over those letters, and the true or
 * false list runs. The view must be non-null because its tag is read for logging.
 */
public void evaluateIf(Action2 action, View view) {
    List<Argument> arguments = new ArrayList<>();
    StringBuilder argumentsLog = new StringBuilder();
    // 97 is the character code of a, so the first condition is bound to a.
    char          pos        = (char) 97;
    AppLogger.logAction(TAG, AppLogger.EventPhase.START, AppLogger.LogGroup.SESSION_TREE, StringHelper.getMapValueTrimmed("android:id", view.getTag()), action);
    //pipes are escaped for the session tree log
    AppLogger.logEvent(TAG, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "expression", action.getBooleanOperators().replace("||", "\\|\\|"));

    //each condition result becomes a one-letter argument of the expression, 'e' is skipped
    for (Action2 arg : (Iterable<Action2>) action.getConditionActions()) {
        if (arg.getName().equals("gn:act_if")) {
            evaluateIf(arg, view);
        } else {
            resolveAction(arg, view);
        }
        // The result is read from lastResult after the call, so a condition whose branch never
        // assigns it contributes whatever the previous action left there.
        arguments.add(new Argument(String.valueOf(pos), (lastResult) ? 1 : 0));
        argumentsLog.append(" " + pos + " : " + arg.getName() + " | " + arg.getValue() + " ; ");
        AppLogger.logEvent(TAG, AppLogger.EventPhase.IP, AppLogger.LogGroup.SESSION_TREE, action, "conditions", pos + "\\|" + arg.getName() + "\\|" + arg.getValue() + "\\|" +lastResult);
        pos = (char) (pos + 1);
        // mXparser treats e as Euler's number, so the letter is not used for a condition; five
        // conditions bind a, b, c, d and f.
        if (pos == 'e') {
            pos = (char) (pos + 1);
        }
    }
    boolean ret = false;
    // For example, three conditions yielding true, false and true bind a=1, b=0 and c=1, and an
    // operator text of a && (b || c) evaluates to 1.0, which selects the true actions.
    Expression expression = new Expression(action.getBooleanOperators(), arguments.toArray(new Argument[0]));
    double calcResult = expression.calculate();
    // Only an exact 1.0 counts as true. Zero, any other number, and the NaN that mXparser returns
    // for an expression it cannot evaluate all take the false branch.
    if (calcResult == 1.0) {
        ret = true;
    }
    AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "Evaluated if => expression: " + action.getBooleanOperators() + " , result: " + ret + " , arguments: " + argumentsLog.toString());
    AppLogger.logEvent(TAG, AppLogger.EventPhase.OP, AppLogger.LogGroup.SESSION_TREE, action, "evaluated", String.valueOf(ret));
    // A null true or false list is skipped, so a condition with one branch does nothing on the
    // other outcome.
    if (calcResult == 1.0 ) {
        if (action.getTrueActions() != null) {
            executeActions(action.getTrueActions(), view);
            lastResult = false;
        }
    } else {
        if (action.getFalseActions() != null) {
            executeActions(action.getFalseActions(), view);
        }
    }

    AppLogger.logAction(TAG, AppLogger.EventPhase.END, AppLogger.LogGroup.SESSION_TREE, StringHelper.getMapValueTrimmed("android:id", view.getTag()), action);
}

/**
 * Runs a list in index order against one view. Before each action, including the first, any
 * pending key stops the run and empties pendingKeys, so a key left over from an earlier run aborts
 * a new list at once. gn:act_if entries go to evaluateIf and everything else goes to
 * resolveAction, which only logs a null entry. The size is read on every pass, so entries appended
 * while the list runs are executed too.
 */
public void executeActions(ActionList actions, View view) {
    if (actions == null) {
        return;
    }
    for (int i = 0; i < actions.size(); i++) {
        if (hasPendingActions()) {
            clearPending();
            break;
        }
        if (actions.get(i) != null && actions.get(i).getName() != null && actions.get(i).getName().equals("gn:act_if")) {
            evaluateIf(actions.get(i), view);
        } else {
            // Before a break-style action runs, every later action in the list is appended to
            // breakActions, and the loop still continues with the next action unless a pending key
            // stops it. For example, in x, gn:act_breakPoint, y, z, breakActions gains y and z
            // before the break point is resolved.
            if (actions.get(i) != null && actions.get(i).getName() != null
                    && (actions.get(i).getName().equals("gn:act_updateUIbreak") || actions.get(i).getName().equals("gn:act_breakPoint") || actions.get(i).getName().equals("gn:act_disableWidget"))) {
                if (breakActions == null) {
                    breakActions = new ActionList();
                }
                for (int j = i + 1; j < actions.size(); j++) {
                    breakActions.add(actions.get(j));
                }
            }
            resolveAction(actions.get(i), view);
        }
    }
}

/**
 * Records the list's key. pendingKeys is a set, so registering the same key twice leaves one
 * entry, and a null list is ignored.
 */
public void addPendingKey(ActionList key) {
    if (key != null) {
        pendingKeys.add(key.getKey());
    }
}

/**
 * Resolves the back handlers declared in tags on the pager's current page. The scope picks the tag
 * key, and each view carrying that key gets a fresh Action2 with the trimmed tag value, which
 * resolveAction then parses and runs. With no pager or an empty one, views is null and every scope
 * returns before doing anything.
 */
public void restoreBack(final LayoutActivity activity, BackScope bs) {
    List views = null;
    if (activity.viewPager != null && activity.viewPager.getChildCount() > 0) {
        views = ViewUtils2.collectSelfAndChildren((ViewGroup) activity.viewPager.getCurrentView(), new ArrayList());
    }
    if (bs == BackScope.ALL) {
        //setBack

        if (views == null) return;
        for (Object obj : views) {
            final View view = (View) obj;
            if (view.getTag() != null &&  StringHelper.hasMapKey("gn:act_setBack", view.getTag())) {
                        Action2 action = new Action2("gn:act_setBack", StringHelper.getMapValueTrimmed("gn:act_setBack", view.getTag()));
                        resolveAction(action, view);
                    }
                }
    }  else if (bs == BackScope.LOGIC) {
        //goLayoutBack

        if (views == null) return;
        for (Object obj : views) {
            final View view = (View) obj;
            if (view.getTag() != null &&  StringHelper.hasMapKey("gn:act_setGoLayoutBack", view.getTag())) {
                        Action2 action = new Action2("gn:act_setGoLayoutBack", StringHelper.getMapValueTrimmed("gn:act_setGoLayoutBack", view.getTag()));
                        resolveAction(action, view);
                    }
                }
     }   else if (bs == BackScope.HARDWARE) {
        //hardware back

        if (views == null) return;
        for (Object obj : views) {
            final View view = (View) obj;
            if (view.getTag() != null &&  StringHelper.hasMapKey("gn:act_setHardwareBack", view.getTag())) {
                        Action2 action = new Action2("gn:act_setHardwareBack", StringHelper.getMapValueTrimmed("gn:act_setHardwareBack", view.getTag()));
                        resolveAction(action, view);
                    }
                }
    }
}

/**
 * Empties all pending keys at once, which lets the next executeActions run proceed.
 */
public void clearPending() {
    pendingKeys.clear();
}

/**
 * Runs the gn:act_onPause handlers on the cached view of the current page. Any Exception, such as
 * one from a missing pager or page, is caught and discarded, so no Exception leaves this method.
 */
public void onPause(LayoutActivity activity) {
    try {
        runForTag(ViewCache.getView(activity.viewPager.getCurrentView().getId()), "gn:act_onPause", null);
    } catch (Exception ignore) {
    }
}

/**
 * Does the same as onPause, for the gn:act_onResume handlers.
 */
public void onResume(LayoutActivity activity) {
    try {
        runForTag(ViewCache.getView(activity.viewPager.getCurrentView().getId()), "gn:act_onResume", null);
    } catch (Exception ignore) {
    }
}

/**
 * Async completion callback: a non-null document string in the result bundle is shown in a warning
 * dialog. The bundle itself must not be null.
 */
@Override
public void processFinish(Bundle output) {
    if (output.getString("document") != null) {
        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, output.getString("document"));
    }
}

/**
 * Tears down the given group and the children that collectTopLevelChildren gathers from it.
 * Lifecycle widgets get removeWidget, and data-change widgets have their handlers removed from
 * WidgetChangeRegistry. The argument must be a ViewGroup for the cast.
 */
public void removeAllWidgets(View viewGroup) {
    List views = new ArrayList();
    views = ViewUtils2.collectTopLevelChildren((ViewGroup) viewGroup, views);
    // The root is appended after its children, so it is handled last.
    views.add(viewGroup);
    for (Object obj : views) {
        View view = (View) obj;
        if (view instanceof GnWidgetLifeCycle) {
            ((GnWidgetLifeCycle) view).removeWidget();
        }
        if (view instanceof GnWidgetDataChanges) {
            WidgetChangeRegistry.getInstance().removeHandlers((GnWidgetDataChanges) view);
        }
    }
}

/**
 * Calls setupWidget on each lifecycle widget among the group's gathered children and on the group
 * itself, last. It then passes the group to setupNfcWidgets.
 */
public void setupAllWidgets(View viewGroup) {
    List views = new ArrayList();
    views = ViewUtils2.collectTopLevelChildren((ViewGroup) viewGroup,views);
    views.add(viewGroup);
    for (Object obj : views) {
        View view = (View) obj;
        if (view instanceof GnWidgetLifeCycle) {
            ((GnWidgetLifeCycle) view).setupWidget();
        }
        if (view instanceof GnWidgetDataChanges) {
            WidgetChangeRegistry.getInstance().removeHandlers((GnWidgetDataChanges) view);
        }
    }
    WidgetActions.setupNfcWidgets(viewGroup);
}

public WidgetActions getHelper() {
    return helper;
}

/**
 * Returns the ViewCache entry for the current page's id, or null when there is no pager or no
 * current page.
 */
public View getCurrentView(LayoutActivity activity) {
    View view = null;
    if (activity.viewPager != null && activity.viewPager.getCurrentView() != null) {
        view = ViewCache.getView(activity.viewPager.getCurrentView().getId());
    }
    return view;
}

/**
 * True while any key is pending; executeActions polls it before each action.
 */
public boolean hasPendingActions() {
    return pendingKeys.size() > 0;
}

/**
 * Reloads without clearing widgets.
 */
public void reloadScreen(LayoutActivity activity, Action2 parent) {
    reloadScreenOptions(activity, false, parent);
}

/**
 * Reloads the current page in this order: lifecycle backLoad on the widgets, then the
 * gn:act_backLoad tag handlers with parent attached, then, when clearWidgets is true, a cleaning
 * action resolved against the page. Any exception is printed and the remaining steps are skipped.
 */
public void reloadScreenOptions(LayoutActivity activity, boolean clearWidgets, Action2 parent) {
    try {
        View current = ViewCache.getView(activity.viewPager.getCurrentView().getId());
        backLoadWidgets(activity);
        runForTag(current, "gn:act_backLoad", parent);
        if (clearWidgets) {
            // The empty value reaches applyToWidgets through the gn:act_cleanWidgets branch of
            // resolveAction.
            Action2 action = new Action2("gn:act_cleanWidgets", "");
            if (parent != null) {
                action.setParent(parent);
            }
            resolveAction(action, current);
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
}

/**
 * Removes only this list's key, unlike clearPending; a null list is ignored.
 */
public void removePending(ActionList key) {
    if (key != null) {
        pendingKeys.remove(key.getKey());
    }
}

/**
 * Marks every GnEditText among the view's gathered children, and the view itself, as displayed on
 * screen. A null view is logged and skipped, and any non-null view must be a ViewGroup.
 */
public void markEditTextsVisible(View view) {
    if (view == null) {
        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Skipping backload setup, view is null!");
        return;
    }
    List views = ViewUtils2.collectTopLevelChildren((ViewGroup) view, new ArrayList());
    views.add(view);
    for (Object obj : views) {
        View curr = (View) obj;
        if (curr instanceof GnEditText) {
            GnEditText gnEditText = (GnEditText) curr;
            gnEditText.setDisplayedOnScreen(true);
        }
    }
}

/**
 * Resolves one tag-defined handler on each gathered view that carries actionKey in its tag, with
 * the root handled last. Each Action2 is built from the trimmed tag value and gets parent when one
 * is given. current must be a ViewGroup for the cast, and views without a tag or without the key
 * are passed over.
 */
public void runForTag(View current, String actionKey, Action2 parent) {
    List views = ViewUtils2.collectTopLevelChildren((ViewGroup) current, new ArrayList());
    views.add(current);
    for (Object obj : views) {
        View cached = (View) obj;
        if (cached != null && cached.getTag() != null
                && StringHelper.hasMapKey(actionKey, cached.getTag())) {
            Action2 action = new Action2(actionKey, StringHelper.getMapValueTrimmed(actionKey, cached.getTag()));
            if (parent != null) {
                action.setParent(parent);
            }
            resolveAction(action, cached);
        }
    }
}


/**
 * Defers the action's nested list and does nothing when that list is null or empty. The actions
 * run later, on the main thread, and not within this call.
 */
public void startDelayedRun(Action2 action, View view) {
    if (action.getActionList() == null || action.getActionList().size() == 0) {
        return;
    }
    // The actions to run are gathered by splitActionChain before the action's own list is cleared
    // on the next line, so these two steps must stay in this order.
    ActionList all = WidgetActions.splitActionChain(action);
    action.getActionList().clear();
    // The plain thread is used only for the wait; the actions themselves run on the main thread
    // through DelayedRunner and PostedRunner.
    Thread worker = new Thread(new DelayedRunner(this, all, view));
    worker.start();
}

}
