package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.nfc.scan.NfcScanResult;
import app.nfc2.NdefHelper;
import com.obrolio.android.nfcservice.NfcService;

import nfcmodel.NfcResult;

/** NFC read and write through NfcVariableBinder (NfcService) on Robolectric's NFC adapter. */
@RunWith(RobolectricTestRunner.class)
public class NfcReadWriteTest {

    private Activity activity;
    private final List<NfcScanResult> reads = new ArrayList<>();
    private final List<Boolean> writes = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
    }

    private static Intent tagIntent(byte[] id, NdefMessage message) throws Exception {
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, id, new int[0], new Bundle[0], 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        return intent;
    }

    private NfcVariableBinder startedBinder() {
        NfcVariableBinder binder = new NfcVariableBinder(activity);
        binder.addResultListener(result -> reads.add((NfcScanResult) result.getPayload()));
        binder.setResultListener(writes::add);
        binder.start();
        return binder;
    }

    @Test
    public void readsTagIdAndText() throws Exception {
        NfcVariableBinder binder = startedBinder();
        assertTrue(NfcService.checkNfcEnabled(activity, false));

        binder.onNewIntent(tagIntent(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2}, NdefHelper.createTextMessage("Lager 7")));
        binder.onNewIntent(tagIntent(new byte[]{0x05, 0x06}, null));

        assertEquals(2, reads.size());
        assertEquals("04A1B2", reads.get(0).getTagId());
        assertEquals("Lager 7", reads.get(0).getContent());
        assertEquals("0506", reads.get(1).getTagId());
        assertEquals(null, reads.get(1).getEmbeddedContent());
        assertEquals("0506", reads.get(1).getContent());
        assertTrue(writes.isEmpty());
    }

    @Test
    public void stoppedServiceIgnoresTags() throws Exception {
        NfcVariableBinder binder = startedBinder();
        binder.stop();

        binder.onNewIntent(tagIntent(new byte[]{1}, NdefHelper.createTextMessage("x")));

        assertTrue(reads.isEmpty());
    }

    @Test
    public void writingToATagWithoutNdefFails() throws Exception {
        NfcVariableBinder binder = startedBinder();
        binder.setFieldValue("Palette 12");

        binder.onNewIntent(tagIntent(new byte[]{0x07}, null));

        assertEquals(1, writes.size());
        assertFalse(writes.get(0));
        assertEquals(NfcResult.WRITE_FAILED, binder.getLastResult());
        assertEquals(1, reads.size());
    }

    @Test
    public void switchedOffNfcIsReported() {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        assertFalse(NfcService.checkNfcEnabled(activity, false));
    }
}
