/*
 * Shows a list of phone numbers as a one-line summary in a text view, next to a button that opens
 * a full-screen dialog for working with the whole list. Views come from a custom
 * widget_en_phonenumber.xml in the controls folder when one loads, and otherwise from the built-in
 * layout. The list field is shared by every path that changes it: setPhoneNumbers, setData and the
 * dialog's onDialogClosed callback all replace it and rebuild the summary, and each button click
 * hands it to a new dialog. The flags, orientation and event handler are read from the widget when
 * a click builds the dialog. Validation definitions are parsed from the tag in setupWidget.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ActionRunner;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.GnPhoneNumberDialog;
import com.obrolio.widgets.internal.ViewUtils;

import app.storage.AppDirectories;
import app.storage.StorageFolder;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import app.util2.ViewUtils2;
import app.util2.StringHelper;
import app.validation2.ValidationManager;
import validators.ValidatorHelper;
import app.resources.cache.ResourceManager;

public class GnPhoneNumber extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges,
        GnPhoneNumberDialog.OnPhoneNumberDialogEventListener, GnLanguageChange, GnWidgetUIChanges,
        GnWidgetValidation {

    /**
     * These ids are compared with a custom layout's android:id values, after "@+id/" is stripped,
     * to find the summary text view and the manage button.
     */
    public static final String PHONE_NUMBER = "etPhoneNumber";
    public static final String PHONE_MANAGE = "etPhoneManage";

    private static String TAG = GnPhoneNumber.class.getName();

    /**
     * Both constructors cast the Context, so creating the widget with anything other than a
     * LayoutActivity throws ClassCastException.
     */
    private LayoutActivity context;


    Button gnBtnPhoneManage;
    TextView gnEtNumber;

    /**
     * Stays null until setPhoneNumbers, setData or onDialogClosed runs, or until the first button
     * click replaces null with an empty list.
     */
    List<PhoneNumber> phoneNumbers;
    /**
     * Stays null until setupWidget or setValidationDefinitions runs, and getValidationDefinitions
     * returns it unchanged.
     */
    List<ValidationDefinition> validationDefinitions = null;


    /**
     * This flag and readOnlyDialog are read only when the button is clicked, so changing them
     * affects the next dialog that opens and not one already showing.
     */
    private boolean displayCallButton = false;
    private boolean readOnlyDialog = false;

    GnPhoneNumberDialog gnPhoneNumberDialog;
    private ActionRunner glEvHandler;

    /**
     * Only the two-argument Context/int constructor sets this, so after the AttributeSet
     * constructor the dialog gets orientation 0.
     */
    private int orientation;


    public GnPhoneNumber(Context c, int orientation) {
        super(c);
        this.context = (LayoutActivity) c;

        this.orientation = orientation;

        createView();
    }

    public GnPhoneNumber(Context c, AttributeSet a) {
        super(c, a);
        this.context = (LayoutActivity) c;

        createView();
    }


    //Metoda ktora skontroluje, ci je v adresari controls vlastny layout widget_en_phonenumber.xml pre tento widget a ak ano, nacita ho
    private View checkCustomLayout() {

        // A layout is loaded only if the controls folder exists and the file is in it or in the
        // default app's control folder. Otherwise, or if loading or inflation returns null, the
        // method returns null and createView falls back to the built-in layout.
        String widgetLayout = null;

        StorageFolder controlsDir = AppDirectories.INSTANCE.getControlFolder();
        if (controlsDir.exists() && (controlsDir.childFile("widget_en_phonenumber.xml").exists() || AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile("widget_en_phonenumber.xml").exists())) {
            widgetLayout = ResourceManager.getInstance().loadControlLayout("widget_en_phonenumber.xml");
            if (widgetLayout != null) {
                // Resources the layout refers to are preloaded before the layout string is
                // inflated.
                ViewUtils2.preloadLayoutResources(widgetLayout);
                XmlLayoutInflater inflater = new XmlLayoutInflater(context);
                View layout = inflater.inflateFromString("widget_en_phonenumber.xml", widgetLayout);
                if (layout != null) {
                    Hashtable<String, Integer> allIds = inflater.getLocalIdTable();
                    ArrayList<View> allViews = new ArrayList<>();
                    List<View> widgets = ViewUtils2.collectSelfAndChildren((ViewGroup) layout, allViews);
                    for (View item :
                            widgets) {
                        if (item.getTag() != null && StringHelper.hasMapKey("android:id", item.getTag())) {
                            String idValue = StringHelper.getMapValueTrimmed("android:id", item.getTag()).replace("@+id/", "");
                            if (allIds.containsKey(idValue)) {
                                // The layout's string id is turned into the runtime integer id
                                // through the inflater's local id table, and only then can
                                // findViewById find the view.
                                View view = layout.findViewById(allIds.get(idValue).intValue());
                                if (view != null) {
                                    if (idValue.equals(PHONE_NUMBER))
                                        gnEtNumber = (TextView) view;
                                    else if (idValue.equals(PHONE_MANAGE))
                                        gnBtnPhoneManage = (Button) view;
                                }
                            }
                        }
                    }
                    // The layout is returned unattached; createView adds it to this widget. A
                    // custom layout must contain a Button with id etPhoneManage, because
                    // createView attaches the click listener without a null check.
                    return layout;
                }
            }
        }

        return null;
    }

    //Metoda, ktora vytvori Widget z XML widget_en_phonenumber, ak neexistuje vlastny layout v adresari controls
    private void createView() {
        // With the built-in layout, inflate attaches to this, so findViewById on the widget finds
        // both views; the custom layout instead comes back detached and is added with addView.
        View phoneNumberView = checkCustomLayout();
        if (phoneNumberView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.widget_en_phonenumber, this, true);
            this.gnBtnPhoneManage = (Button) findViewById(R.id.etPhoneManage);
            this.gnEtNumber = (TextView) findViewById(R.id.etPhoneNumber);
        } else addView(phoneNumberView);

        gnBtnPhoneManage.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // A new dialog is built on every click, using the flags, orientation and handler
                // current at that moment.
                gnPhoneNumberDialog = new GnPhoneNumberDialog(getLayoutActivity(GnPhoneNumber.this),getDialogOrientation(GnPhoneNumber.this));
                gnPhoneNumberDialog.setDisplayCallButton(isDisplayCallButton(GnPhoneNumber.this));
                gnPhoneNumberDialog.setReadOnlyDialog(isReadOnlyDialog(GnPhoneNumber.this));
                gnPhoneNumberDialog.setOnPhoneNumberDialogEventListener(GnPhoneNumber.this);
                gnPhoneNumberDialog.setGlEvHandler(getGlobalEventHandler(GnPhoneNumber.this));
                //Nastavi dialogu maximalny mozny rozmer plochy
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(gnPhoneNumberDialog.getWindow().getAttributes());

                // Both dimensions are set to MATCH_PARENT on a copy of the window attributes, and
                // the copy is then applied, so the dialog fills the available area.
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                gnPhoneNumberDialog.getWindow().setAttributes(lp);
                //Nastavi kontakty spat do dialogu
                if (phoneNumbers == null)
                    phoneNumbers = new ArrayList<>();
                // The field itself is passed, after null has been replaced by an empty list, so
                // getPhoneNumbers returns a non-null list from the first click onward.
                gnPhoneNumberDialog.setPhoneNumbers(phoneNumbers);
                gnPhoneNumberDialog.show();
            }
        });

        //Pri strate fokusu odstrani medzery na zaciatku a na konci textu
        if (this.gnEtNumber != null) {
            // The check only matters for a custom layout without etPhoneNumber; setPhoneNumbers,
            // onDialogClosed and sets_ContactListColor use the field without a check.
            this.gnEtNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (!hasFocus) {
                        gnEtNumber.setText(gnEtNumber.getText().toString().trim());
                    }
                }
            });
        }
    }

    /**
     * This accessor, like the other static ones below it, takes the widget explicitly and is
     * called from the anonymous click listener.
     */
    static LayoutActivity getLayoutActivity(GnPhoneNumber instance) {
        return instance.context;
    }

    static boolean isDisplayCallButton(GnPhoneNumber instance) {
        return instance.displayCallButton;
    }

    public void setdisplayCallButton(boolean flag) {

        this.displayCallButton = flag;
    }

    static boolean isReadOnlyDialog(GnPhoneNumber instance) {
        return instance.readOnlyDialog;
    }

    public void setreadOnlyDialog(boolean flag) {

        this.readOnlyDialog = flag;
    }

    static ActionRunner getGlobalEventHandler(GnPhoneNumber instance) {
        return instance.glEvHandler;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner globEvHandler) {
        this.glEvHandler = globEvHandler;
    }

    /**
     * Sets the summary text colour; invokeObrolioMethod calls it with the parsed value of
     * gn:s_contactListColor.
     */
    public void sets_ContactListColor(int colorTextContactName) {
        this.gnEtNumber.setTextColor(colorTextContactName);
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Stores the given list reference and immediately rebuilds the summary text; a null list shows
     * "(0)".
     */
    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;

        this.gnEtNumber.setText(formatListContent());

    }

    static int getDialogOrientation(GnPhoneNumber instance) {
        return instance.orientation;
    }

    /**
     * Builds "(count) " followed by each entry's name, or its number when the name is null or
     * empty, separated by commas. For example, entries named "Home" and unnamed "555" give "(2)
     * Home,555", and a null or empty list gives "(0)" with no trailing space.
     */
    private String formatListContent() {

        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            return "(0)";
        }

        StringBuilder formatted = new StringBuilder();
        formatted.append("(" + phoneNumbers.size() + ") ");
        if (phoneNumbers.get(0).getName() != null && !phoneNumbers.get(0).getName().equals(""))
            formatted.append(phoneNumbers.get(0).getName());
        else
            formatted.append(phoneNumbers.get(0).getPhoneNumber());
        // The loop starts at 1 because the first entry is appended above, so commas only fall
        // between entries and there is none at the end.
        for (int i = 1; i < phoneNumbers.size(); i++) {
            formatted.append(",");
            if (phoneNumbers.get(i).getName() != null && !phoneNumbers.get(i).getName().equals(""))
                formatted.append(phoneNumbers.get(i).getName());
            else
                formatted.append(phoneNumbers.get(i).getPhoneNumber());
        }

        return formatted.toString();
    }

    @Override
    public void onDialogClosed(List<PhoneNumber> phoneNumbers) {
        // Whatever list the dialog returns replaces the field and refreshes the summary.
        this.phoneNumbers = phoneNumbers;

        this.gnEtNumber.setText(formatListContent());
    }

    @Override
    public boolean addData(GnValue input) {
        // The widget does not support appending values, so this always reports false.
        return false;
    }

    @Override
    public GnValue getData() {

        // The list is null if nothing was ever set and the dialog was never opened; the value then
        // keeps its own empty list.
        DtPhoneNumbers returnValue = new DtPhoneNumbers();

        if (getPhoneNumbers() != null)
            returnValue.setPhoneNumbers(getPhoneNumbers());

        // The log line records the tag's android:id, the value type and the value's text.
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + returnValue.getDataType() + "): " + returnValue.toString());
        return returnValue;
    }

    @Override
    public DataType getDataType() {
        return DataType.PHONENUMBERS;
    }

    @Override
    public boolean setData(GnValue input) {
        // A null input is only logged and returns false, leaving the list unchanged. Any other
        // input is cast to DtPhoneNumbers, so a different GnValue type throws ClassCastException.
        if (input == null)
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: NULL): NULL");
        else
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", getTag()) + ", type: " + input.getDataType() + "): " + input.toString());
        if (input != null) {
            setPhoneNumbers(((DtPhoneNumbers) input).getPhoneNumbers());
            return true;
        }

        return false;
    }

    @Override
    public void backLoad() {


    }


    @Override
    public void onLanguageChange() {

        // Only a button that is a GnButton, as a custom layout may supply, is told about the
        // language change.
        if(gnBtnPhoneManage!=null){
            if(gnBtnPhoneManage instanceof GnButton)
                ((GnButton)gnBtnPhoneManage).onLanguageChange();
        }

    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitionArrayList) {
        validationDefinitions = validationDefinitionArrayList;
    }

    @Override
    public void setupWidget() {

        // The tag must be non-null, because its string form holds the definitions to parse. The
        // cast assumes parseDefinitions returns an ArrayList.
        final ArrayList<ValidationDefinition> definitions = (ArrayList<ValidationDefinition>) ValidationManager.parseDefinitions(getTag().toString());
        setValidationDefinitions(definitions);

    }


    @Override
    public void removeWidget() {


    }

    @Override
    public boolean invokeObrolioMethod(String actionName, View view, String value, String mappedValue, XmlLayoutInflater hpEvHandler) {
        // The attribute name arrives in value and its setting in mappedValue. Boolean.parseBoolean
        // turns anything except "true", in any letter case, into false. Color.parseColor throws
        // IllegalArgumentException on a string it cannot read, and a null value makes the switch
        // throw NullPointerException.
        switch (value) {
            case "gn:readOnlyDialog":
                setreadOnlyDialog(Boolean.parseBoolean(mappedValue));
                return true;
            case "gn:displayCallButton":
                setdisplayCallButton(Boolean.parseBoolean(mappedValue));
                return true;
            case "gn:s_contactListColor":
                sets_ContactListColor(Color.parseColor(mappedValue));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onSetTagComplete(Object value) {

    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    @NotNull
    public View getValidatedView() {
        // Validation is reported against the whole widget rather than the inner text view.
        return this;
    }

    @Override
    @NotNull
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public void disableValidators(@org.jetbrains.annotations.Nullable List<String> validators) {

        // Each enable, disable and list method hands this widget to the matching ValidatorHelper
        // call.
        ValidatorHelper.disableValidators(this, validators);
    }

    @Override
    public void disableValidatorsById(@org.jetbrains.annotations.Nullable List<String> ids) {

        ValidatorHelper.disableValidatorsById(this, ids);
    }

    @Override
    public void enableValidators(@org.jetbrains.annotations.Nullable List<String> validators) {

        ValidatorHelper.enableValidators(this, validators);
    }

    @Override
    public void enableValidatorsById(@org.jetbrains.annotations.Nullable List<String> ids) {

        ValidatorHelper.enableValidatorsById(this, ids);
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
    public void disableWidget() {

        // Both inner views are disabled or enabled together, so the text and the dialog button
        // always share the same state.
        ViewUtils.Companion.disableWidget(gnEtNumber);
        ViewUtils.Companion.disableWidget(gnBtnPhoneManage);

    }


    @Override
    public void enableWidget() {

        ViewUtils.Companion.enableWidget(gnEtNumber);
        ViewUtils.Companion.enableWidget(gnBtnPhoneManage);

    }

}
