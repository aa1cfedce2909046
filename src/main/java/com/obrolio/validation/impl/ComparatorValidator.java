/*
 * Validates a form widget's value against a target widget's value, using a comparator named in the
 * validation definition's attributes, and builds the error shown when validation fails. validate
 * stores the view, attributes, error message ID, comparator and label ID in fields that
 * validationFailed and validationFailedScreen read later, so those two must be called after
 * validate on the same instance. The comparator attribute may be a literal label or the ID of a
 * text widget whose text replaces it. The comparators equalLengthWidgets and equalLength are
 * handled here by comparing a text length with a number from the target. Every other label goes to
 * ComparatorUtils2.compareValues, optionally with a pattern joined from other widgets' values.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import app.actions.ActionRunner;
import app.actions.WidgetActions;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.ComparatorUtils2;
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

public class ComparatorValidator implements FieldValidator {

    public static final String ATT_TARGET_WIDGET = "targetWidget";

    public static final String ATT_COMPARATOR = "comparator";

    private static final String ATT_PATTERN = "pattern";

    private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";

    private static final String TAG = ComparatorValidator.class.getName();

    /**
     * Comparator label for the current validation. validate sets it, and
     * loadValidationFailedMessage reads it to fill ${comparator}.
     */
    String comparator = null;

    /**
     * Kept from the previous definition when a new definition has no attributes, because
     * isValidValidationDefinition only overwrites it with non-null maps.
     */
    private Map<String, String> attributes;

    /**
     * The view from the last validate call. Every findWidget lookup in this class starts from it.
     */
    private View validatedView;

    /**
     * ID of the widget that holds the failure message, or empty when the definition gave none.
     */
    private String validationErrMsg;

    /**
     * Widget ID whose text replaces ${labelTextResourceID}. It is only set when the attribute is
     * present, so otherwise a value from an earlier definition stays.
     */
    private String labelTextResourceId = null;

    /**
     * Global event handler that provides the widget helper.
     */
    private ActionRunner globalEventHandler;

    public ComparatorValidator(ActionRunner globalEventHandler) {
        this.globalEventHandler = globalEventHandler;
    }

    /**
     * Builds a pattern by concatenating the current values of the widgets listed comma-separated
     * in the pattern attribute. A missing widget, null data, or a type other than text or number
     * adds nothing. For example, "a,b" with text "AB" in a and a number in b gives "AB" followed
     * by the number's DtNumber toString. Callers only invoke this when the attribute is present.
     */
    private String getRegexComparisonPattern() {

        String patternComponents = attributes.get(ComparatorValidator.ATT_PATTERN);

        String[] patternWidgetIds = patternComponents.split(",");
        StringBuilder patternBuilder = new StringBuilder();
        for (String patternWidgetId : patternWidgetIds) {
            GnWidgetDataChanges dataView = WidgetActions.findWidget(null, this.validatedView, patternWidgetId);
            if (dataView == null) {
                continue;
            }
            GnValue formData = dataView.getData();
            if (formData != null) {
                switch (formData.getDataType()) {
                    case TEXT:
                        patternBuilder.append(formData.getValue(DtText.class).getText());
                        break;
                    case NUMBER:
                        patternBuilder.append(formData.getValue(DtNumber.class).toString());
                        break;
                    default:
                        break;
                }
            }
        }
        return patternBuilder.toString();
    }

    /**
     * Stores the view before checking attributes, so later lookups use it even when this returns
     * false. Rejects definitions that report themselves invalid, and definitions with no attribute
     * map either now or from an earlier call.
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
     * Treats the comparator attribute as a widget ID and returns that widget's text. It returns
     * null when there is no such widget, no data, or non-text data, and in that case the caller
     * keeps the attribute as a literal label.
     */
    private String loadComparatorFromTarget(String comparator) {

        GnWidgetDataChanges dataView = WidgetActions.findWidget(null, this.validatedView, comparator);
        GnValue view = dataView != null ? dataView.getData() : null;
        if (view == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "ComparatorValidator - no comparator target found for: " + comparator);
            return null;
        } else {
            if (view.getDataType() != DataType.TEXT) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "ComparatorValidator - comparator datatype should be text at: " + comparator);
                return null;
            }
            DtText text = view.getValue(DtText.class);
            return text.getText();
        }
    }

    /**
     * Loads the validation failed message from the text value of the widget with the given ID and
     * fills in the comparator and label placeholders, or returns the ID itself when no text value
     * is found.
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
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "ComparatorValidator - no validation message failed target found for: " + validationFailedMessageId);
            return validationFailedMessageId;
        } else {
            if (view.getDataType() != DataType.TEXT) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "ComparatorValidator - validation message failed datatype should be text at: " + validationFailedMessageId);
                return validationFailedMessageId;
            }
            DtText text = view.getValue(DtText.class);
            String value = text.getText();

            if (value != null) {

                // The comparator label is mapped to its type, then to a string resource, and that
                // string is swapped in for ${comparator}.
                if (comparator != null) {
                    String comparatorVerbose = ResourceManager.getInstance().getStringForApp(ComparatorUtils2.ComparatorType.getLabelResource(ComparatorUtils2.ComparatorType.fromLabel(comparator)));
                    value = value.replace("${comparator}", comparatorVerbose);
                }

                if (labelTextResourceId != null) {
                    // The label text is loaded through this same method, which falls back to the
                    // label ID itself, so placeholders inside the label text are filled as well.
                    if (value.contains("${labelTextResourceID}")) {
                        String labelValue = loadValidationFailedMessage(labelTextResourceId);
                        value = value.replace("${labelTextResourceID}", labelValue);
                    }
                }
            }
            return value;
        }
    }

    @Override
    public boolean validate(View view, ValidationDefinition definition) {

        // A widget that is not a data widget gets a warning dialog and fails before any field is
        // set.
        if (!(view instanceof GnWidgetDataChanges)) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxComparatorValidatorWidgetMustBeGn"));
            return false;
        }

        if (!isValidValidationDefinition(view, definition)) {
            return false;
        }

        // An absent message becomes empty, so validationFailedScreen still looks it up instead of
        // taking its null shortcut.
        if (definition.getValidationErrorMsg() != null) {
            this.validationErrMsg = definition.getValidationErrorMsg();
        } else {
            this.validationErrMsg = "";
        }

        // Starts from the attribute's literal text and is replaced when the attribute names a text
        // widget.
        this.comparator = this.attributes.get(ATT_COMPARATOR);

        String comparatorReload = loadComparatorFromTarget(this.attributes.get(ATT_COMPARATOR));
        if (comparatorReload != null) {
            comparator = comparatorReload;
        }

        if (this.attributes != null && this.attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)) {
            this.labelTextResourceId = this.attributes.get(ATT_LABEL_WIDGET_STRING_ID);
        }

        WidgetActions helper = this.globalEventHandler.getHelper();
        // The target is looked up through the handler's helper, relative to the validated view,
        // and may be null.
        GnWidgetDataChanges targetWidget = helper.findWidget(null, view, this.attributes.get(ATT_TARGET_WIDGET));
        // Compares the character count of the validated field with an integer typed into the
        // target field, reading both as raw EditText text. For example, target text "5" accepts
        // "abcde". A target that is missing, not decimal, or not parseable as an int, such as
        // "5.0", fails.
        if (comparator != null && comparator.equals("equalLengthWidgets")) {


            String ignoreDecimalPart = this.attributes.get("equalLengthWidgetsIgnoreDecimalPart");
            boolean ignoreDecimal = Boolean.valueOf(ignoreDecimalPart);

            EditText editViewWidget;
            // The view is either a plain EditText or a GnEditText that wraps one. Any other view
            // type throws ClassCastException here.
            if (view instanceof EditText) {
                editViewWidget = (EditText) view;
            } else {
                editViewWidget = ((GnEditText) view).getEditText();
            }

            EditText targetEditViewWidget;
            if (targetWidget == null) {
                return false;
            }
            if (targetWidget instanceof EditText) {
                targetEditViewWidget = (EditText) targetWidget;
            } else {
                targetEditViewWidget = ((GnEditText) targetWidget).getEditText();
            }

            String editViewData;
            String targetEditViewData;

            editViewData = editViewWidget.getText().toString();
            targetEditViewData = targetEditViewWidget.getText().toString();
            if (!NumberUtils2.isDecimal(targetEditViewData)) {
                return false;
            }
            int targetLength;
            try {
                targetLength = Integer.valueOf(targetEditViewData);
            } catch (NumberFormatException e) {
                return false;
            }

            // On success the earlier field error is cleared. A length mismatch leaves the error as
            // it is and returns false.
            if (!ignoreDecimal) {

                if (editViewData.length() == targetLength) {
                    if (view instanceof EditText) {
                        ((EditText) view).setError(null);
                        return true;
                    } else {
                        ((GnEditText) validatedView).getEditText().setError(null);
                        return true;
                    }
                }
            } else {
                // Drops one trailing decimal part after a dot or comma before counting. For
                // example, "123.45" becomes "123", length 3. Only the final group is removed, so
                // "1.2.3" becomes "1.2".
                String cleanData = editViewData.replaceAll("\\.\\d+$|\\,\\d+$", "");
                if (cleanData.length() == targetLength) {
                    if (view instanceof EditText) {
                        ((EditText) view).setError(null);
                        return true;
                    } else {
                        ((GnEditText) validatedView).getEditText().setError(null);
                        return true;
                    }
                }

            }

            return false;
        }
        GnValue targetWidgetData = null;
        if (targetWidget != null) {
            targetWidgetData = targetWidget.getData();
        }
        GnValue data = ((GnWidgetDataChanges) view).getData();

        // A widget with no data passes for every comparator that reaches this point;
        // equalLengthWidgets was already decided above from the raw text.
        if (data == null) {
            return true;
        }

        // Stays null unless the pattern attribute is present, and is then passed as is to
        // compareValues.
        String stencilComparisonPattern = null;
        if (this.attributes.get(ComparatorValidator.ATT_PATTERN) != null) {
            stencilComparisonPattern = getRegexComparisonPattern();
        }

        // equalLength needs a GnEditText and a target whose data type is NUMBER; anything else
        // fails. Text data is measured by its length and number data by the length of DtNumber's
        // toString. The length is compared with the target's intValue, so text "abc" against 3
        // passes.
        if (comparator != null && comparator.equals("equalLength")) {
            if (this.validatedView instanceof GnEditText && targetWidgetData != null && targetWidgetData.getDataType() == DataType.NUMBER) {
                switch (data.getDataType()) {
                    case TEXT:
                        switch (targetWidgetData.getDataType()) {
                            case TEXT:
                                boolean checkItemsLength = false;
                                if (NumberUtils2.isDecimal(targetWidgetData.getValue(DtText.class).getText())) {
                                    checkItemsLength = data.getValue(DtText.class).getText().length() == Double.valueOf(targetWidgetData.getValue(DtText.class).getText());
                                }
                                if (checkItemsLength) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                return false;
                            case NUMBER:
                                if (data.getValue(DtText.class).getText().length() == targetWidgetData.getValue(DtNumber.class).getNumber().intValue()) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                return false;
                            default:
                                return false;
                        }
                    case NUMBER:
                        switch (targetWidgetData.getDataType()) {
                            case TEXT:
                                boolean checkItemsLength = false;
                                if (NumberUtils2.isDecimal(targetWidgetData.getValue(DtText.class).getText())) {
                                    checkItemsLength = data.getValue(DtNumber.class).toString().length() == Double.valueOf(targetWidgetData.getValue(DtText.class).getText());
                                }
                                if (checkItemsLength) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                return false;
                            case NUMBER:
                                if (data.getValue(DtNumber.class).toString().length() == targetWidgetData.getValue(DtNumber.class).getNumber().intValue()) {
                                    ((GnEditText) this.validatedView).getEditText().setError(null);
                                    return true;
                                }
                                return false;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            } else {
                return false;
            }
        }
        // Every other comparator label is resolved by fromLabel and compared with the optional
        // pattern and the target's data, which may be null.
        return ComparatorUtils2.compareValues(ComparatorUtils2.ComparatorType.fromLabel(comparator), stencilComparisonPattern, data, targetWidgetData);
    }

    /**
     * Shows the message as the field's inline error when the text field has focus, and as an error
     * dialog otherwise. Drop-downs, media actions and signatures always get a warning dialog, and
     * other view types get nothing.
     */
    @Override
    public void validationFailed() {
        if (this.validatedView instanceof EditText) {
            if (this.validatedView.hasFocus()) {
                ((EditText) this.validatedView).setError(loadValidationFailedMessage(this.validationErrMsg));
            } else {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(this.validationErrMsg));
            }
        } else if (this.validatedView instanceof GnEditText) {
            if (this.validatedView.hasFocus()) {
                ((GnEditText) this.validatedView).getEditText().setError(loadValidationFailedMessage(this.validationErrMsg));
            } else {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(this.validationErrMsg));
            }
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            if (((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().hasFocus()) {
                ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(this.validationErrMsg));
            } else {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(this.validationErrMsg));
            }
        } else if (this.validatedView instanceof GnDropDown || this.validatedView instanceof GnMediaAction ||
                this.validatedView instanceof GnCaptureSignature) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(this.validationErrMsg));
        }
    }

    /**
     * Always sets the field error on a GnEditText, then returns the message only when that field
     * cannot take focus. A focusable field shows the message inline and returns an empty string,
     * and other views return the message. Before any validate call the message ID is null, and
     * this returns an empty string.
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
