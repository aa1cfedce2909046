package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.PayloadRecord;

/**
 * Handover carrier ("Hc"): a carrier type format byte, the carrier type, then the carrier data.
 */
public class HandoverCarrierRecord extends PayloadRecord {

    private HandoverCarrierRecord(NdefRecord record) throws FormatException {
        super(record, 2);
        if (payload.length < 2 + (payload[1] & 0xff)) {
            throw new FormatException("Handover carrier payload too short");
        }
    }

    public static HandoverCarrierRecord parse(NdefRecord record) throws FormatException {
        return new HandoverCarrierRecord(record);
    }
}
