/*
 * Checks a text-entry view against one parsed ValidationDefinition, then shows or returns the
 * matching error message. validate copies the definition's attributes, the view and the base
 * message into fields. It then runs the minimum length, maximum length, phone format and
 * input-type pattern checks in that order, stopping at the first failure. A failing check may
 * replace validationErrMsg, or the IBAN and BIC messages, with a more specific attribute. Limits,
 * input types, patterns and messages may be literals or references to other widgets, looked up
 * relative to validatedView. validationFailed or validationFailedScreen must follow validate on
 * the same instance, since they read the view and message fields it leaves behind.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import app.actions.WidgetActions;
import app.actions.ActionRunner;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.StringHelper;
import app.validation.setting.PhoneNumberSetting;
import app.validation2.FieldValidator;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.BicFormatException;
import org.iban4j.BicUtil;
import org.iban4j.IbanFormatException;
import org.iban4j.IbanUtil;
import org.iban4j.InvalidCheckDigitException;
import org.iban4j.UnsupportedCountryException;

/**
 * Instances keep the last run's view, attributes, limits and messages in fields, and nothing is
 * cleared between runs except what validate reassigns.
 */
public class TextValidator implements FieldValidator {

    /**
     * The value may be a literal type name or a widget reference whose TEXT value names the type.
     */
    private static final String ATT_INPUTTYPE = "inputType";

    /**
     * Type names are compared case-sensitively with equals, so a lowercase "email" matches none of
     * them.
     */
    private static final String INPUTTYPE_TEXT = "TEXT";
    private static final String INPUTTYPE_NUMBER = "NUMBER";
    private static final String INPUTTYPE_TEXTNUMBER = "TEXTNUMBER";
    private static final String INPUTTYPE_EMAIL = "EMAIL";
    private static final String INPUTTYPE_REGEX = "REGEX";
    private static final String INPUTTYPE_IBAN = "IBAN";
    private static final String INPUTTYPE_PHONE = "PHONE";
    // IBAN
    private static final String IBANREQUIRED = "IBANREQUIRED";
    /**
     * Default bank messages are built as ResourcePaths.STRING_PREFIX, then this prefix, then the
     * check name, then ErrMsg; the check-specific attribute overrides them when present.
     */
    private static final String ATT_DEFAULT_BANK_MESSAGE_PREFIX = "$gnBankDetailsRequiredValidator";
    private static final String IBANFORMAT = "IBANFORMAT";
    private static final String BICREQUIRED = "BICREQUIRED";
    private static final String BICFORMAT = "BICFORMAT";
    // maxLength;
    private static final String ATT_MAXLENGTH = "maxLength";
    // minLength;
    private static final String ATT_MINLENGTH = "minLength";
    // pattern
    private static final String ATT_PATTERN = "pattern";

    /**
     * Appended to a check or type name to form the attribute that holds that check's message, e.g.
     * minLength plus ErrMsg gives minLengthErrMsg.
     */
    private static final String ATT_ERROR_SUFIX = "ErrMsg";
    private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";
    /**
     * validate only overwrites this when the labelTextResourceId attribute is present;
     * loadValidationFailedMessage resolves it to fill ${labelTextResourceID}.
     */
    private String labelTextResourceId = null;

    private String TAG = TextValidator.class.getName();

    // errorMessage (final + targets)
    private String validationErrMsg;
    /**
     * Set only by the IBAN branch of validateInput and read by the bank-details branches of
     * validationFailed and validationFailedScreen; validate does not reset these two.
     */
    private String validationErrMsgIban;
    private String validationErrMsgBic;

    // max length
    private int maxLength = 0;

    // min length
    private int minLength = 0;

    /**
     * Starts as the view passed to validate. The checks swap in the inner EditText of a GnEditText
     * so that errors land on it, and this view is also the anchor for every
     * WidgetActions.findWidget lookup.
     */
    private View validatedView;
    /**
     * Holds the definition's attributes, or an empty map when it has none, so lookups never see
     * null.
     */
    private Map<String, String> attributes;

    /**
     * Passes when there is no minLength attribute. The limit is an integer literal or a reference
     * to a widget whose value must be NUMBER; a missing or wrongly typed reference fails without
     * changing the message. The trimmed text must be at least that long: with minLength 3, " ab "
     * trims to "ab" of length 2 and fails, taking minLengthErrMsg as the message if it is set.
     * Views other than EditText, GnEditText and GnAutoCompleteTextView always fail here.
     */
    private boolean validateMinLength(ValidationDefinition def, View view) {
        if (attributes.containsKey(ATT_MINLENGTH)) {
            // Reset first, so a failed parse leaves 0 for ${minLength} rather than the previous
            // run's limit.
            minLength = 0;
            try {
                if (NumberUtils2.isInteger(attributes.get(ATT_MINLENGTH))) {
                    minLength = Integer.valueOf(attributes.get(ATT_MINLENGTH));
                } else {
                    GnValue gnValue = loadValueFromTarget(attributes.get(ATT_MINLENGTH));
                    if (gnValue == null) {
                        return false;
                    }
                    if (gnValue.getDataType() != DataType.NUMBER) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "TextValidator - minLength load failed datatype should be number at: " + attributes.get(ATT_MINLENGTH));
                        return false;
                    }
                    minLength = (Integer) gnValue.getValue(DtNumber.class).getNumber();
                }
            } catch (NumberFormatException ex) {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING
                        , ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle")
                        , def.getName() + ": minLength" + ResourceManager.getInstance().getStringForApp("@string/$msgBoxTextValidatorErrorNotNumber"));
                return false;
            }
            if (view instanceof EditText) {
                if (((EditText) validatedView).getText().toString().trim().length() >= minLength) {
                    ((EditText) validatedView).setError(null);
                    return true;
                }
            } else if (view instanceof GnEditText) {
                // From here on validatedView is the inner EditText, so the later checks and
                // validationFailed treat the field as a plain EditText.
                validatedView = ((GnEditText) view).getEditText();
                if (((EditText) validatedView).getText().toString().trim().length() >= minLength) {
                    ((EditText) validatedView).setError(null);
                    return true;
                }
            } else if (view instanceof GnAutoCompleteTextView) {
                // Counts the untrimmed text of the inner view, unlike the two EditText branches.
                if (((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView()
                        .length() >= minLength) {
                    ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView()
                            .setError(null);
                    return true;
                }
            }
            // A failure with a minLengthErrMsg attribute uses that as the message; otherwise the
            // definition's base message stays.
            if (attributes.containsKey(ATT_MINLENGTH + ATT_ERROR_SUFIX)) {
                validationErrMsg = attributes.get(ATT_MINLENGTH + ATT_ERROR_SUFIX);
            }
            return false;
        }
        return true;
    }

    /**
     * Works like validateMinLength for the upper bound, with the same literal-or-NUMBER-widget
     * limit and the same dialog on a parse failure. Only EditText and GnEditText can pass; any
     * other view fails whenever maxLength is set.
     */
    private boolean validateMaxLength(ValidationDefinition def, View view) {
        if (attributes.containsKey(ATT_MAXLENGTH)) {
            // Reset first, so ${maxLength} shows 0 after a failed parse.
            maxLength = 0;
            try {
                if (NumberUtils2.isInteger(attributes.get(ATT_MAXLENGTH))) {
                    maxLength = Integer.valueOf(attributes.get(ATT_MAXLENGTH));
                } else {
                    GnValue gnValue = loadValueFromTarget(attributes.get(ATT_MAXLENGTH));
                    if (gnValue == null) {
                        return false;
                    }
                    if (gnValue.getDataType() != DataType.NUMBER) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "TextValidator - maxLength load failed datatype should be number at: " + attributes.get(ATT_MAXLENGTH));
                        return false;
                    }
                    maxLength = (Integer) gnValue.getValue(DtNumber.class).getNumber();
                }
            } catch (NumberFormatException ex) {
                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING
                        , ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle")
                        , def.getName() + ": maxLength" + ResourceManager.getInstance().getStringForApp("@string/$msgBoxTextValidatorErrorNotNumber"));
                return false;
            }
            boolean formatNumber = false;
            // Reads gn:dataType from the tag of validatedView, which is already the inner EditText
            // if validateMinLength ran on a GnEditText.
            String dataType = StringHelper.getMapValueTrimmed(
                    "gn:dataType", validatedView.getTag());
            if (dataType != null) {
                DataType dt = DataType.getDataTypeByValue(dataType);
                if (dt == DataType.NUMBER) {
                    formatNumber = true;
                }
            }
            // check length
            if (view instanceof EditText) {
                String editTextValue = ((EditText) validatedView).getText().toString().trim();
                // For NUMBER fields, signs and separators are not counted: with maxLength 5,
                // "-12.345" becomes "12345" of length 5 and passes.
                if (formatNumber) {
                    // remove minus sign '-' - it does not change the number
                    // length
                    editTextValue = editTextValue.replace("-", "");
                    editTextValue = editTextValue.replace(".", "");
                    editTextValue = editTextValue.replace(",", "");
                }
                if (editTextValue.length() <= maxLength) {
                    ((EditText) validatedView).setError(null);
                    return true;
                }
            } else if (view instanceof GnEditText) {
                validatedView = ((GnEditText) view).getEditText();
                String editTextValue = ((EditText) validatedView).getText().toString().trim();
                if (formatNumber) {
                    // remove minus sign '-' - it does not change the number
                    // length
                    editTextValue = editTextValue.replace("-", "");
                    editTextValue = editTextValue.replace(".", "");
                    editTextValue = editTextValue.replace(",", "");
                }
                if (editTextValue.length() <= maxLength) {
                    ((EditText) validatedView).setError(null);
                    return true;
                }
            }
            // A failure with a maxLengthErrMsg attribute uses that as the message.
            if (attributes.containsKey(ATT_MAXLENGTH + ATT_ERROR_SUFIX)) {
                validationErrMsg = attributes.get(ATT_MAXLENGTH + ATT_ERROR_SUFIX);
            }

            return false;
        }
        return true;
    }

    /**
     * Applies only when inputType, or the TEXT widget it names, is PHONE. Otherwise the value
     * needs exactly one '+', as its first character, with something after it, and must pass
     * PhoneNumberSetting.isValidPhone: "004930123" and "++49" fail. Views other than EditText or
     * GnEditText fail for PHONE, as does any exception. An empty value passes.
     */
    private boolean validatePhoneNumber(View view) {
        String type = attributes.get(ATT_INPUTTYPE);

        if (type == null) { // no input type set, nothing to check
            return true;
        }
        // An inputType that names a widget with a TEXT value is replaced by that text; otherwise
        // the attribute is used literally.
        GnValue gnValue = loadValueFromTarget(type);
        if (gnValue != null && gnValue.getDataType() == DataType.TEXT) {
            type = gnValue.getValue(DtText.class).getText();
        }

        boolean isPhone = false;
        try {
            if (!type.equals(INPUTTYPE_PHONE)) {
                return true;
            } else if (view instanceof EditText || view instanceof GnEditText) {
                EditText editTextView = null;
                if (view instanceof EditText) {
                    editTextView = ((EditText) view);
                }
                if (view instanceof GnEditText) {
                    editTextView = ((GnEditText) view).getEditText();
                }
                // Later errors then go to the inner EditText rather than its wrapper.
                validatedView = editTextView;
                // set Error message from the definition
                if (attributes.containsKey(type + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(type + ATT_ERROR_SUFIX);
                }
                String value = editTextView.getText().toString();
                // check correctly formatted phone number
                isPhone = PhoneNumberSetting.isValidPhone(value);

                if (value.equals("")) {  // if is empty also valid
                    return true;
                }

                // phone number must start with '+' only at beginning or not at all
                if (value.startsWith("+")) {
                    int countPlus = StringUtils.countMatches(value, "+");
                    if (countPlus != 1) {
                        return false;
                    }
                }

                // phone number must not end by '+'
                if (value.endsWith("+")) {
                    return false;
                }

                // phone number must start with '+'
                if (!value.startsWith("+")) {
                    return false;
                }

                // otherwise value should be correctly formatted phone number
                if (isPhone) {
                    editTextView.setError(null);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * inputType may itself reference a TEXT widget whose value replaces it. The null and PHONE
     * tests and the branches below use that resolved value. No
     * inputType passes, and PHONE passes here since validatePhoneNumber already checked it.
     */
    private boolean validateInput(ValidationDefinition def, View view) {

        boolean valid = true;
        // get VALIDATOR TYPE
        String type = attributes.get(ATT_INPUTTYPE);
        String pattern = null;

        // Unlike validatePhoneNumber, a resolved reference whose value is not TEXT fails the whole
        // check.
        GnValue gnValue = loadValueFromTarget(type);

        if (gnValue != null) {
            if (gnValue.getDataType() != DataType.TEXT) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG , "TextValidator - inputType load failed datatype should be text at: " + attributes.get(ATT_MAXLENGTH));
                return false;
            }
            type = gnValue.getValue(DtText.class).getText();
        }

        // PATTERN
        if (type != null && !type.equals(INPUTTYPE_PHONE)) {
            if (type.equals(INPUTTYPE_NUMBER)) { // is number
                // set Error message from the definition
                if (attributes.containsKey(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX);
                }
                // Allows zero characters, so "" passes, while "12a" and "-1" fail.
                pattern = "^([0-9]*)$";
            } else if (type.equals(INPUTTYPE_TEXT)) { // is text
                // set Error message from the definition
                if (attributes.containsKey(INPUTTYPE_TEXT + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_TEXT + ATT_ERROR_SUFIX);
                }
                // Only ASCII letters match, so spaces, digits and accented letters fail.
                pattern = "^[a-zA-Z]*$";
            } else if (type.equals(INPUTTYPE_TEXTNUMBER)) {
                // set Error message from the definition
                if (attributes.containsKey(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX);
                }
                pattern = "^[a-zA-Z0-9]*$";
            } else if (type.equals(INPUTTYPE_EMAIL)) {
                // set Error message from the definition
                if (attributes.containsKey(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX);
                }
                pattern = "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
            } else if (type.equals(INPUTTYPE_REGEX)) {
                // load parameter value from target
                if (!attributes.containsKey(ATT_PATTERN)) {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING
                            , ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle")
                            , def.getName() + ResourceManager.getInstance().getStringForApp("@string/$msgBoxTextValidatorErrorPatternMissing") + StringHelper.getMapValueTrimmed(
                                    "android:id", view.getTag()));
                    return false;
                }
                // The pattern attribute is used literally unless it names a widget with a TEXT
                // value, which then supplies the regex.
                pattern = attributes.get(ATT_PATTERN);

                gnValue = loadValueFromTarget(attributes.get(ATT_PATTERN));

                if (gnValue != null) {
                    if (gnValue.getDataType() != DataType.TEXT) {
                        AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "TextValidator - pattern load failed datatype should be text at: " + attributes.get(ATT_MAXLENGTH));
                        return false;
                    }
                    pattern = gnValue.getValue(DtText.class).getText();
                }

                // set Error message from the definition
                if (attributes.containsKey(INPUTTYPE_REGEX + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_REGEX + ATT_ERROR_SUFIX);
                }

            } else if (attributes.containsKey(ATT_INPUTTYPE) && type.equals(INPUTTYPE_IBAN)
                    && view instanceof GnBankDetails) {
                boolean allIbanAndBicValid = true;

                EditText gnEditTextIban = ((GnBankDetails) view).getGnEditTextIBAN().getEditText();
                EditText gnEditTextBic = ((GnBankDetails) view).getGnEditTextBIC().getEditText();

                // validate IBAN
                try {
                    if (gnEditTextIban.getText().length() > 0) {
                        // Every character other than an ASCII letter or digit, such as a space, is
                        // removed before IbanUtil checks the format and check digits.
                        IbanUtil.validate(gnEditTextIban.getText().toString().replaceAll("[^0-9a-zA-Z]*", ""));
                    }
                } catch (IbanFormatException | InvalidCheckDigitException | UnsupportedCountryException e) {
                    allIbanAndBicValid = false;
                    validationErrMsgIban = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANFORMAT + ATT_ERROR_SUFIX;
                    // set Error message from the definition
                    if (attributes.containsKey(IBANFORMAT + ATT_ERROR_SUFIX)) {
                        validationErrMsgIban = attributes.get(IBANFORMAT + ATT_ERROR_SUFIX);
                    }
                } catch (Exception e) {
                    allIbanAndBicValid = false;
                    e.printStackTrace();
                }
                // validate BIC
                try {
                    if (gnEditTextBic.getText().length() > 0) {
                        // The BIC is validated as typed, without stripping.
                        BicUtil.validate(gnEditTextBic.getText().toString());
                    }
                } catch (BicFormatException | UnsupportedCountryException e) {
                    allIbanAndBicValid = false;
                    validationErrMsgBic = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICFORMAT + ATT_ERROR_SUFIX;
                    // set Error message from the definition
                    if (attributes.containsKey(BICFORMAT + ATT_ERROR_SUFIX)) {
                        validationErrMsgBic = attributes.get(BICFORMAT + ATT_ERROR_SUFIX);
                    }
                } catch (Exception e) {
                    allIbanAndBicValid = false;
                    e.printStackTrace();
                }

                // BIC is filled we require also IBAN
                if (gnEditTextIban.getText().length() == 0 && gnEditTextBic.getText().length() > 0) {
                    allIbanAndBicValid = false;
                    validationErrMsgIban = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANREQUIRED + ATT_ERROR_SUFIX;
                    // set Error message from the definition
                    if (attributes.containsKey(IBANREQUIRED + ATT_ERROR_SUFIX)) {
                        validationErrMsgIban = attributes.get(IBANREQUIRED + ATT_ERROR_SUFIX);
                    }
                }

                // IBAN is filled we require also BIC
                if (gnEditTextBic.getText().length() == 0 && gnEditTextIban.getText().length() > 0) {
                    allIbanAndBicValid = false;
                    validationErrMsgBic = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICREQUIRED + ATT_ERROR_SUFIX;
                    // set Error message from the definition
                    if (attributes.containsKey(BICREQUIRED + ATT_ERROR_SUFIX)) {
                        validationErrMsgBic = attributes.get(BICREQUIRED + ATT_ERROR_SUFIX);
                    }
                }


                // Clears stale errors on both fields once the pair is valid.
                if (allIbanAndBicValid) {
                    gnEditTextIban.setError(null);
                    gnEditTextBic.setError(null);
                    return true;
                }

            }

            // After an IBAN failure the GnBankDetails view reaches this point. It is neither
            // EditText nor GnEditText, so it fails at the null check and leaves the bank messages
            // for validationFailed.
            String value = null;
            if (view instanceof EditText) {
                value = ((EditText) validatedView).getText().toString();
            } else if (view instanceof GnEditText) {
                validatedView = ((GnEditText) view).getEditText();
                value = ((EditText) validatedView).getText().toString();
            }
            if (value == null) {
                return false;
            }
            // an empty email or phone number is valid
            if (value.equals("") && (type.equals(INPUTTYPE_EMAIL) || type.equals(INPUTTYPE_PHONE))) {
                return true;
            }

            // Matches the untrimmed text; a match clears any earlier error on the field.
            if (StringHelper.matchesRegex(pattern, value)) {
                ((EditText) validatedView).setError(null);
                return true;
            }

            return false;
        }

        return valid;
    }

    /**
     * Treats the message as a widget reference and looks it up relative to validatedView. If no
     * widget or data is found, or the data is not TEXT, the reference string itself is returned,
     * so a plain message text is shown unchanged. Otherwise ${maxLength} and ${minLength} in the
     * widget's text are replaced with the limits from the latest parse; "At most ${maxLength}"
     * with maxLength 8 becomes "At most 8".
     */
    public String loadValidationFailedMessage(String message) {
        String failedMessageReferenceTarget = message;
        GnValue messageDataValue;

        GnWidgetDataChanges messageWidgetChanges = WidgetActions.findWidget(null, this.validatedView, failedMessageReferenceTarget);
        if (messageWidgetChanges != null) {
            messageDataValue = messageWidgetChanges.getData();
        } else {
            messageDataValue = null;
        }

        if (messageDataValue == null) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "TextValidator - no validation message failed target found for: " + failedMessageReferenceTarget);
            return failedMessageReferenceTarget;
        }
        if (messageDataValue.getDataType() != DataType.TEXT) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "TextValidator - validation message failed datatype should be text at: " + failedMessageReferenceTarget);
            return failedMessageReferenceTarget;
        }
        String errorMessage = messageDataValue.getValue(DtText.class).getText();
        // A TEXT value with null text is returned as null.
        if (errorMessage != null) {
            errorMessage = errorMessage.replace("${maxLength}", String.valueOf(maxLength));
            errorMessage = errorMessage.replace("${minLength}", String.valueOf(minLength));
            // replace widget reference
            if (labelTextResourceId != null) {
                // The label reference is resolved through this same method, so a label that cannot
                // be resolved is inserted as the raw reference.
                if (errorMessage.contains("${labelTextResourceID}")) {
                    String labelText = loadValidationFailedMessage(labelTextResourceId);
                    errorMessage = errorMessage.replace("${labelTextResourceID}", labelText);
                }
            }
        }
        return errorMessage;
    }

    public TextValidator(ActionRunner actionRunner) {

    }

    /**
     * Returns the data of the widget the target refers to, or null when there is no widget or it
     * has no data. Callers read null either as "use the attribute literally" (input type, pattern)
     * or as a failure (min and max length).
     */
    private GnValue loadValueFromTarget(String target) {
        GnValue gnValue = null;
        GnWidgetDataChanges widgetDataChanges = WidgetActions.findWidget(null, validatedView, target);
        if (widgetDataChanges != null) {
            gnValue = widgetDataChanges.getData();
        }
        if (gnValue == null) {
            // report error
            AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "TextValidator - no validation message failed target found for: " + target);
            return null;
        }
        return gnValue;
    }

    /**
     * Shows the error from the last validate on the field that validatedView points to. An
     * EditText gets it only while focused, an autocomplete field always, and each bank field only
     * when its own message was set.
     */
    @Override
    public void validationFailed() {
        if (this.validatedView instanceof EditText) {
            if (this.validatedView.hasFocus()) {
                ((EditText) this.validatedView).setError(loadValidationFailedMessage(validationErrMsg));
            }
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));
        } else if (this.validatedView instanceof GnBankDetails) {
            EditText gnEditTextIban = ((GnBankDetails) this.validatedView).getGnEditTextIBAN().getEditText();

            EditText gnEditTextBic = ((GnBankDetails) this.validatedView).getGnEditTextBIC().getEditText();
            if (validationErrMsgIban != null) {
                gnEditTextIban.setError(loadValidationFailedMessage(validationErrMsgIban));
            }

            if (validationErrMsgBic != null) {
                gnEditTextBic.setError(loadValidationFailedMessage(validationErrMsgBic));
            }
        }

    }

    /**
     * Like validationFailed, but sets the error regardless of focus and returns the resolved text
     * for display elsewhere. Views of any other type get no error and return an empty string.
     */
    @Override
    public String validationFailedScreen() {
        if (this.validatedView instanceof EditText) {
            String errorMessage = this.loadValidationFailedMessage(this.validationErrMsg);
            ((EditText) this.validatedView).setError(this.loadValidationFailedMessage(this.validationErrMsg));
            if (!((EditText) this.validatedView).isFocusable()) {
                return errorMessage;
            }
            return this.loadValidationFailedMessage(this.validationErrMsg);
        } else if (this.validatedView instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) this.validatedView).getAutoCompleteTextView().setError(this.loadValidationFailedMessage(this.validationErrMsg));
            return this.loadValidationFailedMessage(this.validationErrMsg);
        } else if (this.validatedView instanceof GnBankDetails) {

            EditText gnEditTextIban = ((GnBankDetails) this.validatedView).getGnEditTextIBAN().getEditText();

            EditText gnEditTextBic = ((GnBankDetails) this.validatedView).getGnEditTextBIC().getEditText();
            String errorMessageIban = null;
            if (validationErrMsgIban != null) {
                errorMessageIban = this.loadValidationFailedMessage(validationErrMsgIban);
                gnEditTextIban.setError(errorMessageIban);
            }
            String errorMessageBic = null;
            if (validationErrMsgBic != null) {
                errorMessageBic = this.loadValidationFailedMessage(validationErrMsgBic);
                gnEditTextBic.setError(errorMessageBic);
            }

            // return correct error Message
            if (validationErrMsgIban != null) {
                validationErrMsg = errorMessageIban;
            }
            if (validationErrMsgBic != null) {
                if (validationErrMsg != null && validationErrMsg.length() > 0) {

                    validationErrMsg = validationErrMsg + "<BR/><BR/>" + errorMessageBic;

                } else {
                    validationErrMsg = errorMessageBic;
                }
            }
            return validationErrMsg;

        }

        return "";
    }

    @Override
    public boolean validate(View view, ValidationDefinition def) {
        // A definition flagged invalid during parsing fails at once, before any field is updated.
        if (!def.isValidDefinition()) {
            return false;
        }
        // An empty attributes map is used when the definition has none.
        if (def.getAttributes() != null) {
            attributes = def.getAttributes();
        } else {
            attributes = Collections.emptyMap();
        }
        validatedView = view;
        // get Validation Error Message
        if (def.getValidationErrorMsg() != null) {
            validationErrMsg = def.getValidationErrorMsg();
        } else {
            // An empty base message is used when none is defined; each check may overwrite it.
            validationErrMsg = "";
        }

        if (attributes != null && attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)) {
            labelTextResourceId = attributes.get(ATT_LABEL_WIDGET_STRING_ID);
        }

        // MIN LENGTH
        if (!validateMinLength(def, view)) {
            // The checks run in order and stop at the first failure, so the message fields reflect
            // only the failing check and later checks do not run.
            return false;
        }
        // MAX LENGTH
        if (!validateMaxLength(def, view)) {
            return false;
        }

        // is correctly formatted PHONE
        if (!validatePhoneNumber(view)) {
            return false;
        }

        // PATTERN
        if (!validateInput(def, view)) {
            return false;
        }

        return true;
    }

}
