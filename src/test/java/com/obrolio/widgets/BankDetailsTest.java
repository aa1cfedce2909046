package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.AppDirectories;
import app.validation2.ValidationManager;

/**
 * Bank details: GnBankDetails (fields from "$defaultApp"'s control/widget_en_bankdetails.xml) on the test app's
 * screen takes an IBAN and a BIC; its IBAN rule (iban4j) lets a valid IBAN through, given with spaces, and refuses one
 * with a wrong check digit, marking the IBAN field.
 */
@RunWith(RobolectricTestRunner.class)
public class BankDetailsTest {

    @Test
    public void validIbanIsTakenAndWrongCheckDigitRefused() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        LayoutActivity activity = TestAppSupport.open("tasks");
        GnBankDetails bank = LayoutTestSupport.find(activity.getWindow().getDecorView(), GnBankDetails.class);
        assertNotNull(bank);
        ValidationManager validation = new ValidationManager(null);

        bank.getGnEditTextIBAN().getEditText().setText("DE89 3704 0044 0532 0130 00");
        bank.getGnEditTextBIC().getEditText().setText("COBADEFFXXX");
        assertNull(validation.getValidationError(bank));
        BankDetails taken = ((DtBankDetails) bank.getData()).getBankDetails().get(0);
        assertEquals("DE89370400440532013000", taken.getIban());
        assertEquals("COBADEFFXXX", taken.getBic());

        bank.getGnEditTextIBAN().getEditText().setText("DE89 3704 0044 0532 0130 01");
        assertNotNull(validation.getValidationError(bank));
        assertNotNull(bank.getGnEditTextIBAN().getEditText().getError());
    }

    /** An app without a control folder of its own gets the fields from "$defaultApp"'s control layout. */
    @Test
    public void appWithoutOwnControlFolderGetsTheDefaultFields() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        FileUtils.deleteDirectory(AppDirectories.INSTANCE.getControlFolder(new ObrolioApp("tasks")));
        LayoutActivity activity = TestAppSupport.open("tasks");
        GnBankDetails bank = LayoutTestSupport.find(activity.getWindow().getDecorView(), GnBankDetails.class);
        assertNotNull(bank);
        assertNotNull(bank.getGnEditTextIBAN());
    }
}
