package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * Alternative carrier ("ac"): the carrier power state, then the carrier data and auxiliary data references.
 */
public class AlternativeCarrierRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'a', 'c'};

    private final byte[] payload;

    public AlternativeCarrierRecord(byte[] payload) {
        this.payload = payload;
    }

    public static AlternativeCarrierRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 2) {
            throw new FormatException("AlternativeCarrierRecord payload too short");
        }
        return new AlternativeCarrierRecord(payload);
    }

    /** 0 inactive, 1 active, 2 activating, 3 unknown. */
    public int getCarrierPowerState() {
        return payload[0] & 0x03;
    }

    public String getCarrierDataReference() {
        int length = payload[1] & 0xff;
        return new String(payload, 2, Math.min(length, payload.length - 2), java.nio.charset.StandardCharsets.US_ASCII);
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Arrays.equals(payload, ((AlternativeCarrierRecord) obj).payload);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(payload);
    }
}
