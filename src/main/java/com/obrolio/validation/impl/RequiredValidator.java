/*
 * Checks that an input widget holds a value and reports the failure when it does not. validate
 * picks a rule by the widget's runtime type and stores the view, the error message key, the
 * attributes and the label id in fields. validationFailed and validationFailedScreen read those
 * fields, so they must be called after validate. Message keys are turned into text by
 * loadValidationFailedMessage, which looks them up as text widgets near the validated view. Bank
 * details get separate IBAN and BIC messages whose default keys are built from the constants.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import app.actions.ActionRunner;
import app.actions.WidgetActions;

import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCalendar;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnEmail;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnPhoneNumber;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.log.AppLogger;

import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;

import java.util.Collections;
import java.util.Map;

import org.iban4j.BicFormatException;
import org.iban4j.BicUtil;
import org.iban4j.IbanFormatException;
import org.iban4j.IbanUtil;
import org.iban4j.InvalidCheckDigitException;
import org.iban4j.UnsupportedCountryException;

import app.util2.DialogManager;

import app.validation2.FieldValidator;

public class RequiredValidator implements FieldValidator {

	/**
	 * Tag passed to AppLogger when a message key cannot be resolved.
	 */
	private String TAG = RequiredValidator.class.getName();
	/**
	 * Message key from the definition, or "" when it has none; validationFailedScreen overwrites
	 * it for bank details.
	 */
	private String validationErrMsg;
	/**
	 * For a GnEditText this holds the inner EditText, so later steps handle it as a plain
	 * EditText.
	 */
	private View validatedView;
	/**
	 * Attribute keys are built as a name plus ATT_ERROR_SUFIX, for example "IBANFORMAT" + "ErrMsg"
	 * gives "IBANFORMATErrMsg".
	 */
	private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";
	private static final String ATT_ERROR_SUFIX = "ErrMsg";
	private static final String ATT_DEFAULT_MESSAGE_PREFIX = "$gnBankDetailsRequiredValidator";
	private static final String IBANREQUIRED = "IBANREQUIRED";
	private static final String IBANFORMAT = "IBANFORMAT";
	private static final String BICREQUIRED = "BICREQUIRED";
	private static final String BICFORMAT = "BICFORMAT";
	private static final String MINREQUIRED = "MINREQUIRED";

	/**
	 * Replaced only when a definition supplies attributes, so attributes from an earlier call stay
	 * in use when a later definition has none.
	 */
	private Map<String, String> attributes;
	/**
	 * Kept across calls and overwritten only when the attributes contain the label key.
	 */
	private String labelTextResourceId = null;

	/**
	 * The action runner is not stored or used.
	 */
	public RequiredValidator(ActionRunner actionResolver) {

	}

	/**
	 * Finds the widget named by messageTarget relative to the validated view and reads its TEXT
	 * value. If no widget is found, or its value is not TEXT, it logs and returns the key itself,
	 * so a raw key may appear on screen.
	 */
	public String loadValidationFailedMessage(String messageTarget) {
		GnWidgetDataChanges source = WidgetActions.findWidget(null, validatedView, messageTarget);
		GnValue targetGnObject = null;
		if (source != null) {
			targetGnObject = source.getData();
		}

		if (targetGnObject == null) {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "RequiredValidator - no validation message failed target found for: " + messageTarget);
			return messageTarget;
		} else if (targetGnObject.getDataType() != DataType.TEXT) {
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "RequiredValidator - validation message failed datatype should be text at: " + messageTarget);
			return messageTarget;
		}
		String message = targetGnObject.getValue(DtText.class).getText();
		// The placeholder is filled by resolving the label id through this same method, so
		// "${labelTextResourceID} is required" with a label text of "Name" becomes "Name is
		// required".
		if (message != null && labelTextResourceId != null && message.contains("${labelTextResourceID}")) {
			message = message.replace("${labelTextResourceID}", loadValidationFailedMessage(labelTextResourceId));
		}
		return message;
	}

	@Override
	public boolean validate(View validatedView, ValidationDefinition validationDefinition) {
		// Fails before any field is set, so the fields still hold the previous call's state.
		if (!validationDefinition.isValidDefinition()) {
			return false;
		}
		
		if (validationDefinition.getAttributes() != null) {
			attributes = validationDefinition.getAttributes();
		} else if (attributes == null) {
			attributes = Collections.emptyMap();
		}
			
		// Stored before the type checks because the failure methods use this view even when
		// validation returns false.
		this.validatedView = validatedView;
		if (validationDefinition.getValidationErrorMsg() != null) {
			validationErrMsg = validationDefinition.getValidationErrorMsg();
		} else {
			validationErrMsg = "";
		}

		if ((attributes != null) && attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)) {
			labelTextResourceId = attributes.get(ATT_LABEL_WIDGET_STRING_ID);
		}
		if (validatedView instanceof EditText) {

			EditText editText = (EditText) validatedView;
			// Whitespace-only text counts as empty, because "  " trims to length 0 and fails; on
			// success any earlier inline error is cleared.
			if (editText.getText().toString().trim().length() > 0) {
				editText.setError(null);
				return true;
			}

		} else if (validatedView instanceof GnEditText) {

			this.validatedView = ((GnEditText) validatedView).getEditText();

			EditText editText = (EditText) this.validatedView;
			if (editText.getText().toString().trim().length() > 0) {
				editText.setError(null);
				return true;
			}
		} else if (validatedView instanceof  GnAutoCompleteTextView){
			this.validatedView = (GnAutoCompleteTextView) validatedView;
			// Passes only when an item has been selected; typed text alone is not enough.
			if (((GnAutoCompleteTextView) validatedView).getSelectedData() != null) {
				((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(null);
				return true;
			}
		} else if (validatedView instanceof GnDropDownSelection) {
			GnDropDownSelection dropDownSelection = (GnDropDownSelection) validatedView;
			if (dropDownSelection != null && dropDownSelection.getDropdownData() != null) {
				// Passes as soon as any item is checked; a null list or no checked item falls
				// through to false.
				for (DropdownData item : dropDownSelection.getDropdownData()) {
					if (item.isChecked()) {
						return true;
					}
				}
			}
		} else if (validatedView instanceof GnDropDown) {
			
			GnDropDown dropDown = (GnDropDown) validatedView;
			int selectedItemPosition = dropDown.getSelectedItemPosition();

			// A position above 0 passes. Position 0 passes only when the zero item is not enabled
			// and the adapter has entries. Position 0 with the zero item enabled fails, and so
			// does -1.
			if (selectedItemPosition > 0
					|| (selectedItemPosition == 0 && !dropDown.isZeroItemEnabled() && !dropDown.getAdapter()
							.isEmpty())) {
				return true;
			}
			
		} else if (validatedView instanceof GnMediaAction) {
			
			GnMediaAction mediaAction = (GnMediaAction) validatedView;
			
			// A minimum of -1 turns the count check off. For example, a minimum of 3 with 2 stored
			// addresses fails, using the MINREQUIRED message when one is configured. Otherwise at
			// least one stored address passes.
			if (mediaAction.getMinRequiredItems() != -1 && mediaAction.getStoredPaths() != null && mediaAction.getStoredPaths().getMediaAddress().size() < mediaAction.getMinRequiredItems()) {
				if (this.attributes.containsKey(MINREQUIRED + ATT_ERROR_SUFIX)) {
					this.validationErrMsg = this.attributes.get(MINREQUIRED + ATT_ERROR_SUFIX);
				}
				return false;
			} else if (mediaAction.getStoredPaths() != null && mediaAction.getStoredPaths().getMediaAddress().size() > 0) {
				return true;
			}
		} else if (validatedView instanceof  GnCaptureSignature) {

			GnCaptureSignature signatureAction = (GnCaptureSignature) validatedView;
			// A signature counts only when its path object holds at least one media address.
			if (signatureAction.getPathToFile() != null && !signatureAction.getPathToFile().getMediaAddress().isEmpty()) {
				return true;
			}
			
		} else if (validatedView instanceof  GnPhoneNumber) {

			GnPhoneNumber phoneNumber = (GnPhoneNumber) validatedView;
			// At least one phone number is needed; a null list fails.
			if (phoneNumber.getPhoneNumbers() != null && phoneNumber.getPhoneNumbers().size() > 0) {
				return true;
			}
		} else if (validatedView instanceof  GnEmail) {

			GnEmail emails = (GnEmail) validatedView;
			// Both the email holder and its inner list must exist and be non-empty.
			if (emails.getEmails() != null && emails.getEmails().getEmails().size() > 0) {
				return true;
			}
		} else if (validatedView instanceof GnRadioGroup) {

			GnRadioGroup radioGroup = (GnRadioGroup) validatedView;

			if (radioGroup.isCheckedRadioButton()) {
				return true;
			}

		} else if (validatedView instanceof GnCalendar) {
			GnCalendar gnCalendar = (GnCalendar) validatedView;

			// The calendar is filled when its data holds at least one row column.
			DtRowsColumn rowsColumn = gnCalendar.getData().getValue(DtRowsColumn.class);

			if (rowsColumn != null && rowsColumn.getRowsColumn() != null && rowsColumn.getRowsColumn().size() > 0) {
				return true;
			}
		} else if (validatedView instanceof GnBankDetails) {
			// Both the IBAN and the BIC must be non-empty and pass iban4j validation. Each field
			// gets its own message key in validationErrMsgIban or validationErrMsgBic.
			GnBankDetails vendorBankDetails = (GnBankDetails) validatedView;
			EditText editTextIban = vendorBankDetails.getGnEditTextIBAN().getEditText();
			EditText editTextBic = vendorBankDetails.getGnEditTextBIC().getEditText();
			
			boolean ibanIsValid = false;
			boolean bicIsValid = false;
			try {
				// Removes every non-alphanumeric character before validating, so "DE89 3704-0044"
				// is checked as "DE8937040044".
				String ibanString = editTextIban.getText().toString().replaceAll("[^0-9a-zA-Z]*", "");
				// Throws on a bad format, country or check digit; the flag is set only when no
				// exception is thrown.
				IbanUtil.validate(ibanString);
				ibanIsValid = true;
			} catch (IbanFormatException we) {
				//failed
				this.validationErrMsgIban = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_MESSAGE_PREFIX + IBANFORMAT + ATT_ERROR_SUFIX;
				// A configured IBANFORMAT message replaces the default resource key; the
				// check-digit and country handlers below apply the same rule.
				if (this.attributes.containsKey(IBANFORMAT + ATT_ERROR_SUFIX)) {
					this.validationErrMsgIban = this.attributes.get(IBANFORMAT + ATT_ERROR_SUFIX);
				}
			} catch (InvalidCheckDigitException e) {
				//failed
				this.validationErrMsgIban = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_MESSAGE_PREFIX + IBANFORMAT + ATT_ERROR_SUFIX;
				if (this.attributes.containsKey(IBANFORMAT + ATT_ERROR_SUFIX)) {
					this.validationErrMsgIban = this.attributes.get(IBANFORMAT + ATT_ERROR_SUFIX);
				}
			} catch (UnsupportedCountryException e) {
				//failed
				this.validationErrMsgIban = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_MESSAGE_PREFIX + IBANFORMAT + ATT_ERROR_SUFIX;
				if (this.attributes.containsKey(IBANFORMAT + ATT_ERROR_SUFIX)) {
					this.validationErrMsgIban = this.attributes.get(IBANFORMAT + ATT_ERROR_SUFIX);
				}
			} catch (Exception e) {
				//something else is wrong
				e.printStackTrace();
			}
			
			try {
				// The BIC is validated as typed, without stripping separators.
				BicUtil.validate(editTextBic.getText().toString());
				bicIsValid = true;
			} catch (BicFormatException we) {
				//failed
				this.validationErrMsgBic = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_MESSAGE_PREFIX + BICFORMAT + ATT_ERROR_SUFIX;
				if (this.attributes.containsKey(BICFORMAT + ATT_ERROR_SUFIX)) {
					this.validationErrMsgBic = this.attributes.get(BICFORMAT + ATT_ERROR_SUFIX);
				}
			} catch (UnsupportedCountryException e) {
				//failed
				this.validationErrMsgBic = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_MESSAGE_PREFIX + BICFORMAT + ATT_ERROR_SUFIX;
				if (this.attributes.containsKey(BICFORMAT + ATT_ERROR_SUFIX)) {
					this.validationErrMsgBic = this.attributes.get(BICFORMAT + ATT_ERROR_SUFIX);
				}
			} catch (Exception e) {
				//something else is wrong
				e.printStackTrace();
			}
								
			// Runs after the format checks, so an empty field ends up with the REQUIRED key
			// instead of the format key.
			if (editTextIban.getText().toString().trim().length() > 0) {
				editTextIban.setError(null);
			} else {
				this.validationErrMsgIban = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_MESSAGE_PREFIX 
						+ IBANREQUIRED + ATT_ERROR_SUFIX;
				if (this.attributes.containsKey(IBANREQUIRED + ATT_ERROR_SUFIX)) {
					this.validationErrMsgIban = this.attributes.get(IBANREQUIRED + ATT_ERROR_SUFIX);
				}
				
			}
			
			if (editTextBic.getText().toString().trim().length() > 0) {
				editTextBic.setError(null);
			} else {
				this.validationErrMsgBic = ResourcePaths.STRING_PREFIX + ATT_DEFAULT_MESSAGE_PREFIX 
						+ BICREQUIRED + ATT_ERROR_SUFIX;
				if (this.attributes.containsKey(BICREQUIRED + ATT_ERROR_SUFIX)) {
					this.validationErrMsgBic = this.attributes.get(BICREQUIRED + ATT_ERROR_SUFIX);
				}
				
			}
			
			// All four conditions are needed; an exception that is not one of the named ones
			// leaves its flag false.
			if (editTextIban.getText().toString().trim().length() > 0 && editTextBic.getText().toString().trim().length() > 0 && ibanIsValid && bicIsValid) {
				return true;
			}

		}
		// Any unhandled view type, or an unmet rule above, fails.
		return false;
	}

	@Override
	public void validationFailed() {

		// A plain EditText shows its inline error only when it has focus; widget types not listed
		// here show nothing.
		if (validatedView instanceof EditText) {
			// set an error message
			if (validatedView.hasFocus()) {
				EditText editText = (EditText) validatedView;
				editText.setError(loadValidationFailedMessage(validationErrMsg));
			}

		} else if (validatedView instanceof GnDropDown || validatedView instanceof GnMediaAction || validatedView instanceof  GnCaptureSignature) {

			// These widgets have no inline error, so a warning dialog is shown with a title taken
			// from app resources.
			DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationTitle"), loadValidationFailedMessage(validationErrMsg));
		
		} else if (validatedView instanceof GnBankDetails) {
			// set an error message
			if (validatedView.hasFocus()) {
				EditText editTextIbanValidation = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
				EditText editTextBicValidation = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();
				
				// Unlike the other branches, these keys go straight to ResourceManager instead of
				// loadValidationFailedMessage, so no label placeholder is filled.
				if (validationErrMsgIban != null) {
					editTextIbanValidation.setError(ResourceManager.getInstance().getStringForApp(validationErrMsgIban));
				}
				
				if (validationErrMsgBic != null) {
					editTextBicValidation.setError(ResourceManager.getInstance().getStringForApp(validationErrMsgBic));
				}
			}

		}

	}

	/**
	 * These are assigned only on failure paths in validate and are never reset there, so each
	 * keeps its last assigned value.
	 */
	private String validationErrMsgIban;
	private String validationErrMsgBic;
	@Override
	public String validationFailedScreen() {
		String returnString = "";
		
		if (validatedView instanceof EditText || validatedView instanceof GnEditText || validatedView instanceof GnAutoCompleteTextView || validatedView instanceof  GnBankDetails) {
			
			if (validatedView instanceof GnEditText) {
				String errorMsg = loadValidationFailedMessage(validationErrMsg);
				((GnEditText) validatedView).getEditText().setError(errorMsg);

				// If the inner field can take focus, nothing is returned here and the method ends
				// with "".
				if (!((GnEditText) validatedView).isFocusableWidget() || !((GnEditText) validatedView).getEditText().isFocusable()) {
					return errorMsg;
				}
			}
			
			if (validatedView instanceof EditText) {
				String errorMsg = loadValidationFailedMessage(validationErrMsg);
				((EditText) validatedView).setError(errorMsg);

				// A hidden or non-focusable EditText cannot show its inline error, so the message
				// is returned instead.
				if (!validatedView.isFocusable() || validatedView.getVisibility() == View.GONE || validatedView.getVisibility() == View.INVISIBLE) {
					return errorMsg;
				}
			}
			if (validatedView instanceof GnAutoCompleteTextView) {
				// A newline is appended to the autocomplete message.
				String errorMsg = loadValidationFailedMessage(validationErrMsg) + "\n";
				((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(errorMsg);
				
				if (!((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().isFocusable()) {
					return errorMsg;
				}
			}
			
			if (validatedView instanceof GnBankDetails) {
				EditText editTextIbanValidation = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
				EditText editTextBicValidation = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();
				String validationErrMsgTemp = "";
				String validationErrMsgTemp2 = "";

				if (validationErrMsgIban != null) {
					validationErrMsgTemp = loadValidationFailedMessage(validationErrMsgIban);
					editTextIbanValidation.setError(validationErrMsgTemp);
				}
				
				if (validationErrMsgBic != null) {
					validationErrMsgTemp2 = loadValidationFailedMessage(validationErrMsgBic);
					editTextBicValidation.setError(validationErrMsgTemp2);
				}
				
				// The IBAN text replaces the stored message. For example, IBAN text "A" and BIC
				// text "B" give "A<BR/><BR/>B". With no IBAN key, the BIC text is added to the
				// definition's message if that message is non-empty.
				if (validationErrMsgIban != null) {
					validationErrMsg = validationErrMsgTemp;
				} 
				
				if (validationErrMsgBic != null) {
					if (validationErrMsg != null && validationErrMsg.length() > 0) {
						validationErrMsg += "<BR/><BR/>" + validationErrMsgTemp2;
					} else {
						validationErrMsg = validationErrMsgTemp2;
					}
				}
				
				return validationErrMsg;
			}

		} else {
			// Widgets without an inline error field get the resolved message returned as is.
			returnString = loadValidationFailedMessage(validationErrMsg);
		}

		// Still "" when a focusable text field already showed its error inline.
		return returnString;
	}

}
