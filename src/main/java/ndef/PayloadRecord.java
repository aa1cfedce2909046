package ndef;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * A well-known record kept as its payload bytes, which must be at least a given length; parsed
 * records keep their well-known type and are written back unchanged.
 */
public abstract class PayloadRecord extends NdefRecordBase {

    private final byte[] type;
    protected final byte[] payload;

    protected PayloadRecord(NdefRecord record, int minimumLength) throws FormatException {
        this.type = record.getType();
        this.payload = record.getPayload();
        if (payload.length < minimumLength) {
            throw new FormatException(getClass().getSimpleName() + " payload too short");
        }
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Arrays.equals(payload, ((PayloadRecord) obj).payload);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(payload);
    }
}
