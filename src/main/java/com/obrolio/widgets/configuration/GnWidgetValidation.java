package com.obrolio.widgets.configuration;

import android.view.View;

import com.obrolio.validation.impl.ValidationDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget that carries gn:act_validate* definitions, checked by app.validation2.ValidationManager.
 */
public interface GnWidgetValidation {

    List<ValidationDefinition> getValidationDefinitions();

    void setValidationDefinitions(ArrayList<ValidationDefinition> validationDefinitions);

    /** The view whose value is validated. */
    View getValidatedView();

    void enableValidators(List<String> validatorNames);

    void disableValidators(List<String> validatorNames);

    void enableValidatorsById(List<String> validatorIds);

    void disableValidatorsById(List<String> validatorIds);

    void listAllValidators();

    void listEnabledValidators();

    void listDisabledValidators();
}
