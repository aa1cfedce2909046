package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * Collision resolution ("cr"): the two-byte random number of a handover request.
 */
public class CollisionResolutionRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'c', 'r'};

    private final byte[] payload;

    public CollisionResolutionRecord(byte[] payload) {
        this.payload = payload;
    }

    public static CollisionResolutionRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 2) {
            throw new FormatException("CollisionResolutionRecord payload too short");
        }
        return new CollisionResolutionRecord(payload);
    }

    public int getRandomNumber() {
        return ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Arrays.equals(payload, ((CollisionResolutionRecord) obj).payload);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(payload);
    }
}
