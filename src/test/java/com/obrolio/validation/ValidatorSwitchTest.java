package com.obrolio.validation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.validation2.ValidationManager;
import validators.ValidatorHelper;

/**
 * Rule behind the input widgets: a widget's gn:act_validate rules are checked, and a rule switched off by name
 * (gn:act_disableValidators) is skipped until it is switched on again by its id.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatorSwitchTest {

    /**
     * Builds the screen of the given name with one GnEditText of the given attributes, set up as the
     * program sets it up.
     */
    private static GnEditText field(String screen, String attributes) {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        View root = new XmlLayoutInflater(activity).inflateFromString(screen + ".xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/" + screen + "Screen\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<com.obrolio.widgets.GnEditText " + attributes
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>"
                        + "</LinearLayout>");
        GnEditText field = LayoutTestSupport.find(root, GnEditText.class);
        field.setupWidget();
        return field;
    }

    @Test
    public void disabledValidatorIsSkippedUntilEnabledAgain() {
        GnEditText name = field("validate", "android:id=\"@+id/name\" gn:s_sourceType=\"input\""
                + " gn:act_validate=\"[name:RequiredValidator],[id=req],[message=@string/$msgBoxLoginUserNameValidationRequired]\"");
        ValidationManager validation = new ValidationManager(null);

        assertNotNull(validation.getValidationError(name));

        ValidatorHelper.disableValidators(name, Collections.singletonList("RequiredValidator"));
        assertNull(validation.getValidationError(name));

        ValidatorHelper.enableValidatorsById(name, Collections.singletonList("req"));
        assertNotNull(validation.getValidationError(name));

        name.setData(new DtText("Anna"));
        assertNull(validation.getValidationError(name));
    }

    @Test
    public void ruleWhoseNameIsNotListedFirstIsStillChecked() {
        GnEditText name = field("messageFirst", "android:id=\"@+id/name\" gn:s_sourceType=\"input\""
                + " gn:act_validate=\"[message=@string/$msgBoxLoginUserNameValidationRequired],[name:RequiredValidator]\"");

        assertNotNull(new ValidationManager(null).getValidationError(name));
    }

    @Test
    public void numberWithOnlyAMinimumIsCheckedAgainstThatMinimum() {
        GnEditText qty = field("minimum", "android:id=\"@+id/qty\" gn:s_sourceType=\"input\" gn:dataType=\"number\""
                + " gn:act_validate=\"[name:NumberValidator],[minValue=1]\"");
        ValidationManager validation = new ValidationManager(null);

        qty.getEditText().setText("5");
        assertNull(validation.getValidationError(qty));
        qty.getEditText().setText("0");
        assertNotNull(validation.getValidationError(qty));
    }
}
