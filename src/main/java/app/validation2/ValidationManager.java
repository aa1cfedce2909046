/*
 * Parses validation definitions from a braced string and runs them against widgets. Each enabled
 * definition names a FieldValidator class, which is loaded by reflection and built with the
 * ActionRunner. Definitions are checked in list order, and the first failure ends the check.
 * validate reports pass or fail and triggers the validator's failure routine, while
 * getValidationError returns the failure text instead.
 */
package app.validation2;

import android.view.View;

import app.actions.ActionRunner;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.util2.DialogManager;
import app.util2.StringHelper;

import com.obrolio.storage.StorageManager;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetValidation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationManager
{
    private static final String TAG = "ValidationManager";

    private ActionRunner context;


    public ValidationManager(ActionRunner context)
    {
        this.context = context;
    }


    public static List<ValidationDefinition> parseDefinitions(final String definitionString)
    {
        // Each braced item is a key-value pair. Only items that parse, report themselves valid and
        // have a name are kept.
        List<String> pairs = StringHelper.parseBracedList(definitionString);
        List<ValidationDefinition> definitions = new ArrayList<>();

        for (String pair : pairs)
        {
            ValidationDefinition vd = parseDefinition(pair);
            if (vd != null && vd.isValidDefinition() && vd.getName() != null)
                definitions.add(parseDefinition(pair));
        }

        // Sorts ascending by order number: orders 3 and 1 give 3 - 1 = 2, so the definition with 1
        // comes first.
        Collections.sort(definitions, (v1, v2) -> ValidationManager.compareByOrder(v1, v2));
        return definitions;
    }


    private static ValidationDefinition parseDefinition(final String item)
    {
        AbstractMap.SimpleEntry pair = StringHelper.splitKeyValue(item);
        ValidationDefinition def = null;

        // Items without a key-value split, or whose key lacks gn:act_validate, are not validation
        // entries and yield null.
        if (pair == null || !((String) pair.getKey()).contains("gn:act_validate"))
            return def;

        def = new ValidationDefinition();

        // A failed deserialize shows a warning with the raw item but still returns the object;
        // parseDefinitions drops it unless isValidDefinition holds.
        if (!def.deserializeDefinition((String) pair.getKey(), (String) pair.getValue()))
        {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
                    null,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxValidationDefinitionInvalid") + item
            );
        }

        return def;
    }


    private boolean validateWidget(View view)
    {
        // Views that carry no validation definitions pass.
        if (!(view instanceof GnWidgetValidation))
            return true;

        List<ValidationDefinition> def = ((GnWidgetValidation)view).getValidationDefinitions();

        for (ValidationDefinition d : def)
        {
            if (!d.isEnabled())
            {
                AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "Validator '"
                        + d.getName() + "' disabled on widget:'" +
                        StringHelper.getMapValueTrimmed("android:id", view.getTag()) + "' skipping.");

                continue;
            }

            // A validator that cannot be built counts as a failure, and no failure routine is
            // called.
            FieldValidator handler = createValidator(d);
            if (handler == null)
                return false;

            if (!handler.validate(view, d))
            {
                //validation failed, call special routine
                handler.validationFailed();

                return false;
            }
        }

        return true;
    }


    private FieldValidator createValidator(ValidationDefinition d)
    {
        FieldValidator fieldValidator = null;
        Class cls;

        try
        {
            // The class name is the definition's name under com.obrolio.validation.impl, resolved
            // with the class loader of the storage context's class.
            cls = StorageManager.getInstance().getContext().getClass().getClassLoader().loadClass(
                    "com.obrolio.validation.impl." + d.getName());

            // Takes the first public constructor and passes the ActionRunner as its only argument.
            fieldValidator = (FieldValidator) cls.getConstructors()[0].newInstance(context);
        }
        catch (IllegalArgumentException e)
        {
            // newInstance throws IllegalArgumentException when that constructor's parameters do
            // not fit, and this is shown to the user. Other failures, such as a class that cannot
            // be found, only print a stack trace. Both leave the result null.
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
                    null,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxVhandlerErrorConstructMismatch") + d.getName()
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fieldValidator;
    }


    private static int compareByOrder(ValidationDefinition v1, ValidationDefinition v2)
    {
        return v1.getOrderNo() - v2.getOrderNo();
    }


    public String getValidationError(View view)
    {
        if (!(view instanceof GnWidgetValidation))
            return null;

        List<ValidationDefinition> def = ((GnWidgetValidation)view).getValidationDefinitions();

        for (ValidationDefinition d : def)
        {
            if (!d.isEnabled())
            {
                AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "Validator '"
                        + d.getName() + "' disabled on widget:'" +
                        StringHelper.getMapValueTrimmed("android:id", view.getTag()) + "' skipping.");

                continue;
            }

            FieldValidator handler = createValidator(d);

            // A validator that cannot be built yields a fixed message, so null keeps meaning every
            // enabled check passed.
            if (handler == null)
                return "Validator internal error.";

            if (!handler.validate(view, d))
            {
                // Unlike validate, this does not call validationFailed; it only returns the
                // validator's text.
                return handler.validationFailedScreen();
            }
        }

        return null;
    }


    public boolean validate(View widget)
    {
        return validateWidget(widget);
    }
}
