package ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the NDEF message that some record payloads carry inside them (smart posters,
 * handover and generic control records).
 */
public final class NestedRecords {

    private NestedRecords() {
    }

    /**
     * Parses the message that starts at offset; nothing after offset gives an empty list.
     */
    public static List<NdefRecordBase> parse(byte[] payload, int offset) throws FormatException {
        List<NdefRecordBase> records = new ArrayList<>();
        if (payload == null || payload.length <= offset) {
            return records;
        }
        for (NdefRecord record : new NdefMessage(Arrays.copyOfRange(payload, offset, payload.length)).getRecords()) {
            records.add(NdefRecordBase.parseRecord(record));
        }
        return records;
    }

    /**
     * The records as one message, prefixed with the given header bytes.
     */
    public static byte[] toPayload(byte[] header, List<? extends NdefRecordBase> records) {
        byte[] body = new byte[0];
        if (records != null && !records.isEmpty()) {
            NdefRecord[] array = new NdefRecord[records.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = records.get(i).toRecord();
            }
            body = new NdefMessage(array).toByteArray();
        }
        byte[] payload = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, payload, header.length, body.length);
        return payload;
    }
}
