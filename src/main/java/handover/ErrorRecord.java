package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.PayloadRecord;

/**
 * Handover error ("err"): a reason byte, then the error data.
 */
public class ErrorRecord extends PayloadRecord {

    private ErrorRecord(NdefRecord record) throws FormatException {
        super(record, 1);
    }

    public static ErrorRecord parse(NdefRecord record) throws FormatException {
        return new ErrorRecord(record);
    }
}
