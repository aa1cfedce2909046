/*
 * A form widget that wraps an AutoCompleteTextView and a clear button in a FrameLayout and is
 * configured from a tag map of "gn:" attributes. During inflation, invokeObrolioMethod takes the
 * attributes; onSetTagComplete then builds the children from a custom or the default layout, reads
 * the typing settings and installs text watchers, and setupWidget adds the hint, validation,
 * listeners and threshold. setData turns GnValue rows or a local string array into DropdownData
 * entries, sorts them and wraps them in an adapter. A selection made by tap or by setSelectedItem
 * locks the field and shows the clear button, and getData turns the selected entry back into a
 * GnValue according to the source and data type. The fields data, selectedData,
 * autoCompleteArrayAdapter and the saved paddings are shared by all these paths, and dropdown and
 * clearButton exist only after setContentView has run.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.actions.ActionParser;
import app.actions.ActionRunner;
import app.actions.WidgetActions;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.util2.ViewUtils2;
import app.util2.XmlResourceParser;
import app.validation2.ValidationManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.AutoCompleteArrayAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.GnLwSort.SortOrder;
import com.obrolio.widgets.internal.ViewUtils;

import app.actionmodel.Action2;
import app.actionmodel.ActionList;
import validators.ValidatorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * AutoComplete text view widget.
 * Based on AutoCompleteTextView
 */
public class GnAutoCompleteTextView extends FrameLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, GnSelectionWidget, GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation {

    /**
     * Id names matched against each custom-layout view's android:id to find the text field and the
     * clear button.
     */
    public static final String AUTO_COMPLETE_TEXT_VIEW = "autoCompleteTextView";
    public static final String CLEAR_BUTTON = "clearButton";

    // Dialog
    private static final String ATT_DIALOG_NO_DATA = "gn:dialogNoData";
    /**
     * Tag key whose value names a layout file that replaces the default widget layout.
     */
    public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";

    /**
     * Built by setDropdownData over the current entries; stays null until a non-empty list has
     * been set, which both setSelectedItem overloads check before searching.
     */
    AutoCompleteArrayAdapter<DropdownData> autoCompleteArrayAdapter;
    /**
     * Host activity; the constructor casts the given Context, so creating the widget from any
     * other Context throws ClassCastException.
     */
    private LayoutActivity context;
    private AutoCompleteTextView dropdown;
    /**
     * Pattern handed to NumberUtils2.formatNumber for number entries and number results; replaced
     * by gn:s_decimalFormat.
     */
    String decimalFormat = "0.00";
    /**
     * Entries currently offered; null means no list has been stored yet or clearData ran, which
     * selects the no-data hint and the empty-data dialog on tap.
     */
    protected List<DropdownData> data;
    /**
     * Entry chosen by item click or setSelectedItem; getData reads it, and while it is non-null
     * the text field is kept disabled.
     */
    private DropdownData selectedData;

    private Button clearButton;
    private static String TAG = GnAutoCompleteTextView.class.getName();

    /**
     * Runner for configured actions, set through setGlobalEventHandlerReference; the selection and
     * clear paths skip their actions while it is null.
     */
    ActionRunner globalEvent;
    /**
     * Typed length the touch listener requires before opening the list, and the value given to
     * setThreshold in setupWidget; defaults to 1.
     */
    int completionThreshold = 1;
    /**
     * When true, setSelectedItem(GnValue) selects an entry without running
     * gn:event_onSelectedItem; every tap resets it to false.
     */
    boolean disableItemSelectEventState;

    // Typing action
    private Long typingTimeInterval = null;
    /**
     * Action strings read from gn:act_setOnTypingStart and gn:act_setOnTypingEnd in
     * onSetTagComplete, where typingTimeInterval, the quiet period in milliseconds before the end
     * action, is also set; the typing watcher is installed only when that interval is non-null.
     */
    private String onTypingEndAction = null, onTypingStartAction = null;
    /**
     * triggerOnTypingEndEmptyItem lets an emptied field still restart the end timer;
     * typingStartActionExecuted keeps the start action to one run per typing burst until the end
     * handler resets it.
     */
    private boolean triggerOnTypingEndEmptyItem = true, typingStartActionExecuted = false;
    /**
     * Delays the typing-end action; created only when an interval is configured.
     */
    RefreshHandler rhTypingEnd;

    /**
     * Cleared by the focus listener when the field gains focus; read and written through its
     * getter and setter.
     */
    private boolean isDisableFocusTrigger = false;
    /**
     * When true, typed text may stand for a value: losing focus tries to select an entry matching
     * the typed text, getData returns the raw text for a database source with no selection, and
     * the normal hint shows even with no entries.
     */
    private boolean isAllowNonSelectedItems = false;
    /**
     * When still false at setup, checkTypingTimeAction reads autoCapitalize from common.xml in the
     * settings folder.
     */
    public boolean isAutoCapitalize = false;
    /**
     * Column names split from gn:displayColumns on commas; when set, a database row's entry text
     * is the values of these columns joined by displayColumnsSeparator.
     */
    private String[] displayColumns = null;
    private String displayColumnsSeparator = " ";

    // Sort order
    private GnLwSort.SortOrder sortOrder = GnLwSort.SortOrder.REGULAR;
    /**
     * Paddings captured from the text field by savePaddings; paddingRight is the inset brought
     * back when the clear button appears.
     */
    private int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
    /**
     * Length cap installed as an InputFilter on whichever text field the layout provides.
     */
    static final int MAX_LENGTH = 100000; // MAX length of a text string

    // Hint
    private String noDataResourceId = "@string/$dropdownGnAutoCompleteNoDataHint";
    /**
     * Resource keys resolved by checkHint: hintResourceId while entries exist or free text is
     * allowed, noDataResourceId otherwise; gn:s_hint and gn:noData replace them.
     */
    private String hintResourceId = "@string/$dropdownGnAutoCompleteSelectHint";

    /**
     * Filled from the tag's parsed definitions in setupWidget and handed to the validators through
     * getValidationDefinitions.
     */
    List<ValidationDefinition> validationDefinitions = null;

    /**
     * Only the context reaches the superclass; the children are added later, when onSetTagComplete
     * calls setContentView.
     */
    public GnAutoCompleteTextView(Context context, int defStyleAttr) {
        super(context);
        this.context = (LayoutActivity) context;
    }

    /**
     * Hide the clear button of a widget
     */
    private void hideClearButton() {
        // The visibility check keeps a second call from overwriting paddingRight with the already
        // narrowed inset.
        if (clearButton.getVisibility() == View.VISIBLE) {
            clearButton.setVisibility(View.GONE);
            // Stores the current right padding so that showClearButton can restore the room for
            // the button.
            paddingRight = dropdown.getPaddingRight();
            // While the button is hidden, the right padding is set equal to the left padding.
            dropdown.setPadding(dropdown.getPaddingLeft(), dropdown.getPaddingTop(), dropdown.getPaddingLeft(), dropdown.getPaddingBottom());
        }
    }

    /**
     * Converts a value into a dropdown entry; number data format will be corrected as per local specific format.
     * @param columnName is the name of column, shown in the warning for unsupported types.
     * @param row value information.
     * @return dropdown value, or null for unsupported types.
     */
    private DropdownData getValueForDropdown(final String columnName, final GnValue row) {

        // The entry's key starts as the id of the row holding the value, and its table is the
        // value's table id.
        DropdownData dropdownData = new DropdownData();
        dropdownData.setKey(new DtText(row.getContainingRow_Id()));
        dropdownData.setTable(row.getTable_Id());

        // Each supported type yields display text; any other type shows a warning naming the
        // column and returns null, which callers either add as is or treat as a missing column.
        switch (row.getDataType()) {
            case LOOKUP:
                // LOOKUP and POINTER fall back to their own reference or id only when the row id
                // gave no key text.
                if (dropdownData.getKey() == null || dropdownData.getKey().getText() == null) {
                    dropdownData.setKey(row.getValue(DtLookup.class).getReference());
                }
                dropdownData.setValue(row.getValue(DtLookup.class).getValue());
                break;

            case EMAIL:
                // Only the first address of an email value is shown; an empty list throws
                // IndexOutOfBoundsException.
                dropdownData.setValue(new DtText(row.getValue(DtEmail.class).getEmails().get(0).getEmail()));
                break;

            case TEXT:
                // HTML markup is stripped, so "<b>Ann</b>" is offered as "Ann".
                dropdownData.setValue(new DtText(Html.fromHtml(row.getValue(DtText.class).getText()).toString()));
                break;

            case NUMBER:
                // The number is formatted with decimalFormat and then localized by StorageManager;
                // the result can carry a comma separator, which is why the readers of these texts
                // swap "," for "." before parsing.
                dropdownData.setValue(new DtText(StorageManager.getInstance().formatLocalNumber(NumberUtils2.formatNumber(decimalFormat, row.getValue(DtNumber.class).toString()))));
                break;

            case POINTER:
                if (dropdownData.getKey() == null || dropdownData.getKey().getText() == null) {
                    dropdownData.setKey((row.getValue(DtPointer.class).getId()));
                }
                dropdownData.setValue(row.getValue(DtPointer.class).getValue());
                break;

            case ENUM:
                dropdownData.setValue(row.getValue(DtEnum.class));
                break;

            case IBEACON:
                dropdownData.setValue(new DtIBeacon(row.getValue(DtIBeacon.class).getIBeacon()));
                break;

            default:
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxWidgetDropdownInvalidDisplayColumn") + columnName);
                return null;
        }

        return dropdownData;
    }

    /**
     * Finds the row's column with the given name, or takes the first column when no name is given,
     * and converts its value into a dropdown entry.
     */
    private DropdownData getValueForDropdown(final String columnName, final DtRow row) {
        // Looks up the named column of the row, or its first column when the name is null.
        Map.Entry<String, GnValue> entry = null;
        if (columnName != null) {
            for (Map.Entry<String, GnValue> rowEntry : row.entrySet()) {
                // Column names match exactly and case-sensitively, so "Name" does not find "name".
                if (rowEntry.getKey().equals(columnName)) {
                    entry = rowEntry;
                    break;
                }
            }
        } else {
            // The first entry depends on the row map's iteration order; an empty row makes next()
            // throw NoSuchElementException.
            entry = row.entrySet().iterator().next();
        }

        if (entry != null) {
            GnValue columnValue = entry.getValue();
            // A column that is present but holds no value gives no entry, the same result as a
            // missing column.
            if (columnValue == null) {
                return null;
            }
            // columnName may be null here; it is used only in the warning for an unsupported type.
            return getValueForDropdown(columnName, columnValue);
        }
        return null;
    }

    /**
     * Stored paddings info
     */
    private void savePaddings() {
        // Runs right after the text field is found and before the clear button is hidden, so the
        // saved insets are the layout's originals.
        paddingLeft = dropdown.getPaddingLeft();
        paddingTop = dropdown.getPaddingTop();
        paddingRight = dropdown.getPaddingRight();
        paddingBottom = dropdown.getPaddingBottom();
    }

    /**
     * Restore paddings
     */
    private void restorePaddings() {
        // With the button visible all four saved insets apply; with it hidden the right inset
        // mirrors the left, matching hideClearButton.
        if (clearButton.getVisibility() == View.VISIBLE) {
            dropdown.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        else {
            dropdown.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
        }
    }

    /**
     * Init typing time action and change the UI for auto capitalize input of a auto complete text view
     */
    private void checkTypingTimeAction() {

        // The settings file is read only when gn:autoCapitalize did not already turn the option
        // on; a missing or non-"true" value parses to false.
        if (!isAutoCapitalize) {
            isAutoCapitalize = Boolean.parseBoolean(XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().childFile("common.xml"), "autoCapitalize"));
        }

        // The two watchers are exclusive: with a typing interval set, the capitalizing watcher is
        // not added even when isAutoCapitalize is true.
        if (typingTimeInterval != null) {
            rhTypingEnd = new RefreshHandler();
            dropdown.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Text changes made while the field lacks focus are ignored and start no
                    // timers.
                    if (dropdown.isFocused()) {

                        // An empty field restarts the timer only when triggerOnTypingEndEmptyItem
                        // is true; any non-empty text always does.
                        if (GnAutoCompleteTextView.this.triggerOnTypingEndEmptyItem || s.toString().length() > 0) {

                            // The start action runs on the first qualifying change of a burst and
                            // not again until the end handler clears the flag.
                            if (!typingStartActionExecuted) {
                                if (onTypingStartAction != null && !onTypingStartAction.equals("")) {
                                    executeTypingStartAction();
                                }
                            }

                            // Each change restarts the countdown: sleep drops the pending message
                            // and posts a new one, so with 500 ms and keys at 0, 200 and 400 ms
                            // the end action runs once, at about 900 ms.
                            rhTypingEnd.sleep(GnAutoCompleteTextView.this.typingTimeInterval);
                        }
                    }
                }
            });
        } else if (isAutoCapitalize) {
            dropdown.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the first character is touched; an empty field is left alone.
                    if (s.length() > 0) {
                        if (!s.subSequence(0, 1).toString().equals(s.subSequence(0, 1).toString().toUpperCase())) {
                            // Replacing text in the Editable fires afterTextChanged again, and
                            // that second pass sees an uppercase first letter and stops, so
                            // "paris" becomes "Paris".
                            s.replace(0, 1, s.subSequence(0, 1).toString().toUpperCase()).toString();
                        }
                    }
                }
            });
        }
    }

    /**
     * Display alert for empty widget.
     */
    private void displayEmptyMessage() {
        // Without a gn:dialogNoData attribute the default message shows; otherwise that
        // attribute's value is resolved as a string resource key.
        if (!StringHelper.hasMapKey(ATT_DIALOG_NO_DATA, getTag())) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$autoCompleteDialogNoData"));
        } else {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp(StringHelper.getMapValueTrimmed(ATT_DIALOG_NO_DATA, getTag())));
        }
    }

    /**
     * Inflates the custom layout configured for this widget, if its file exists.
     * @return the inflated layout, or null.
     */
    private View checkCustomLayout() {
        // Stays null when no layout is inflated, and setContentView then falls back to the default
        // layout.
        View customLayout = null;

        // Default custom layout name, replaced when the tag holds gn:s_customLayoutXml.
        String coustomLayoutFileName = "widget_en_autocompletetextview.xml";

        if (StringHelper.hasMapKey(CUSTOM_XML_LAYOUT, getTag())) {
            coustomLayoutFileName = StringHelper.getMapValueTrimmed(CUSTOM_XML_LAYOUT, getTag());
        }

        AppDirectories appDirectories = AppDirectories.INSTANCE;
        StorageFolder localFiles = appDirectories.getControlFolder();

        // The file may sit in the app's control folder or in the control folder of the
        // "$defaultApp" app; the check needs the app's own folder to exist.
        if (localFiles.exists()) {
            String fileName = coustomLayoutFileName;
            if (localFiles.childFile(fileName).exists() || appDirectories.getControlFolder(new ObrolioApp("$defaultApp")).childFile(fileName).exists()) {
                String layoutXml = ResourceManager.getInstance().loadControlLayout(fileName);
                if (layoutXml != null) {
                    // Resources the layout refers to are loaded before inflating it.
                    ViewUtils2.preloadLayoutResources(layoutXml);
                    XmlLayoutInflater inflater = new XmlLayoutInflater(context);
                    customLayout = inflater.inflateFromString(fileName, layoutXml);

                    if (customLayout != null) {
                        // Maps each id name in the layout to the integer id generated during
                        // inflation.
                        Hashtable tempIdTable = inflater.getLocalIdTable();

                        List<View> views = new ArrayList<View>();
                        // Collects the layout root and all its descendants; the root is cast to
                        // ViewGroup, so the layout must have a container at its top.
                        views = ViewUtils2.collectSelfAndChildren((ViewGroup) customLayout, views);

                        for (View child : views) {
                            if (child.getTag() != null && StringHelper.hasMapKey("android:id", child.getTag())) {
                                // The "@+id/" prefix is removed, so "@+id/clearButton" becomes the
                                // name "clearButton".
                                String idName = StringHelper.getMapValueTrimmed("android:id", child.getTag()).replace("@+id/", "");
                                if (tempIdTable.containsKey(idName)) {
                                    View boundView = customLayout.findViewById((Integer) tempIdTable.get(idName));
                                    if (boundView != null) {
                                        // Only the two known names are bound to fields; other
                                        // views remain as inflated.
                                        if (idName.equals(AUTO_COMPLETE_TEXT_VIEW)) {
                                            dropdown = (AutoCompleteTextView) boundView;
                                            // The custom field gets the same length filter and
                                            // saved paddings as the default one.
                                            dropdown.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
                                            savePaddings();
                                        } else if (idName.equals(CLEAR_BUTTON)) {
                                            clearButton = (Button) boundView;
                                            hideClearButton();

                                            // A background with no intrinsic height (-1) is
                                            // replaced by the bundled clear drawable.
                                            if (clearButton.getBackground().getIntrinsicHeight() == -1) {
                                                clearButton.setBackgroundResource(R.drawable.clear_auto_complete_text_view);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Reached when neither folder has the file; null is returned and the default
                // layout is used.
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "File " + fileName + " doesn't exist!!!");
            }
        }

        return customLayout;
    }

    public void clearData() {
        // Dropping the entries makes taps show the empty-data dialog and the hint switch to the
        // no-data text unless free text is allowed; the adapter already on the field is left in
        // place.
        data = null;
        dropdown.setCursorVisible(false);
        checkHint();
    }

    public void clearSelection() {
        // Called by setData, by setSelectedItem(-1) and by the clear button; it re-enables typing
        // after a selection locked the field.
        selectedData = null;
        dropdown.setText("");
        dropdown.setEnabled(true);
        dropdown.setCursorVisible(true);

        hideClearButton();
    }

    @Override
    public void disableValidators(List validatorsNames) {
        // Enabling, disabling and listing validators are delegated to ValidatorHelper with this
        // widget as the target.
        ValidatorHelper.disableValidators(this, validatorsNames);
    }

    @Override
    public void disableValidatorsById(List validatorsId) {
        ValidatorHelper.disableValidatorsById(this, validatorsId);
    }

    @Override
    public void disableWidget() {
        // The whole widget is dimmed through its alpha while both children are disabled;
        // enableWidget restores full alpha.
        setAlpha(0.38F);
        ViewUtils.Companion.disableWidget(dropdown);
        ViewUtils.Companion.disableWidget(clearButton);
    }

    @Override
    public void enableValidators(List validatorsNames) {
        ValidatorHelper.enableValidators(this, validatorsNames);
    }

    @Override
    public void enableValidatorsById(List validatorsId) {
        ValidatorHelper.enableValidatorsById(this, validatorsId);
    }

    @Override
    public void enableWidget() {
        setAlpha(1.0F);
        ViewUtils.Companion.enableWidget(dropdown);
        ViewUtils.Companion.enableWidget(clearButton);
    }

    /**
     * Returns auto complete widget's selected GnValue as per it's source type.
     *
     * @return Object.
     */
    @Override
    public GnValue getData() {
        // The branch taken depends on two tag values, gn:s_sourceType and gn:dataType, read on
        // each call.
        String sourceType = StringHelper.getMapValueTrimmed("gn:s_sourceType", this.getTag());
        String dataType = StringHelper.getMapValueTrimmed("gn:dataType", this.getTag());
        GnValue value = null;

        // A database source of type IBEACON builds the value from the selected entry's text, and
        // only when that entry has a table; otherwise the method falls through to the final log
        // and returns null.
        if (sourceType != null && dataType != null && sourceType.equals(GnDropDown.SOURCE_TYPE_DB) && dataType.equals(DataType.IBEACON.getValue())) {
            DropdownData data = new DropdownData();
            data = getSelectedData();

            if (data != null && data.getTable() != null) {
                value = new DtIBeacon(data.getValue().toString());
                AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", " + "type: " + value.getDataType() + "): " + value.toString());
                return value;
            }
        }
        else {

            // Local branch: the source type is present and is not the database type; a missing
            // source type goes to the database branch below.
            if (sourceType != null && !sourceType.equals(GnDropDown.SOURCE_TYPE_DB)) {
                // Local data source type
                if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
                    // The enum branches cast the selected value when a selection exists.
                    value = selectedData != null ? (DtEnum) selectedData.getValue() : null;
                } else if (dataType != null && dataType.equals(DataType.STATUS.getValue())) {

                    DropdownData data = new DropdownData();
                    data = selectedData;

                    if (data != null) {
                        // STATUS becomes DtStatus(true) when the key equals "true" or the value
                        // equals "yes" and DtStatus(false) otherwise; with no selection the result
                        // is null.
                        if ((data.getKey() != null && data.getKey().equals("true") || data.getValue().equals("yes"))) {
                            value = new DtStatus(true);
                        } else {
                            value = new DtStatus(false);
                        }
                    }
                } else if (dataType != null && dataType.equals(DataType.NUMBER.getValue())) {

                    DropdownData data = new DropdownData();
                    data = selectedData;

                    if (data != null) {
                        // Comma separators are swapped before parsing, so "3,50" gives 3.5, and
                        // the widget's format is attached to the result.
                        DtNumber temp = new DtNumber(Double.parseDouble(data.getValue().toString().replace(",", ".")));
                        temp.setFormat(decimalFormat);
                        value = temp;
                    }
                } else {
                    DropdownData data = new DropdownData();
                    data = selectedData;
                    if (data != null) {
                        // Any other local data type returns the entry's text as DtText.
                        value = new DtText(data.getValue().toString());
                    }
                }
            } else {
                // Database data source type
                if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
                    // For enums the stored DtEnum is returned as it is; no selection gives null.
                    value = selectedData != null ? (DtEnum) selectedData.getValue() : null;
                } else if (dataType != null && dataType.equals(DataType.NUMBER.getValue())) {
                    DropdownData data = selectedData;
                    if (data != null) {
                        // A key equal to "null" marks an entry without a number; its value is
                        // cleared on the stored entry itself, so no DtNumber is built now or
                        // later.
                        if (getSelectedData().getKey() != null && getSelectedData().getKey().equals("null"))
                            data.setValue(null);
                        if (data.getValue() != null) {
                            value = new DtNumber(Double.parseDouble(data.getValue().toString().replace(",", ".")));
                        }
                    }
                } else {
                    DropdownData data = selectedData;
                    if (data != null) {
                        // Remaining database types return a pointer made of the entry's key as id
                        // and its text as value; it is logged and returned at once.
                        DtPointer temp = new DtPointer();
                        temp.setId(data.getKey());
                        temp.setValue(data.getValue());
                        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", " + "type: " + temp.getDataType() + "): " + temp.toString());
                        return temp;
                    } else if (isAllowNonSelectedItems) {
                        // With no selection and free text allowed, the typed text is returned;
                        // otherwise the result is null.
                        value = new DtText(dropdown.getText().toString());
                    }
                }
            }
        }

        // Each path except the IBEACON and pointer returns ends here with one log line.
        if (value != null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + value.getDataType() + "): " + value);
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: NULL): NULL");
        }

        return value;
    }

    @Override
    public DataType getDataType() {
        // The data type comes from the tag, with TEXT as the default.
        return StringHelper.getDataType(this, DataType.TEXT);
    }

    @Override
    public boolean invokeObrolioMethod(String methodName, View context, String attName, String attValue, XmlLayoutInflater inflater) {
        // Called for each tag attribute during inflation; true marks the attribute as handled.
        // Several attributes only return true because they are read from the tag later, in
        // onSetTagComplete, setupWidget or on events.
        switch (attName) {
            case "gn:s_sourceType":
                return true;
            case "gn:event_onSelectedItem":
                return true;
            case ATT_DIALOG_NO_DATA:
                return true;
            case "gn:s_sortOrder":
                sets_sortOrder(new SpannableStringBuilder(attValue));
                return true;
            case "gn:triggerOnTypingEndEmptyItem":
                return true;
            case "gn:typingTimeInterval":
                return true;
            case "gn:s_decimalFormat":
                sets_DecimalFormat(new SpannableStringBuilder(attValue));
                return true;
            case "gn:completionThreshold":
                // A non-integer value throws NumberFormatException.
                completionThreshold = Integer.parseInt(attValue);
                return true;
            case "gn:allowNonSelectedItems":
                isAllowNonSelectedItems = Boolean.parseBoolean(attValue);
                return true;
            case "gn:textColor":
                // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for unknown text.
                setTextColor(Color.parseColor(attValue));
                return true;
            case "gn:displayColumns":
                // "first,last" gives two names; spaces are kept, so "first, last" yields " last",
                // which the exact column lookup will not find.
                displayColumns = new SpannableStringBuilder(attValue).toString().split(",");
                return true;
            case "gn:displayColumnsSeparator":
                displayColumnsSeparator = new SpannableStringBuilder(attValue).toString();
                return true;
            case "gn:s_hint":
                hintResourceId = attValue;
                return true;
            case "gn:noData":
                noDataResourceId = attValue;
                return true;
            case "gn:singleLine":
                setSingleLine(Boolean.parseBoolean(attValue));
                return true;
            case "gn:autoCapitalize":
                isAutoCapitalize = Boolean.parseBoolean(attValue);
                // Runs the watcher setup again, so the capitalize option takes effect when no
                // typing interval is set.
                checkTypingTimeAction();
                return true;
            case CUSTOM_XML_LAYOUT:
                return true;
            case "gn:event_onClearedItem":
                return true;
            default:
                // Unknown attributes are left to the caller.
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

    @Override
    public void onAllMethodsInvoked(View contextView) {
        // Once all attributes are applied the entries are dropped, so the hint shows the no-data
        // state until setData stores a list.
        clearData();
    }

    @Override
    public void onLanguageChange() {
        TextView textView = getAutoCompleteTextView();
        // Clears any validation error shown on the field.
        textView.setError(null);

        HashMap innerTags = (HashMap) this.getTag();
        String hintContent = (String) innerTags.get("gn:s_hint");

        DataType dataType = null;

        if (StringHelper.getMapValueTrimmed("gn:dataType", innerTags) != null) {
            dataType = DataType.getDataTypeByValue(StringHelper.getMapValueTrimmed("gn:dataType", innerTags));
        }

        // Only NUMBER widgets are refreshed: entries from string resources are resolved again in
        // the new language, and other entries that parse as decimals after the comma swap are
        // reformatted with decimalFormat.
        if (dataType == DataType.NUMBER) {
            List<DropdownData> resultData = this.data;

            if (resultData != null && resultData.size() > 0) {

                for (DropdownData dropdownDTO : resultData) {

                    if (dropdownDTO.getStringResourceId() != null) {
                        dropdownDTO.setValue(new DtText(ResourceManager.getInstance().getStringForApp(dropdownDTO.getStringResourceId())));
                    } else {
                        if (dataType == DataType.NUMBER && NumberUtils2.isDecimal(dropdownDTO.getValue().toString().replace(",", "."))) {
                            dropdownDTO.setValue(new DtText(StorageManager.getInstance().formatLocalNumber(NumberUtils2.formatNumber(decimalFormat, dropdownDTO.getValue().toString()))));
                        }
                    }
                }
            }
            // The selected entry is reformatted the same way, and the field shows its new text
            // with the list closed.
            DropdownData selectedData = this.getSelectedData();
            if (selectedData != null) {

                if (NumberUtils2.isDecimal(selectedData.getValue().toString().replace(",", "."))) {
                    selectedData.setValue(new DtText(StorageManager.getInstance().formatLocalNumber(NumberUtils2.formatNumber(decimalFormat, selectedData.getValue().toString()))));
                }

                dropdown.setText(Html.fromHtml(selectedData.getValue().toString()));
                dropdown.dismissDropDown();
            }
        }
        // Resolves the hint again so it follows the new language.
        checkHint();
    }

    @Override
    public void onSetTagComplete(Object context) {
        // Builds the children first; every later step in this method uses dropdown or clearButton.
        setContentView(R.layout.widget_en_autocompletetextview);

        dropdown.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the focus-trigger flag.
                if (hasFocus) {
                    if (isDisableFocusTrigger) {
                        setDisableFocusTrigger(false);
                    }
                }
                else {
                    // Losing focus trims the text, and with free text allowed setSelectedItem is
                    // tried with it, which selects an entry whose text or key matches ignoring
                    // case and otherwise changes nothing.
                    getAutoCompleteTextView().setText(getAutoCompleteTextView().getText().toString().trim());
                    if (dropdown.length() > 0 && isAllowNonSelectedItems) {
                        DtText tempData = new DtText(dropdown.getText().toString());
                        setSelectedItem(tempData);
                    }
                }
            }
        });

        // A non-numeric interval throws NumberFormatException here.
        String typingTimeInterval = StringHelper.getMapValueTrimmed("gn:typingTimeInterval", this.getTag());
        if (typingTimeInterval != null) {
            this.typingTimeInterval = Long.parseLong(typingTimeInterval);
        }

        String triggerOnTypingEndEmptyItem = StringHelper.getMapValueTrimmed("gn:triggerOnTypingEndEmptyItem", this.getTag());
        if (triggerOnTypingEndEmptyItem != null) {
            this.triggerOnTypingEndEmptyItem = Boolean.parseBoolean(triggerOnTypingEndEmptyItem);
        }

        // Either action string is null when its attribute is absent; a null start action is
        // skipped by the watcher.
        this.onTypingStartAction = StringHelper.getMapValueTrimmed("gn:act_setOnTypingStart", this.getTag());
        this.onTypingEndAction = StringHelper.getMapValueTrimmed("gn:act_setOnTypingEnd", this.getTag());

        // The watchers are installed only after the typing settings above are read, and the
        // paddings are then put back to the saved values.
        checkTypingTimeAction();
        restorePaddings();
    }

    /**
     * Same effect as the gn:completionThreshold attribute; a null argument changes nothing.
     */
    public void setCompletionThreshold(SpannableStringBuilder completionThreshold) {
        if (completionThreshold != null) {
            this.completionThreshold = Integer.parseInt(completionThreshold.toString());
        }
    }

    /**
     * Adds the custom layout, or inflates the given layout, filling the widget.
     * @param layoutResID id of the default layout.
     */
    public void setContentView(int layoutResID) {

        // The custom layout is tried first and binds dropdown and clearButton itself.
        View customLayout = checkCustomLayout();

        if (customLayout != null) {
            addView(customLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Both branches turn single-line mode off for the text field.
            dropdown.setSingleLine(false);
        }
        else {
            addView(LayoutInflater.from(context).inflate(layoutResID, null), new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            // The default layout provides fixed ids for the field and the button.
            dropdown = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
            dropdown.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
            savePaddings();

            clearButton = (Button) findViewById(R.id.clearButton);
            hideClearButton();
            dropdown.setSingleLine(false);
        }
    }

    /**
     * Fills the dropdown with the given value.
     * For a local source type the entries come from the local string array key or from the given rows.
     * For a database source, rows are shown by their value column; if display columns are set, the values
     * of all display columns of a row are appended with the separator.
     * @param value is data of selected columns.
     * @return Boolean value.
     */
    @Override
    public boolean setData(GnValue value) {
        // Any earlier selection is cleared first, even when the same entries are loaded again.
        clearSelection();

        if (value == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: NULL): NULL");
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + value.getDataType() + "): " + value.toString());
        }

        List<DropdownData> dropdownDTOs = new ArrayList<DropdownData>();
        String sourceType = StringHelper.getMapValueTrimmed("gn:s_sourceType", this.getTag());

        // Local branch: the source type is present and is not the database type.
        if (sourceType != null && !sourceType.equals(GnDropDown.SOURCE_TYPE_DB)) {

            String dataSourceKeyLocal = StringHelper.getMapValueTrimmed("gn:data_source_key_local", this.getTag());
            // A local string-array key overrides the given value: each item becomes an entry with
            // an empty key, its text from getStringArray and its resource id from findStringArray
            // at the same index, which onLanguageChange uses to resolve the text again.
            if (dataSourceKeyLocal != null) {
                String[] fileValues = ResourceManager.getInstance().findStringArray(dataSourceKeyLocal);
                String[] arr = ResourceManager.getInstance().getStringArray(dataSourceKeyLocal);
                for (int i = 0; i < arr.length; i++) {
                    DropdownData dropdownData = new DropdownData(new DtText(""), new DtText(arr[i]));
                    dropdownData.setStringResourceId(fileValues[i]);
                    dropdownDTOs.add(dropdownData);
                }
                setDropdownData(dropdownDTOs);
                return true;
            }

            // Without an array key, each row of the given rows becomes an entry for the value's
            // column.
            if (value != null) {
                List<GnValue> columnsData = new ArrayList<GnValue>();

                for (DtRow row: value.getValue(DtRows.class).getRows()) {
                    dropdownDTOs.add(getValueForDropdown(value.getColumn_Id(), row));
                }
            }
            else {
                // No array key and no value stores an empty list and returns false.
                setDropdownData(dropdownDTOs);
                return false;
            }

            setDropdownData(dropdownDTOs);

            return true;
        } else {
            // DB
            if (value == null) {
                // A null database value stores an empty list and still returns true.
                setDropdownData(dropdownDTOs);
                return true;
            } else {
                // process results
                List<DropdownData> resultData = new ArrayList<DropdownData>();
                // Only ROWS and ROWSCOLUMN produce entries; any other type stores an empty list.
                switch (value.getDataType()) {
                    case ROWS:
                        for (DtRow row: value.getValue(DtRows.class).getRows()) {
                            if (displayColumns == null) // DisplayColumns not available, use the value column configured on datatable
                            {
                                DropdownData dropdownData = getValueForDropdown(value.getColumn_Id(), row);
                                resultData.add(dropdownData);
                            } else
                            { // DisplayColumns available, select the combined display column values as resulataList
                                // Display columns are joined per row: columns ["first","last"]
                                // with separator " " on a row holding Ann and Lee give "Ann Lee",
                                // while key and table come from the first column's entry.
                                DropdownData dropdownData = null;
                                for (String displayColumn : displayColumns) {
                                    DropdownData newDropdownData = getValueForDropdown(displayColumn, row);
                                    // A missing or unsupported column shows a warning and returns
                                    // false before setDropdownData, so the stored entries are not
                                    // replaced.
                                    if (newDropdownData == null) {
                                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
                                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
                                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxWidgetDropdownNoColumnDb") + displayColumn);
                                        return false;
                                    } else {
                                        if (dropdownData == null) {
                                            dropdownData = newDropdownData;
                                        } else {
                                            dropdownData.setValue(new DtText(dropdownData.getValue() + displayColumnsSeparator + newDropdownData.getValue()));
                                        }
                                    }
                                }
                                resultData.add(dropdownData);

                            }
                        }
                        break;
                    case ROWSCOLUMN:
                        // Each value of a single-column result is converted directly, without a
                        // column name.
                        for(GnValue row: value.getValue(DtRowsColumn.class).getRowsColumn()) {
                            DropdownData dropdownData = getValueForDropdown(null, row);
                            resultData.add(dropdownData);
                        }
                        break;
                }
                // Sorting, storing and adapter creation all happen in setDropdownData.
                setDropdownData(resultData);
                return true;
            }
        }
    }

    protected void setDecimalFormat() {

        DataType dataType = null;
        if (StringHelper.getMapValueTrimmed("gn:dataType", this.getTag()) != null) {
            dataType = DataType.getDataTypeByValue(StringHelper.getMapValueTrimmed("gn:dataType", this.getTag()));
        }

        // With no data type in the tag, nothing is reformatted.
        if (dataType == null) {
            return;
        }

        for (DropdownData dropdownDTO : this.data) {
            // Only entries whose text already reads as a decimal are reformatted, and only for
            // NUMBER widgets.
            if (NumberUtils2.isDecimal(dropdownDTO.getValue().toString())) {
                switch (dataType) {
                    case NUMBER:
                        dropdownDTO.setValue(new DtText(StorageManager.getInstance().formatLocalNumber(NumberUtils2.formatNumber(decimalFormat, dropdownDTO.getValue().toString()))));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void setDisableItemSelectEventState(boolean state) {
        this.disableItemSelectEventState = state;
    }

    public void setDropdownData(List<DropdownData> dropdownDTOs) {
        // A data type of "number" sorts numerically and anything else as text; the caller's list
        // is sorted in place and then stored itself.
        String dataType = StringHelper.getMapValueTrimmed("gn:dataType", this.getTag());
        if (dataType != null && dataType.equals("number")) {
            sortLocalNumericData(dropdownDTOs, this.getSortOrder());
        }
        else {
            sortLocalStringData(dropdownDTOs, this.getSortOrder());
        }

        this.data = dropdownDTOs;
        // The adapter is replaced only for a non-empty list; an empty list leaves the earlier
        // adapter on the field while data becomes empty.
        if (dropdownDTOs != null && dropdownDTOs.size() > 0) {
            setDecimalFormat();
            autoCompleteArrayAdapter = new AutoCompleteArrayAdapter<DropdownData>(context, R.layout.spinner_dropdown_item, dropdownDTOs);
            dropdown.setAdapter(autoCompleteArrayAdapter);
        }
        // The hint follows the stored list: a non-empty list gives the select hint.
        checkHint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The text field follows the new state only while nothing is selected, because a selection
        // keeps it disabled; the clear button always follows.
        super.setEnabled(enabled);
        if (selectedData == null) {
            dropdown.setEnabled(enabled);
        }
        clearButton.setEnabled(enabled);
    }

    /**
     * @param runner is the handler that runs the widget's actions.
     */
    @Override
    public void setGlobalEventHandlerReference(ActionRunner runner) {
        globalEvent = runner;
    }

    /**
    * Sets the selection index of the text field; -1 clears the selection.
    */
    @Override
    public boolean setSelectedItem(int index) {

        // -1 means clearing the selection, and clearing always succeeds.
        if (index == -1) {
            clearSelection();
            return true;
        }

        // With no adapter, or an index above the adapter's count, nothing changes and false is
        // returned.
        if (autoCompleteArrayAdapter == null || index > autoCompleteArrayAdapter.getCount()) {
            return false;
        }

        //Set selection
        dropdown.setSelection(index);
        // This is EditText's cursor placement, so the index acts as a text position and
        // selectedData is left as it was.
        dropdown.setError(null);
        return true;
    }

    /**
     * Set EditText TextColor
     *
     * @param color
     */
    public void setTextColor(int color) {
        dropdown.setTextColor(color);
    }

    /**
     * The argument, named sourceType, carries the decimal pattern; null leaves the current one.
     */
    public void sets_DecimalFormat(SpannableStringBuilder sourceType) {
        if (sourceType != null) {
            this.decimalFormat = sourceType.toString();
        }
    }

    public void sets_Hint(SpannableStringBuilder hint) {
        // Markup in the hint is stripped before it is set.
        String hintConvertedValue = Html.fromHtml(hint.toString()).toString();
        dropdown.setHint(hintConvertedValue);
    }

    public void sets_sortOrder(SpannableStringBuilder sortOrder) {
        if (sortOrder != null) {
            // The text is mapped to a SortOrder through getEnumByValue.
            this.sortOrder = SortOrder.getEnumByValue(sortOrder.toString());
        }
    }

    /**
     * This method will sort the given value as per the defined sort order.
     * @param data is list of value to be sorted.
     * @param sortOrder is the order.
     */
    public static void sortLocalNumericData(List<DropdownData> data, final SortOrder sortOrder) {
        // UNSORTED keeps the given order; a null or empty list is left as it is.
        if (sortOrder != SortOrder.UNSORTED) {
            // Check for null data or NULL data selected
            if (data != null && data.size() > 0) {
                // Sort the data
                Collections.sort(data, new Comparator<DropdownData>() {
                    @Override
                    public int compare(DropdownData s, DropdownData t) {
                        // Both texts must parse after the comma swap, or NumberFormatException
                        // ends the sort; "2,5" sorts before "10" as 2.5 against 10.0.
                        Double sValue = Double.parseDouble(s.getValue().toString().replace(",", "."));
                        Double tValue = Double.parseDouble(t.getValue().toString().replace(",", "."));

                        if (sValue != null && tValue != null) {

                            if (sortOrder.equals(SortOrder.REGULAR)) {
                                // REGULAR sorts ascending and REVERSE swaps the operands for
                                // descending order.
                                return sValue.compareTo(tValue);
                            }

                            else if (sortOrder.equals(SortOrder.REVERSE)) {
                                return tValue.compareTo(sValue);
                            }
                        }
                        return 1;
                    }
                });
            }
        }
    }

    /**
     * This method will sort the given value as per the defined sort order.
     * @param data
     * @param sortOrder
     */
    public static void sortLocalStringData(List<DropdownData> data, final SortOrder sortOrder) {

        // UNSORTED keeps the given order; a null or empty list is left as it is.
        if (sortOrder != GnLwSort.SortOrder.UNSORTED) {

            // Check for null data or NULL data selected
            if (data != null && data.size() > 0) {
                // Sort the data
                Collections.sort(data, new Comparator<DropdownData>() {
                    @Override
                    public int compare(DropdownData s, DropdownData t) {
                        if (s != null && t != null) {
                            String sValue = s.getValue().toString();
                            String tValue = t.getValue().toString();

                            if (sortOrder.equals(SortOrder.REGULAR)) {
                                // String.compareTo is case-sensitive and character-wise, so "B"
                                // sorts before "a" and "10" before "9".
                                return sValue.compareTo(tValue);
                            }

                            else if (sortOrder.equals(SortOrder.REVERSE)) {
                                return tValue.compareTo(sValue);
                            }
                        }
                        return 1;
                    }
                });
            }
        }
    }

    /**
     * Update hint of dropdown box as per defined widget behaviour.
     * dropdown -> data -> "dropdownGnAutoCompleteSelectHint"
     * dropdown -> selected data -> "dropdownGnAutoCompleteSelectHint"
     * dropdown -> no data present -> "dropdownGnAutoCompleteNoDataHint"
     * dropdown -> no data present and allow non selected items -> "dropdownGnAutoCompleteSelectHint"
     */
    private void checkHint() {
        // The select hint shows while entries exist or free text is allowed; otherwise the no-data
        // hint shows.
        if (isAllowNonSelectedItems || (data != null && data.size() > 0)) {
            sets_Hint(new SpannableStringBuilder(Html.fromHtml(ResourceManager.getInstance().getStringForApp(hintResourceId))));
        } else {
            sets_Hint(new SpannableStringBuilder(Html.fromHtml(ResourceManager.getInstance().getStringForApp(noDataResourceId))));
        }
    }

    /**
     * Sets the hint and the validation definitions.
     * Defines the touch and item click listeners of the auto text and the click listener of the clear button.
     * Sets the completion threshold and loads the data of a local source type.
     */
    @Override
    public void setupWidget() {

        checkHint();
        // Validation definitions are parsed from the string form of the tag.
        setValidationDefinitions((ArrayList<ValidationDefinition>) ValidationManager.parseDefinitions(getTag().toString()));

        // Taps may open the list or show the empty-data dialog.
        dropdown.setOnTouchListener(new DefaultOnTouchListener());

        dropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // assign selected data
                selectedData = autoCompleteArrayAdapter.getItem(position);

                // An enum entry shows its label for the current locale, looked up in the enum's
                // list by locale tag; other entries show their text.
                if (selectedData.getValue() instanceof DtEnum)
                {
                    DtEnum enumValue = (DtEnum) selectedData.getValue();
                    dropdown.setText((CharSequence) (enumValue.getEnumList().get(ObrolioLauncherApplication.getLocaleTag())));
                }
                else
                {
                    dropdown.setText((selectedData.getValue().toString()));
                }

                // Disabling the field locks the choice until the clear button or clearSelection
                // releases it.
                dropdown.setEnabled(false);

                // This path does not check disableItemSelectEventState; the actions are posted to
                // the main looper from a new thread, so they run after this click handler returns,
                // first validating and focusing the widget and then running the parsed actions.
                if (globalEvent != null && StringHelper.hasMapKey("gn:event_onSelectedItem", GnAutoCompleteTextView.this.getTag())) {

                    new Thread(new Runnable() {
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    WidgetActions wa = globalEvent.getHelper();
                                    wa.validateAndFocus(GnAutoCompleteTextView.this, StringHelper.getMapValueTrimmed("android:id", GnAutoCompleteTextView.this.getTag()));

                                    ActionList actions = ActionParser.parseActions(
                                            StringHelper.getMapValueTrimmed("gn:event_onSelectedItem", GnAutoCompleteTextView.this.getTag()), null, null, null);
                                    globalEvent.executeActions(actions, GnAutoCompleteTextView.this);
                                }
                            });
                        }
                    }).start();
                }

                // Shows the button and brings back the right padding that makes room for it.
                showClearButton();
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing comes before the actions, and the field is focused so typing can
                // resume; gn:event_onClearedItem actions run at once on this thread.
                clearSelection();
                dropdown.requestFocus();

                // Invoke actions
                if (globalEvent != null && StringHelper.hasMapKey("gn:event_onClearedItem", GnAutoCompleteTextView.this.getTag())) {
                    Action2 actionDTO = new Action2(null, null);
                    ActionList actions = ActionParser.parseActions(StringHelper.getMapValueTrimmed("gn:event_onClearedItem", GnAutoCompleteTextView.this.getTag()),
                                                                   actionDTO, null, null);
                    globalEvent.executeActions(actions, GnAutoCompleteTextView.this);
                }
            }
        });

        // The threshold is applied here, after all attributes have set completionThreshold.
        dropdown.setThreshold(completionThreshold);

        // A local source loads its entries now, from the string-array key or as an empty list.
        if (StringHelper.getMapValueTrimmed("gn:s_sourceType", this.getTag()).equals(GnDropDown.SOURCE_TYPE_LOCAL)) {
            this.setData(null);
        }
    }

    @Override
    public boolean setSelectedItem(GnValue selectedObject) {

        // A null value moves the cursor to the start and reports no selection.
        if (selectedObject == null) {
            dropdown.setSelection(0);
            return false;
        }

        // Without an adapter there is nothing to search.
        if (autoCompleteArrayAdapter == null) {
            return false;
        }

        switch (selectedObject.getDataType()) {
            case TEXT:
                // TEXT matches ignore case and check the entry's text or its key across the
                // original items; the first match wins.
                for (int i = 0; i < autoCompleteArrayAdapter.getOriginalCount(); i++) {
                    DropdownData dropdownData = autoCompleteArrayAdapter.getOriginalItem(i);
                    if ((dropdownData.getValue() != null && dropdownData.getValue().toString().toUpperCase().equals(selectedObject.getValue(DtText.class).getText().toUpperCase()))
                     || (dropdownData.getKey() != null && dropdownData.getKey().getText().toUpperCase().equals(selectedObject.getValue(DtText.class).getText().toUpperCase()))) {

                        selectedData = autoCompleteArrayAdapter.getOriginalItem(i);
                        dropdown.setText(((selectedData.getValue().toString())));
                        dropdown.setEnabled(false);
                        dropdown.dismissDropDown();
                        
                        // Selection actions run at once unless the disable flag is set, which lets
                        // callers select an entry without firing events.
                        if (!isDisableItemSelectEventState() && globalEvent != null && StringHelper.hasMapKey("gn:event_onSelectedItem", getTag())) {
                            Action2 curAction = new Action2(null, null);
                            ActionList actions = ActionParser.parseActions(StringHelper.getMapValueTrimmed("gn:event_onSelectedItem", getTag()), curAction, null, null);
                            globalEvent.executeActions(actions, this);
                        }

                        showClearButton();
                        dropdown.setError(null);
                        return true;
                    }
                }
                break;

            case NUMBER:
                for (int i = 0; i < autoCompleteArrayAdapter.getOriginalCount(); i++) {
                    DropdownData dropdownData = autoCompleteArrayAdapter.getOriginalItem(i);

                    if (dropdownData.getValue() != null) {
                        String dropdownValue = dropdownData.getValue().toString().replace(",", ".");
                        if (NumberUtils2.isDecimal(dropdownValue)) {
                            // The parsed entry and the wanted number are compared exactly as
                            // doubles, so "3,50" matches 3.5.
                            if (Double.valueOf(dropdownValue) == selectedObject.getValue(DtNumber.class).getNumber()){
                                selectedData = autoCompleteArrayAdapter.getOriginalItem(i);
                                dropdown.setText(Html.fromHtml((selectedData.getValue().toString())));
                                dropdown.setEnabled(false);
                                dropdown.dismissDropDown();

                                if (!isDisableItemSelectEventState() && globalEvent != null && StringHelper.hasMapKey("gn:event_onSelectedItem", getTag())) {

                                    Action2 curAction = new Action2(null, null);
                                    ActionList actions = ActionParser.parseActions(StringHelper.getMapValueTrimmed("gn:event_onSelectedItem", getTag()), curAction, null, null);
                                    globalEvent.executeActions(actions, this);
                                }

                                showClearButton();
                                dropdown.setError(null);
                                return true;
                            }
                        }
                    }
                }

                break;

            case ENUM:
                for (int i = 0; i < autoCompleteArrayAdapter.getOriginalCount(); i++) {
                    DropdownData dropdownData = autoCompleteArrayAdapter.getOriginalItem(i);
                    if (dropdownData.getValue() != null) {

                        // ENUM compares the entry text with the value's label for the current
                        // locale.
                        if (dropdownData.getValue().toString().replace(",", ".").equals(selectedObject.getValue(DtEnum.class).getCurrentLocalizedValue())) {

                            selectedData = autoCompleteArrayAdapter.getOriginalItem(i);
                            dropdown.setText(Html.fromHtml((selectedData.getValue().toString())));
                            dropdown.setEnabled(false);
                            dropdown.dismissDropDown();

                            if (!isDisableItemSelectEventState() && globalEvent != null &&
                                    StringHelper.hasMapKey("gn:event_onSelectedItem", getTag())) {

                                Action2 curAction = new Action2(null, null);
                                ActionList actions = ActionParser.parseActions(StringHelper.getMapValueTrimmed("gn:event_onSelectedItem", getTag()), curAction, null, null);
                                globalEvent.executeActions(actions, this);
                            }

                            showClearButton();
                            return true;
                        }
                    }
                }
                break;

            case POINTER:
                // POINTER and LOOKUP search through getCount and getItem instead of the
                // original-item accessors used above.
                for (int i = 0; i < autoCompleteArrayAdapter.getCount(); i++) {
                    DropdownData dropdownData = autoCompleteArrayAdapter.getItem(i);
                    if (dropdownData.getValue() != null) {
                        // The entry text, after the comma swap, must equal the pointer's value
                        // text.
                        if (dropdownData.getValue().toString().replace(",", ".").equals(selectedObject.getValue(DtPointer.class).getValueAsString())) {
                            selectedData = autoCompleteArrayAdapter.getItem(i);
                            dropdown.setText(Html.fromHtml((selectedData.getValue().toString())));
                            dropdown.setEnabled(false);
                            dropdown.dismissDropDown();

                            if (!isDisableItemSelectEventState() && globalEvent != null &&
                                    StringHelper.hasMapKey("gn:event_onSelectedItem", getTag())) {
                                Action2 curAction = new Action2(null, null);
                                ActionList actions = ActionParser.parseActions(StringHelper.getMapValueTrimmed("gn:event_onSelectedItem", getTag()), curAction, null, null);
                                globalEvent.executeActions(actions, this);
                            }

                            showClearButton();
                            return true;
                        }
                    }
                }
                break;

            case LOOKUP:
                for (int i = 0; i < autoCompleteArrayAdapter.getCount(); i++) {
                    DropdownData dropdownData = autoCompleteArrayAdapter.getItem(i);
                    if (dropdownData.getValue() != null) {
                        // The entry text, after the comma swap, must equal the lookup's value
                        // text.
                        if (dropdownData.getValue().toString().replace(",", ".").equals(selectedObject.getValue(DtLookup.class).getValueAsString())) {
                            selectedData = autoCompleteArrayAdapter.getItem(i);
                            dropdown.setText(Html.fromHtml((selectedData.getValue().toString())));
                            dropdown.setEnabled(false);
                            dropdown.dismissDropDown();
                            if (!isDisableItemSelectEventState() && globalEvent != null &&
                                    StringHelper.hasMapKey("gn:event_onSelectedItem", getTag())) {
                                Action2 curAction = new Action2(null, null);
                                ActionList actions = ActionParser.parseActions(StringHelper.getMapValueTrimmed("gn:event_onSelectedItem", getTag()), curAction, null, null);
                                globalEvent.executeActions(actions, this);
                            }

                            showClearButton();
                            return true;
                        }
                    }
                }
                break;

            default:
                break;
        }

        // No type branch found a match, so the selection is unchanged.
        return false;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    @Override
    public Map layoutConfiguration() {
        // This widget supplies no layout or storage configuration map.
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void backLoad() {
    }

    @Override
    public boolean addData(GnValue value) {
        // Appending data is not supported; the stored entries stay unchanged.
        return false;
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return dropdown;
    }

    public List<DropdownData> getDropdownData() {
        return data;
    }

    public DropdownData getSelectedData() {
        return selectedData;
    }

    public GnLwSort.SortOrder getSortOrder() {
        return sortOrder;
    }

    @NotNull
    @Override
    public View getValidatedView() {
        return this;
    }

    @NotNull
    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    /**
     * @return the isDisableFocusTrigger
     */
    public boolean isDisableFocusTrigger() {
        return isDisableFocusTrigger;
    }

    @Override
    public boolean isDisableItemSelectEventState() {
        return disableItemSelectEventState;
    }

    /**
     * Returns whether no data list is stored.
     * @return Boolean value
     */
    public boolean isNoDataStored() {
        // An empty list still counts as stored; only null does not.
        return this.data == null;
    }

    /**
     * Set the single line of AutoText.
     */
    private void setSingleLine(boolean enabled) {
        dropdown.setSingleLine(enabled);
    }

    /**
     * Display the clear button of a widget
     */
    private void showClearButton() {
        clearButton.setVisibility(View.VISIBLE);
        // Restores the right inset saved when the button was hidden, making room for the button.
        dropdown.setPadding(dropdown.getPaddingLeft(), dropdown.getPaddingTop(), paddingRight, dropdown.getPaddingBottom());
    }

    /**
     * Returns the id of the current layout view, or -1 if it can't be found.
     */
    private int getCurrentLayout()
    {
        // Any exception while reading the pager leaves -1, which the typing handler then compares
        // like any other layout id.
        int layoutId = -1;
        try {
            // The pager getter is called before its current view is read.
            context.getViewPager(0);
            layoutId = context.viewPager.getCurrentView().getId();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return layoutId;
    }

    class DefaultOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // requestFocus is tried on every event while the field is enabled, but the rest runs
            // only on finger-up once focus is held.
            if (dropdown.isEnabled() && dropdown.requestFocus() && event.getAction() == MotionEvent.ACTION_UP) {

                // A tap re-enables selection events for the next setSelectedItem call.
                setDisableItemSelectEventState(false);

                // No entries and no free text shows the empty-data dialog in place of the list.
                if (data == null && !isAllowNonSelectedItems && data == null) {
                    displayEmptyMessage();
                }
                else {
                    // The list opens only when the typed length reaches the threshold; with
                    // threshold 1 an empty field shows no list.
                    if (completionThreshold <= dropdown.length()) {
                        dropdown.showDropDown();
                    }
                    dropdown.setCursorVisible(true);
                }
            }

            // Returning false lets the field handle the touch as usual, such as placing the
            // cursor.
            return false;
        }
    }

    private void executeTypingStartAction() {
        // The flag is set before the action resolves, so later keystrokes in the same burst skip
        // the start action.
        typingStartActionExecuted = true;
        Action2 actionDTO = new Action2();
        actionDTO.setName("gn:act_setOnTypingStart");
        actionDTO.setValue(onTypingStartAction);
        globalEvent.resolveAction(actionDTO, this);
    }
    
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // If the visible layout changed since the last keystroke, for example after paging
            // away, the end action is skipped and only the burst flag resets.
            if (getCurrentLayout() != layoutAtStartOfSleep) {
                typingStartActionExecuted = false;
                return;
            }

            Action2 actionDTO = new Action2();
            actionDTO.setName("gn:act_setOnTypingEnd");
            actionDTO.setValue(onTypingEndAction);
            globalEvent.resolveAction(actionDTO, GnAutoCompleteTextView.this);
            // Resetting the flag lets the next burst run the start action again.
            typingStartActionExecuted = false;
        }

        public void sleep(long navLatency) {
            // Records the visible layout so handleMessage can tell whether the user stayed on it.
            int cLayout = getCurrentLayout();
            layoutAtStartOfSleep = cLayout;
            // Dropping the pending message first keeps at most one end action queued.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), navLatency);
        }

        /**
         * Layout id seen at the last restart; -1 until the first keystroke.
         */
        int layoutAtStartOfSleep = -1;
    }

    /**
     * @param isDisableFocusTrigger the isDisableFocusTrigger to set
     */
    public void setDisableFocusTrigger(boolean isDisableFocusTrigger) {
        this.isDisableFocusTrigger = isDisableFocusTrigger;
    }
}
