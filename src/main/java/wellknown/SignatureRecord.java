package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * Signature record ("Sig"): a version byte, then the signature and certificate fields, kept as they are.
 */
public class SignatureRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'S', 'i', 'g'};

    private final byte[] payload;

    public SignatureRecord(byte[] payload) {
        this.payload = payload;
    }

    public static SignatureRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 1) {
            throw new FormatException("SignatureRecord payload too short");
        }
        return new SignatureRecord(payload);
    }

    public int getVersion() {
        return payload[0] & 0xff;
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Arrays.equals(payload, ((SignatureRecord) obj).payload);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(payload);
    }
}
