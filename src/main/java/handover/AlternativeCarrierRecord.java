package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.PayloadRecord;

/**
 * Alternative carrier ("ac"): the carrier power state, then the carrier data and auxiliary data references.
 */
public class AlternativeCarrierRecord extends PayloadRecord {

    private AlternativeCarrierRecord(NdefRecord record) throws FormatException {
        super(record, 2);
    }

    public static AlternativeCarrierRecord parse(NdefRecord record) throws FormatException {
        return new AlternativeCarrierRecord(record);
    }
}
