package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * Handover carrier ("Hc"): a carrier type format byte, the carrier type, then the carrier data.
 */
public class HandoverCarrierRecord extends NdefRecordBase {

    public static final byte[] TYPE = {'H', 'c'};

    private final int carrierTypeFormat;
    private final byte[] carrierType;
    private final byte[] carrierData;

    public HandoverCarrierRecord(int carrierTypeFormat, byte[] carrierType, byte[] carrierData) {
        this.carrierTypeFormat = carrierTypeFormat;
        this.carrierType = carrierType;
        this.carrierData = carrierData;
    }

    public static HandoverCarrierRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 2 || payload.length < 2 + (payload[1] & 0xff)) {
            throw new FormatException("Handover carrier payload too short");
        }
        int typeLength = payload[1] & 0xff;
        return new HandoverCarrierRecord(payload[0] & 0x07, Arrays.copyOfRange(payload, 2, 2 + typeLength),
                Arrays.copyOfRange(payload, 2 + typeLength, payload.length));
    }

    public String getCarrierType() {
        return new String(carrierType, StandardCharsets.US_ASCII);
    }

    @Override
    public NdefRecord toRecord() {
        byte[] payload = new byte[2 + carrierType.length + carrierData.length];
        payload[0] = (byte) carrierTypeFormat;
        payload[1] = (byte) carrierType.length;
        System.arraycopy(carrierType, 0, payload, 2, carrierType.length);
        System.arraycopy(carrierData, 0, payload, 2 + carrierType.length, carrierData.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        HandoverCarrierRecord other = (HandoverCarrierRecord) obj;
        return carrierTypeFormat == other.carrierTypeFormat && Arrays.equals(carrierType, other.carrierType)
                && Arrays.equals(carrierData, other.carrierData);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(carrierType);
    }
}
