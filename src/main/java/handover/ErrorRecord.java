package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * Handover error ("err"): a reason byte, then the error data.
 */
public class ErrorRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'e', 'r', 'r'};

    private final byte[] payload;

    public ErrorRecord(byte[] payload) {
        this.payload = payload;
    }

    public static ErrorRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 1) {
            throw new FormatException("ErrorRecord payload too short");
        }
        return new ErrorRecord(payload);
    }

    public int getErrorReason() {
        return payload[0] & 0xff;
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Arrays.equals(payload, ((ErrorRecord) obj).payload);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(payload);
    }
}
