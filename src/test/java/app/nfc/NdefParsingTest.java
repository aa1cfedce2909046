package app.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.nfc.record.ContentSource;
import app.nfc.record.SmartPosterRecord;
import app.nfc.record.TextRecord;
import app.nfc2.NdefHelper;
import external.ExternalTypeRecord;
import handover.HandoverSelectRecord;
import ndef.GenericRecord;
import ndef.NdefRecordBase;
import ndef.RecordList;
import wellknown.WellKnownUriRecord;

/** NDEF messages and records parsed by NfcMessages and by ndef.NdefRecordBase. */
@RunWith(RobolectricTestRunner.class)
public class NdefParsingTest {

    private static NdefRecord text(String lang, String text) {
        return NdefRecord.createTextRecord(lang, text);
    }

    @Test
    public void readsTextAndSmartPosterContent() {
        NdefRecord uri = NdefRecord.createUri("https://www.example.org/a");
        NdefRecord posterWithTitle = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(uri, text("en", "Example")).toByteArray());
        NdefRecord posterUriOnly = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(uri).toByteArray());

        List records = NfcMessages.parseMessage(new NdefMessage(text("de", "hallo"), posterWithTitle, posterUriOnly));

        assertEquals(3, records.size());
        assertTrue(records.get(0) instanceof TextRecord);
        assertEquals("hallo", ((ContentSource) records.get(0)).getContent());
        assertTrue(records.get(1) instanceof SmartPosterRecord);
        assertEquals("Example", ((ContentSource) records.get(1)).getContent());
        assertEquals("https://www.example.org/a", ((ContentSource) records.get(2)).getContent());
    }

    @Test
    public void dropsAPosterWithoutUriAndUnknownRecords() {
        NdefRecord posterNoUri = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(text("en", "only a title")).toByteArray());
        NdefRecord mime = NdefRecord.createMime("text/plain", "x".getBytes(StandardCharsets.UTF_8));

        assertTrue(NfcMessages.parseMessage(new NdefMessage(posterNoUri, mime)).isEmpty());
    }

    @Test
    public void recordBaseParsesEachKindAndWritesItBack() throws Exception {
        NdefRecord uri = NdefRecord.createUri("https://www.example.org/");
        NdefRecord external = NdefRecord.createExternal("example.org", "sensor", new byte[]{1, 2});
        NdefRecord handover = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_HANDOVER_SELECT, new byte[0],
                new byte[]{0x12});
        NdefRecord unknownWellKnown = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "zz".getBytes(StandardCharsets.US_ASCII),
                new byte[0], new byte[]{9});

        RecordList list = RecordList.parse(new NdefMessage(uri, external, handover, unknownWellKnown).toByteArray());

        assertEquals("https://www.example.org/", ((WellKnownUriRecord) list.get(0)).getUri());
        assertEquals("example.org", ((ExternalTypeRecord) list.get(1)).getDomain());
        assertEquals("sensor", ((ExternalTypeRecord) list.get(1)).getType());
        assertEquals(0x12, ((HandoverSelectRecord) list.get(2)).getHeader()[0]);
        assertTrue(list.get(3) instanceof GenericRecord);
        assertArrayEquals(uri.getPayload(), ((NdefRecordBase) list.get(0)).toRecord().getPayload());
        assertArrayEquals(external.toByteArray(), ((NdefRecordBase) list.get(1)).toRecord().toByteArray());
    }

    @Test
    public void textWrittenByNdefHelperReadsBack() {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{NdefHelper.createTextMessage("Lager 7")});

        assertEquals("Lager 7", NdefHelper.readNdefText(intent));
        assertNull(NdefHelper.readNdefText(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
    }
}
