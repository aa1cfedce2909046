/*
 * Checks one view against one definition. On false, ValidationManager calls validationFailed or
 * reads validationFailedScreen.
 */
package app.validation2;

import android.view.View;

import com.obrolio.validation.impl.ValidationDefinition;

public interface FieldValidator
{
    boolean validate(View fieldView, ValidationDefinition vdef);
    String validationFailedScreen();
    void validationFailed();
}
