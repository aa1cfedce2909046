package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.storage.AppDirectories;
import app.util2.PreferenceUtils;
import app.util2.ViewUtils2;

import java.nio.charset.StandardCharsets;

/**
 * Text, selection and display widgets built from an app's layout XML take and give back values
 * (text field, check box, text view) and are switched off and on as a whole; a text field without its source
 * type is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InputWidgetsTest {

    static final String XML = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/form\""
            + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\" android:orientation=\"vertical\">"
            + "<com.obrolio.widgets.GnEditText android:id=\"@+id/name\" gn:s_sourceType=\"input\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>"
            + "<com.obrolio.widgets.GnCheckBox android:id=\"@+id/agree\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
            + "<com.obrolio.widgets.GnTextView android:id=\"@+id/label\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
            + "</LinearLayout>";

    static View build(LayoutActivity activity, String name, String xml) {
        View root = new XmlLayoutInflater(activity).inflateFromString(name, xml);
        assertNotNull(root);
        setup(root);
        return root;
    }

    static void setup(View v) {
        if (v instanceof GnWidgetLifeCycle)
            ((GnWidgetLifeCycle) v).setupWidget();
        if (v instanceof android.view.ViewGroup && !(v instanceof GnWidgetLifeCycle))
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                setup(((android.view.ViewGroup) v).getChildAt(i));
    }

    @Test
    public void widgetsTakeAndGiveBackValues() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        // A text field without its gn:s_sourceType is refused and the layout is not built.
        assertNull(new XmlLayoutInflater(activity).inflateFromString("bad.xml", XML.replace(" gn:s_sourceType=\"input\"", "")));
        View root = build(activity, "form.xml", XML);

        GnEditText name = LayoutTestSupport.find(root, GnEditText.class);
        assertTrue(name.setData(new DtText("Anna")));
        assertEquals("Anna", name.getData().getValue(DtText.class).getText());

        GnCheckBox agree = LayoutTestSupport.find(root, GnCheckBox.class);
        agree.setData(new DtStatus(true));
        assertTrue(agree.isChecked());
        assertTrue(((DtStatus) agree.getData()).getStatus());

        GnTextView label = LayoutTestSupport.find(root, GnTextView.class);
        label.setData(new DtText("Hello"));
        assertEquals("Hello", label.getText().toString());

        agree.disableWidget();
        assertFalse(agree.isEnabled());
        agree.enableWidget();
        assertTrue(agree.isEnabled());
    }

    @Test
    public void theEmailDialogListsTheAddressesAdded() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        View root = build(activity, "mail.xml", XML.replace("<com.obrolio.widgets.GnCheckBox",
                "<com.obrolio.widgets.GnEmail android:id=\"@+id/mail\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/><com.obrolio.widgets.GnCheckBox"));
        LayoutTestSupport.find(root, GnEmail.class).findViewById(R.id.etEmailManage).performClick();
        Dialog emails = ShadowDialog.getLatestDialog();
        ((EditText) emails.findViewById(R.id.etEmailDialogAddress)).setText("anna@acme.example");
        emails.findViewById(R.id.btnEmailDialogAdd).performClick();
        LayoutTestSupport.idle(1000);

        ViewGroup row = (ViewGroup) ((ListView) emails.findViewById(R.id.lstEmailDialogAddresses)).getChildAt(0);
        assertEquals("anna@acme.example", ((TextView) ViewUtils2.findViewByTag(row, "@+id/etEmailRowAddress")).getText().toString());
    }

    @Test
    public void nfcEmulatorWithoutContentFieldSendsTheId() throws Exception {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        PreferenceUtils.putBoolean("PREF_KEY_INPUTS_AUTOMATION", true);
        FileUtils.write(AppDirectories.INSTANCE.getControlFolder().childFile("nfc_id_only.xml"),
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\">"
                        + "<EditText android:id=\"@+id/etNfcId\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>"
                        + "<Button android:id=\"@+id/btnNfcDispatch\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
                        + "</LinearLayout>", StandardCharsets.UTF_8);
        View root = build(activity, "nfc.xml", XML.replace("<com.obrolio.widgets.GnCheckBox",
                "<com.obrolio.widgets.GnNfcEmulator gn:s_customLayoutXml=\"nfc_id_only.xml\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/><com.obrolio.widgets.GnCheckBox"));
        GnNfcEmulator emulator = LayoutTestSupport.find(root, GnNfcEmulator.class);
        ((EditText) LayoutTestSupport.find(emulator, EditText.class)).setText("04A1");

        LayoutTestSupport.find(emulator, android.widget.Button.class).performClick();

        Intent scan = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, scan.getAction());
        assertEquals(4, scan.getByteArrayExtra(NfcAdapter.EXTRA_ID)[0]);
    }

    @Test
    public void pickersRefuseTextThatIsNoTime() {
        LayoutActivity activity = LayoutTestSupport.startProgram();
        View root = build(activity, "time.xml", XML.replace("<com.obrolio.widgets.GnCheckBox",
                "<com.obrolio.widgets.GnTimePicker android:id=\"@+id/at\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
                        + "<com.obrolio.widgets.GnDatePicker android:id=\"@+id/on\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/><com.obrolio.widgets.GnCheckBox"));
        GnTimePicker at = LayoutTestSupport.find(root, GnTimePicker.class);
        assertTrue(at.setData(new DtTime(new java.util.GregorianCalendar(1970, 0, 1, 14, 30).getTimeInMillis())));

        assertFalse(at.setData(new DtText("14:30")));
        assertEquals(14, (int) at.getCurrentHour());
        GnDatePicker on = LayoutTestSupport.find(root, GnDatePicker.class);
        int year = on.getYear();
        assertFalse(on.setData(new DtText("18.12.2026")));
        assertEquals(year, on.getYear());
    }
}
