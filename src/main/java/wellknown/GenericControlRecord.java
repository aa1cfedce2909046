package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.ContainerRecord;

/**
 * Well-known generic control record ("Gc"): a configuration byte, then the target, action and data records.
 */
public class GenericControlRecord extends ContainerRecord {

    private GenericControlRecord(NdefRecord record) throws FormatException {
        super(record, 1);
    }

    public static GenericControlRecord parse(NdefRecord record) throws FormatException {
        return new GenericControlRecord(record);
    }
}
