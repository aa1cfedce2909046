package validators;

import app.log.AppLogger;
import app.util2.StringHelper;

import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetValidation;

import java.util.List;

/**
 * Switches a widget's validators (its gn:act_validate* definitions) on and off by name or id and
 * lists them in the log; app.validation2.ValidationManager skips the disabled ones.
 */
public class ValidatorHelper {

    private static final String TAG = ValidatorHelper.class.getName();

    private ValidatorHelper() {
    }

    public static void enableValidators(GnWidgetValidation widget, List<String> names) {
        setEnabled(widget, names, false, true);
    }

    public static void disableValidators(GnWidgetValidation widget, List<String> names) {
        setEnabled(widget, names, false, false);
    }

    public static void enableValidatorsById(GnWidgetValidation widget, List<String> ids) {
        setEnabled(widget, ids, true, true);
    }

    public static void disableValidatorsById(GnWidgetValidation widget, List<String> ids) {
        setEnabled(widget, ids, true, false);
    }

    public static void listAllValidators(GnWidgetValidation widget) {
        list(widget, null);
    }

    public static void listEnabledValidators(GnWidgetValidation widget) {
        list(widget, true);
    }

    public static void listDisabledValidators(GnWidgetValidation widget) {
        list(widget, false);
    }

    private static void setEnabled(GnWidgetValidation widget, List<String> keys, boolean byId, boolean enabled) {
        if (widget == null || keys == null || widget.getValidationDefinitions() == null)
            return;
        for (ValidationDefinition d : widget.getValidationDefinitions()) {
            String key = byId ? d.getId() : d.getName();
            if (key != null && keys.contains(key))
                d.setEnabled(enabled);
        }
    }

    private static void list(GnWidgetValidation widget, Boolean enabled) {
        if (widget == null || widget.getValidationDefinitions() == null)
            return;
        String widgetId = widget.getValidatedView() != null
                ? StringHelper.getMapValueTrimmed("android:id", widget.getValidatedView().getTag()) : null;
        for (ValidationDefinition d : widget.getValidationDefinitions()) {
            if (enabled == null || d.isEnabled() == enabled) {
                AppLogger.log(AppLogger.LogGroup.ACTION, TAG, "Widget '" + widgetId + "' validator '" + d.getName()
                        + "' (id: " + d.getId() + ", order: " + d.getOrderNo() + ", enabled: " + d.isEnabled() + ")");
            }
        }
    }
}
