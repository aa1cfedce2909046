package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.PayloadRecord;

/**
 * Smart poster action ("act"): one byte, 0 do the action, 1 save for later, 2 open for editing.
 */
public class ActionRecord extends PayloadRecord {

    private ActionRecord(NdefRecord record) throws FormatException {
        super(record, 1);
    }

    public static ActionRecord parse(NdefRecord record) throws FormatException {
        return new ActionRecord(record);
    }
}
