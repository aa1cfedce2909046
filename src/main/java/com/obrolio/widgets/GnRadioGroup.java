/*
 * A RadioGroup that exposes the checked button's label as a TEXT value and checks a button whose
 * label matches a given value, with validation rules parsed from its tag. getData reads the type
 * name from the tag key gn:dataType, warns with a dialog if the registry lacks it, and for TEXT
 * returns the checked GnRadioButton's text or empty text. setData logs the value and checks the
 * first direct GnRadioButton child whose text matches ignoring case and surrounding spaces,
 * raising isEventTrigger. Enabling and disabling are passed to each direct child through
 * ViewUtils, and validator calls are handed to ValidatorHelper with this group as target.
 */
package com.obrolio.widgets;

import app.actions.ActionRunner;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import column.definition.DataTypeRegistry;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.log.AppLogger;

import org.jetbrains.annotations.NotNull;

import app.resources.cache.ResourceManager;

import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.StringHelper;

import app.validation2.ValidationManager;

import validators.ValidatorHelper;

public class GnRadioGroup extends RadioGroup implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges,
        GnWidgetValidation {
    private static String TAG = "com.obrolio.widgets.GnRadioGroup";
    private LayoutActivity context;
    Map layoutConfigurationMap;


    private String stringId;


    /**
     * Set to true by a text match in setData and by GnRadioButton.toggle.
     */
    public boolean isEventTrigger = false;

    /**
     * Stays null until setupWidget stores the parsed rules.
     */
    List<ValidationDefinition> validationDefinitions = null;

    public GnRadioGroup(Context context, int orientation) {
        super(context);
        this.context = (LayoutActivity) context;
        this.orientation = orientation;
        createView();
    }

    public GnRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (LayoutActivity) context;
        createView();
    }

    private void createView() {
    }

    /**
     * The integer is passed through its string form, so 3 becomes "3" and then a weight sum of
     * 3.0.
     */
    public void setWeight(Integer weight) {
        if (NumberUtils2.isDecimal(weight + "")) {
            setWeightSum(Float.parseFloat(weight + ""));
        }

    }

    @Override
    public void backLoad() {

    }

    @Override
    public Map storageConfiguration() {
        return null;
    }


    @Override
    public Map layoutConfiguration() {
        return null;
    }

    public View getCheckedRadioButton() {
        // When nothing is checked the id is -1, which is View.NO_ID, and findViewById returns
        // null.
        return findViewById(this.getCheckedRadioButtonId());
    }


    /**
     * Assigned by the first constructor only; it is a separate field and does not call
     * setOrientation.
     */
    public int orientation;


    @Override
    public void setupWidget() {
        // Needs a non-null tag. The cast expects parseDefinitions to return an ArrayList.
        List<ValidationDefinition> validationDefinition = ValidationManager.parseDefinitions(getTag().toString());
        setValidationDefinitions((ArrayList<ValidationDefinition>) validationDefinition);
    }

    @Override
    public void disableWidget() {

        for (int i = 0; i < getChildCount(); i++) {
            ViewUtils.Companion.disableWidget(getChildAt(i));
        }

    }

    /**
     * Only direct children are examined, so buttons nested in inner layouts never match. A null
     * value returns false once the first GnRadioButton child is reached, and values that are not
     * TEXT match nothing. For example, " yes " matches a button labelled "Yes".
     */
    private boolean isRadioButtonMatchingValueSetChecked(GnValue value) {
        boolean returnValue = false;
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);

            if (v instanceof GnRadioButton) {
                GnRadioButton rb = (GnRadioButton) v;
                if (value == null) return false;
                switch (value.getDataType()) {
                    case TEXT:

                        DtText text = value.getValue(DtText.class);
                        if (rb.getText().toString().trim().toUpperCase().equals(text.getText().trim().toUpperCase())) {
                            // The flag is raised before setChecked so it is already true when the
                            // check change fires.
                            this.isEventTrigger = true;
                            rb.setChecked(true);
                            return true;
                        }
                        break;
                }
            }

        }
        return returnValue;
    }


    @Override
    public void setGlobalEventHandlerReference(ActionRunner EventHandler) {
    }

    public boolean isCheckedRadioButton() {
        return findViewById(this.getCheckedRadioButtonId()) != null;
    }


    @Override
    public GnValue getData() {
        int checkedId = this.getCheckedRadioButtonId();

        String map_dataTypeName = StringHelper.getMapValueTrimmed("gn:dataType", this.getTag());
        // The warning does not stop the method; the same name is still looked up and switched on.
        if (!DataTypeRegistry.columnDefinitions.containsKey(map_dataTypeName)) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType" + "\n\n For widget: \n" + this.getTag().toString());
        }
        DataType map_dataType = DataType.getDataTypeByValue(map_dataTypeName);
        GnValue obrolioValue = null;
        // Only TEXT is handled; any other type leaves the value null, which is logged as NULL and
        // returned.
        switch (map_dataType) {
            case TEXT:
                if (checkedId >= 0) {
                    // findViewById searches all descendants, so a nested checked button is found
                    // too. It must be a GnRadioButton for the cast to hold.
                    TextView radioButton = (GnRadioButton) findViewById(checkedId);
                    obrolioValue = new DtText(radioButton.getText().toString());
                } else {
                    obrolioValue = new DtText("");
                }
                break;
        }
        AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "getData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + (obrolioValue == null ? "NULL" : obrolioValue.getDataType()) + "): " + (obrolioValue == null ? "NULL" : obrolioValue.toString()));
        return obrolioValue;
    }

    @Override
    public DataType getDataType() {
        // Fixed at TEXT, whatever gn:dataType the tag names.
        return DataType.TEXT;
    }

    @Override
    public boolean addData(GnValue value) {

        return false;
    }


    @Override
    public boolean invokeObrolioMethod(String obrolioID, View widget, String obrolioAttrName, String obrolioAttrValue, XmlLayoutInflater inflater) {
        return false;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public boolean setData(GnValue value) {
        if (value == null) {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: NULL): NULL");
        } else {
            AppLogger.log(AppLogger.LogGroup.GNVALUE, TAG, "setData() (id: " + StringHelper.getMapValueTrimmed("android:id", this.getTag()) + ", type: " + value.getDataType() + "): " + value);
        }
        // The match result is discarded, and the method returns false in every case.
        isRadioButtonMatchingValueSetChecked(value);
        return false;
    }

    @Override
    public void onSetTagComplete(Object tag) {
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void enableWidget() {

        for (int i = 0; i < getChildCount(); i++) {
            ViewUtils.Companion.enableWidget(getChildAt(i));
        }
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        // The list is stored as given and later returned by getValidationDefinitions.
        this.validationDefinitions = validationDefinitions;
    }

    @Override
    @NotNull
    public List<ValidationDefinition> getValidationDefinitions() {
        return this.validationDefinitions;
    }

    //validation methods start
    @Override
    public void disableValidators(List list) {
        // Each validator operation below passes this group as the widget whose validators are
        // changed or listed.
        ValidatorHelper.disableValidators(this, list);

    }

    @Override
    public void disableValidatorsById(List list) {
        ValidatorHelper.disableValidatorsById(this, list);

    }

    @Override
    public void enableValidators(List list) {
        ValidatorHelper.enableValidators(this, list);
    }

    @Override
    public void enableValidatorsById(List list) {
        ValidatorHelper.enableValidatorsById(this, list);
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

    @NotNull
    @Override
    public View getValidatedView() {
        return this;
    }



}
