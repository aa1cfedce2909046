package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.ContainerRecord;

/**
 * Generic control action ("a"): an action flag byte, optionally followed by an action record.
 */
public class GcActionRecord extends ContainerRecord {

    private GcActionRecord(NdefRecord record) throws FormatException {
        super(record, 1);
    }

    public static GcActionRecord parse(NdefRecord record) throws FormatException {
        return new GcActionRecord(record);
    }
}
