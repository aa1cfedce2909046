package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.ContainerRecord;

/**
 * Well-known smart poster ("Sp"): a message holding the URI, titles, action, icon and size records.
 */
public class SmartPosterRecord extends ContainerRecord {

    private SmartPosterRecord(NdefRecord record) throws FormatException {
        super(record, 0);
    }

    public static SmartPosterRecord parse(NdefRecord record) throws FormatException {
        return new SmartPosterRecord(record);
    }
}
