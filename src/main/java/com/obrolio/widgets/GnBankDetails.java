/*
 * Bank-details input widget that builds its UI from an XML control layout on disk and exposes
 * IBAN, BIC and bank name as one DtBankDetails value. Once the tag is set, onSetTagComplete calls
 * checkCustomLayout, which inflates the layout, picks the three GnEditText fields by fixed ids and
 * returns the root to be added as a child; the BIC field then gets an upper-casing filter. getData
 * reads the fields into a single-entry value and setData writes the first entry back. The
 * validator methods pass this widget to ValidatorHelper, using definitions parsed from the tag in
 * setupWidget.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.actions.ActionRunner;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import app.storage.AppDirectories;
import app.storage.StorageFolder;

import app.log.AppLogger;

import app.resources.cache.ResourceManager;

import app.util2.ViewUtils2;
import app.util2.StringHelper;

import app.validation2.ValidationManager;

import validators.ValidatorHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

public class GnBankDetails extends FrameLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {


  private static String TAG = GnMediaAction.class.getName();
  /**
   * Layout ids the control layout must use for the three inputs; checkCustomLayout compares each
   * view's android:id, without its "@+id/" prefix, against these exact strings.
   */
  private static final String IBANWIDGETID = "internalIbanInputField";
  private static final String BICWIDGETID = "internalBicInputField";
  private static final String BANKNAMEID = "internalBankNameField";
  /**
   * Assigned only by checkCustomLayout, so they stay null until a layout has been loaded; getData
   * and setData treat only the bank-name field as optional.
   */
  GnEditText gnEditTextIBAN;
  GnEditText gnEditTextBIC;
  GnEditText gnEditTextBankName;
  /**
   * Filled by setupWidget from the tag and handed to ValidatorHelper through
   * getValidationDefinitions; null until then.
   */
  List<ValidationDefinition> validationDefinitions;
  private Context context;
  private int orientation;

  public GnBankDetails(Context context, int orientation) {
    super(context);
    this.context = context;
    this.orientation = orientation;
    this.validationDefinitions = null;
  }

  /**
   * Tries to load the control layout from disk (app or default app) and initializes it if it exists.
   *
   * @return Control-View, or null if no layout could be loaded
   */
  private View checkCustomLayout() {
    StorageFolder controlFolder = AppDirectories.INSTANCE.getControlFolder();
    // The layout name comes from the tag's gn:controlLayout entry and falls back to
    // widget_en_bankdetails.xml when the tag has none.
    String layoutFile = (StringHelper.getMapValueTrimmed("gn:controlLayout", this.getTag()) != null ? StringHelper.getMapValueTrimmed("gn:controlLayout", this.getTag()) : "widget_en_bankdetails.xml");

    // The folder and then the file are looked up both for the current app and for the $defaultApp
    // app, so a layout in either place is accepted; when neither exists the method returns null
    // and leaves the fields untouched.
    if (controlFolder.exists() || AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).exists()) {
      if (controlFolder.childFile(layoutFile).exists() || AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).childFile(layoutFile).exists()) {

        String alternativeBDLayout = ResourceManager.getInstance().loadControlLayout(layoutFile);
        if (alternativeBDLayout == null) {
          // Layout schema couldn't be loaded
          return null;
        }

        // Resources referenced by the layout are preloaded before inflating, and the inflater
        // needs the context to be a LayoutActivity, otherwise the cast throws.
        ViewUtils2.preloadLayoutResources(alternativeBDLayout);
        View viewLayout;
        XmlLayoutInflater factory = new XmlLayoutInflater((LayoutActivity) context);
        viewLayout = factory.inflateFromString(layoutFile, alternativeBDLayout);

        if (viewLayout == null) {
          // Layout could not be inflated
          return null;
        }
        // The local id table maps the layout's own string ids to the integer ids assigned during
        // inflation, which findViewById needs.
        Hashtable<String, Integer> idTable = factory.getLocalIdTable();
        //run through all views and pick the input fields by their id
        ArrayList<View> allViews = new ArrayList<>();
        // Collects the root together with all its descendants, so the inflated root must be a
        // ViewGroup.
        allViews = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup) viewLayout, allViews);
        for (View singleView : allViews) {
          if (singleView.getTag() != null && StringHelper.hasMapKey("android:id", singleView.getTag())) {
            // Example: a view tagged "@+id/internalBicInputField" yields "internalBicInputField",
            // is found through the id table and becomes gnEditTextBIC; a matched view must be a
            // GnEditText or the cast throws, and views with any other id are ignored.
            String viewId = StringHelper.getMapValueTrimmed("android:id", singleView.getTag()).replace("@+id/", "");
            //if id can be found in id table
            if (idTable.containsKey(viewId)) {
              //get the inflated view
              View gnView = viewLayout.findViewById(idTable.get(viewId));
              if (gnView == null) {
                //ID could not be found
                continue;
              }
              if (viewId.equals(IBANWIDGETID)) {
                gnEditTextIBAN = (GnEditText) gnView;
              } else if (viewId.equals(BICWIDGETID)) {
                gnEditTextBIC = (GnEditText) gnView;
              } else if (viewId.equals(BANKNAMEID)) {
                gnEditTextBankName = (GnEditText) gnView;
              }
            }
          }
        }
        // Add created Control to this Widget
        return viewLayout;
      }
      return null;
    } else {
      return null;
    }
  }

  @Override
  public void disableValidators(List<String> validatorNames) {
    ValidatorHelper.disableValidators(this, validatorNames);
  }

  @Override
  public void disableValidatorsById(List<String> validatorIds) {
    ValidatorHelper.disableValidatorsById(this, validatorIds);
  }

  @Override
  public void disableWidget() {
    gnEditTextIBAN.disableWidget();
    gnEditTextBIC.disableWidget();
    gnEditTextBankName.disableWidget();
  }
  @Override
  public void enableValidators(List<String> validatorNames) {
    ValidatorHelper.enableValidators(this, validatorNames);
  }

  @Override
  public void enableValidatorsById(List<String> validatorIds) {
    ValidatorHelper.enableValidatorsById(this, validatorIds);
  }

  @Override
  public void enableWidget() {
    // Each field is enabled through its own enableWidget first and then through the shared
    // ViewUtils helper.
    gnEditTextIBAN.enableWidget();
    gnEditTextBIC.enableWidget();
    gnEditTextBankName.enableWidget();
    ViewUtils.Companion.enableWidget(gnEditTextIBAN);
    ViewUtils.Companion.enableWidget(gnEditTextBIC);
    ViewUtils.Companion.enableWidget(gnEditTextBankName);
  }

  @Override
  public GnValue getData() {
    DtBankDetails bankDetails = null;
    // A value is produced only when both IBAN and BIC hold text; otherwise null is logged and
    // returned, and a bank name alone never yields a value.
    if (gnEditTextIBAN.getText().length() >0 && gnEditTextBIC.getText().length() > 0){
      BankDetails bankDetail =  new BankDetails();
      // Every non-alphanumeric character is stripped from the IBAN, so "AB12 34-56" is stored as
      // "AB123456"; the BIC is stored as typed.
      bankDetail.setIban(gnEditTextIBAN.getText().replaceAll("[^0-9a-zA-Z]*",""));
      bankDetail.setBic(gnEditTextBIC.getText());
      // A layout without a bank-name field still produces a value, just without a bank name.
      if (gnEditTextBankName != null) {
        bankDetail.setBankName(gnEditTextBankName.getText().toString());
      }

      bankDetails = new DtBankDetails();
      bankDetails.getBankDetails().add(bankDetail);
    }
    {// FOR LOGGING PURPOSES ONLY
      if (bankDetails == null) {
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + "NULL" + "): " + "NULL");
      } else {
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + bankDetails.getDataType() + "): " + bankDetails.toString());
      }
    }
    return bankDetails;
  }

  @Override
  public DataType getDataType() {
    return DataType.BANKDETAILS;
  }

  @Override
  public boolean invokeObrolioMethod(String namespace, View view, String name, String value, XmlLayoutInflater fLayoutRepresentation) {
    // Only gn:controlLayout is claimed; its value is read later from the tag inside
    // checkCustomLayout, so nothing is applied here and every other attribute returns false.
    switch (name) {
      case "gn:controlLayout":
        return true;
    }
    return false;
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
  public void onSetTagComplete(Object object) {

    //try to load alternate schema
    View customLayout = checkCustomLayout();
    // Without a loadable layout the widget stays empty and no BIC filter is added.
    if (customLayout == null) {
      return;
    }
    this.addView(customLayout);

    // Appends InputFilter.AllCaps after the BIC field's existing filters, keeping those, so
    // letters typed into the BIC are upper-cased.
    InputFilter[] filterUt = gnEditTextBIC.getEditText().getFilters();
    InputFilter[] lengthFil = new InputFilter[filterUt.length + 1];
    System.arraycopy(filterUt, 0, lengthFil, 0, filterUt.length);
    lengthFil[filterUt.length] = new InputFilter.AllCaps();
    gnEditTextBIC.getEditText().setFilters(lengthFil);

  }

  @Override
  @SneakyThrows
  public boolean setData(GnValue valueToSet) {

    // FOR LOGGING PURPOSES ONLY
    if (valueToSet == null) {
      AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + "NULL" + "): " + "NULL");
    } else {
      AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + valueToSet.getDataType() + "): " + valueToSet.toString());
    }

    if (valueToSet != null){
      // Entries are cloned into a fresh DtBankDetails before use; @SneakyThrows lets a checked
      // exception from clone() propagate without being declared.
      DtBankDetails bankDetails = valueToSet.getValue(DtBankDetails.class);
      DtBankDetails copyData = new DtBankDetails();
      for (BankDetails bankDetail : bankDetails.getBankDetails()) {
        copyData.getBankDetails().add((BankDetails)bankDetail.clone());
      }

      // An empty list leaves the fields untouched and still reports success; with more than one
      // entry only the first is shown.
      if (copyData.getBankDetails().size() == 0) {
        // FOR LOGGING PURPOSES ONLY
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + valueToSet.getDataType() + "): " + "No data to set. Empty list.");
        return true;
      } else if(copyData.getBankDetails().size() > 1) {
        // FOR LOGGING PURPOSES ONLY
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + valueToSet.getDataType() + "): " + "widget supports single bank details. Data you provided contains multiple bank details, only first entry will be shown.");
      }

      // IBAN and BIC are always written, the bank name only when the layout provided that field.
      gnEditTextIBAN.getEditText().setText(copyData.getBankDetails().get(0).getIban());
      gnEditTextBIC.getEditText().setText(copyData.getBankDetails().get(0).getBic());
      if(gnEditTextBankName != null) {
        gnEditTextBankName.getEditText().setText(copyData.getBankDetails().get(0).getBankName());
      }
    }
    // True is returned on every path that does not throw, including a null value, which only logs
    // and leaves the fields as they are.
    return true;
  }

  /**
   * do not use, not supported
   *
   * @param value the value to be added to widget
   * @return always false
   */
  @Override
  public boolean addData(GnValue value) {
    return false;
  }

  @Override
  public void backLoad() {
  }

  @Override
  public void removeWidget() {

  }

  @Override
  public void setGlobalEventHandlerReference(ActionRunner instance) {
  }

  @Override
  public void setupWidget() {
    // Validation rules are parsed from the tag's string form; the raw cast requires
    // parseDefinitions to return an ArrayList.
    setValidationDefinitions((ArrayList) ValidationManager.parseDefinitions(this.getTag().toString()));
  }

  /**
   * @return always null, no layout configuration
   */
  @Override
  public Map<String, String> layoutConfiguration() {
    return null;
  }
  /**
   * @return always null, no storage configuration
   */
  @Override
  public Map<String, String> storageConfiguration() {
    return null;
  }

  @Override
  public void onAllMethodsInvoked(View view) {

  }

  public GnEditText getGnEditTextIBAN() {
    return gnEditTextIBAN;
  }

  public GnEditText getGnEditTextBIC() {
    return gnEditTextBIC;
  }

  /**
   * Constructor used when inflating from Android XML attributes; orientation keeps its default of
   * 0 here.
   */
  public GnBankDetails(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.validationDefinitions = null;
  }

  @NotNull
  @Override
  public View getValidatedView() {
    return this;
  }

  @NotNull
  @Override
  public List<ValidationDefinition> getValidationDefinitions() {
    return this.validationDefinitions;
  }

  @Override
  public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
    this.validationDefinitions = validationDefinitions;
  }
}
