package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.PayloadRecord;

/**
 * Signature record ("Sig"): a version byte, then the signature and certificate fields, kept as they are.
 */
public class SignatureRecord extends PayloadRecord {

    private SignatureRecord(NdefRecord record) throws FormatException {
        super(record, 1);
    }

    public static SignatureRecord parse(NdefRecord record) throws FormatException {
        return new SignatureRecord(record);
    }
}
