package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * Smart poster action ("act"): one byte, 0 do the action, 1 save for later, 2 open for editing.
 */
public class ActionRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'a', 'c', 't'};

    private final byte[] payload;

    public ActionRecord(byte[] payload) {
        this.payload = payload;
    }

    public static ActionRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 1) {
            throw new FormatException("ActionRecord payload too short");
        }
        return new ActionRecord(payload);
    }

    public int getAction() {
        return payload[0] & 0xff;
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Arrays.equals(payload, ((ActionRecord) obj).payload);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(payload);
    }
}
