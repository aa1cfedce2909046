/*
 * Checks that a widget's numeric value lies within optional minimum and maximum bounds taken from
 * the validation definition, and reports the failure message. validate stores the view, attributes
 * and error message ID in fields that validationFailed and validationFailedScreen read later. Each
 * bound is either a decimal literal or the ID of a widget whose number value is read. Missing data
 * and data that is not of NUMBER type pass; only NUMBER data is compared against the bounds.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import app.actions.ActionRunner;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.actions.WidgetActions;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.validation2.FieldValidator;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Map;

public class NumberValidator implements FieldValidator {

    private static final String ATTRIBUTE_MIN_VALUE = "minValue";

    private static final String ATTRIBUTE_MAX_VALUE = "maxValue";

    private static final String TAG = NumberValidator.class.getName();

    private Map<String, String> attributes;

    private View validatedView;

    private String validationErrMsg;

    /**
     * Inclusive lower bound, where null means no bound. It is kept from earlier validate calls
     * when the attribute is absent, because only a present attribute overwrites it.
     */
    private Double minValue;

    /**
     * Inclusive upper bound with the same rules as minValue: null means no bound, and it is only
     * overwritten when the attribute is present.
     */
    private Double maxValue;

    /**
     * Global event handler.
     */
    private ActionRunner globalEventHandler;

    public NumberValidator(ActionRunner globalEventHandler) {
        this.globalEventHandler = globalEventHandler;
    }

    /**
     * Stores the view before checking attributes, so lookups work even when this returns false.
     * Rejects definitions that report themselves invalid, and definitions with no attribute map
     * either now or from an earlier call.
     */
    private boolean isValidValidationDefinition(View view, ValidationDefinition definition) {

        if (!definition.isValidDefinition()) {
            AppLogger.log(AppLogger.LogGroup.PARSING, TAG, "Invalid validator definition, returning false.");
            return false;
        }

        this.validatedView = view;

        if (definition.getAttributes() != null) {
            this.attributes = definition.getAttributes();
        }

        if (this.attributes == null) {
            AppLogger.log(AppLogger.LogGroup.PARSING, TAG, "Invalid validator definition, returning false.");
            return false;
        }

        return true;
    }

    /**
     * Uses the argument, which is a bound attribute's value, as a widget ID looked up from the
     * validated view. Returns that widget's data, or null when there is no widget or it has no
     * data.
     */
    private GnValue loadValueFromTarget(String validationFailedMessageId) {

        GnWidgetDataChanges dataView = WidgetActions.findWidget(null, this.validatedView, validationFailedMessageId);
        GnValue view = dataView != null ? dataView.getData() : null;


        if (view == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "NumberValidator - no validation message failed target found for: " + validationFailedMessageId);
            return null;
        } else {
            return view;
        }
    }

    /**
     * Loads the validation failed message from the text value of the widget with the given ID, or
     * returns the ID itself when no text value is found.
     *
     * @param validationFailedMessageId ID of the widget that holds the message
     * @return validation failed message
     */
    public String loadValidationFailedMessage(String validationFailedMessageId) {

        GnValue view = null;
        GnWidgetDataChanges dataView = WidgetActions.findWidget(null, this.validatedView, validationFailedMessageId);
        if (dataView != null) {
            view = dataView.getData();
        }


        if (view == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "NumberValidator - no validation message failed target found for: " + validationFailedMessageId);

            return validationFailedMessageId;
        } else {
            if (view.getDataType() != DataType.TEXT) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "NumberValidator - validation message failed datatype should be text at: " + validationFailedMessageId);
                return validationFailedMessageId;
            }
            DtText text = view.getValue(DtText.class);
            return text.getText();
        }
    }

    @Override
    public boolean validate(View view, ValidationDefinition definition) {


        // A widget that is not a data widget fails silently, with no dialog.
        if (!(view instanceof GnWidgetDataChanges)) {
            return false;
        }

        if (!isValidValidationDefinition(view, definition)) {
            return false;
        }

        if (definition.getValidationErrorMsg() != null) {
            this.validationErrMsg = definition.getValidationErrorMsg();
        } else {
            this.validationErrMsg = "";
        }

        // A decimal literal such as "10.5" is parsed directly, and any other text is treated as a
        // widget ID whose data must be NUMBER. A missing widget or a wrong type fails with a log
        // entry only, while an exception during reading shows the invalid-minimum warning.
        if (this.attributes != null && this.attributes.containsKey(ATTRIBUTE_MIN_VALUE)) {
            try {
                if (NumberUtils2.isDecimal(this.attributes.get(ATTRIBUTE_MIN_VALUE))) {
                    this.minValue = Double.parseDouble(this.attributes.get(ATTRIBUTE_MIN_VALUE));
                } else {
                    GnValue minValue = loadValueFromTarget(this.attributes.get(ATTRIBUTE_MIN_VALUE));
                    if (minValue == null) {
                        return false;
                    }

                    if (minValue.getDataType() != DataType.NUMBER) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "NumberValidator - minValue load failed datatype should be number at: " + this.attributes.get(ATTRIBUTE_MIN_VALUE));
                        return false;
                    }
                    final DtNumber value = minValue.getValue(DtNumber.class);
                    this.minValue = value.getNumber().doubleValue();
                }
            } catch (Exception e) {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxNumberValidatorInvalidMinValue"));
                return false;
            }
        }

        // Follows the same rules as the minimum, but shows the invalid-maximum warning.
        if (this.attributes != null && this.attributes.containsKey(ATTRIBUTE_MAX_VALUE)) {
            try {
                if (NumberUtils2.isDecimal(this.attributes.get(ATTRIBUTE_MAX_VALUE))) {
                    this.maxValue = Double.parseDouble(this.attributes.get(ATTRIBUTE_MAX_VALUE));
                } else {
                    GnValue maxValue = loadValueFromTarget(this.attributes.get(ATTRIBUTE_MAX_VALUE));
                    if (maxValue == null) {
                        return false;
                    }

                    if (maxValue.getDataType() != DataType.NUMBER) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "NumberValidator - maxValue load failed datatype should be number at: " + this.attributes.get(ATTRIBUTE_MAX_VALUE));
                        return false;
                    }
                    final DtNumber value = maxValue.getValue(DtNumber.class);
                    this.maxValue = value.getNumber().doubleValue();
                }
            } catch (Exception e) {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxNumberValidatorInvalidMaxValue"));
                return false;
            }
        }

        GnWidgetDataChanges dataView = (GnWidgetDataChanges) view;
        GnValue data = dataView.getData();

        // An empty widget passes, so an unfilled field is not rejected by this validator.
        if (data == null) {
            return true;
        }

        // The bounds are inclusive: with minValue 1 and maxValue 10, a value of 10 passes and
        // 10.01 fails. A null number fails, and any exception while reading fails after its stack
        // trace is printed.
        if (data.getDataType() == DataType.NUMBER) {
            try {
                if (data.getValue(DtNumber.class) == null) {
                    return false;
                }
                double value = data.getValue(DtNumber.class).getNumber().doubleValue();
                if (this.minValue != null && value < this.minValue) {
                    return false;
                }
                if (this.maxValue != null && value > this.maxValue) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Text fields show the message inline only while they have focus and get no dialog otherwise.
     * Drop-downs, media actions and signatures get a warning dialog.
     */
    @Override
    public void validationFailed() {
        if (this.validatedView instanceof EditText) {
            if (this.validatedView.hasFocus()) {
                ((EditText) this.validatedView).setError(loadValidationFailedMessage(this.validationErrMsg));
            }
        } else if (this.validatedView instanceof GnEditText) {
            if (this.validatedView.hasFocus()) {
                ((GnEditText) this.validatedView).getEditText().setError(loadValidationFailedMessage(this.validationErrMsg));
            }
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            if (((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().hasFocus()) {
                ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(this.validationErrMsg));
            }
        } else if (this.validatedView instanceof GnDropDown || this.validatedView instanceof GnMediaAction ||
                this.validatedView instanceof GnCaptureSignature) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(this.validationErrMsg));
        }
    }

    /**
     * Sets the error on a GnEditText and returns the message only when that field cannot take
     * focus. Other views return the message, and before any validate call this returns an empty
     * string.
     */
    @Override
    public String validationFailedScreen() {
        if (this.validationErrMsg == null) {
            return "";
        }
        String validationMsg = loadValidationFailedMessage(this.validationErrMsg);
        if (this.validatedView instanceof GnEditText) {
            ((GnEditText) this.validatedView).getEditText().setError(validationMsg);
            if (!((GnEditText) this.validatedView).isFocusableWidget() || !((GnEditText) this.validatedView).getEditText().isFocusable()) {
                return validationMsg;
            } else {
                return "";
            }
        } else {
            return validationMsg;
        }
    }
}
