package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.ContainerRecord;

/**
 * Generic control data ("d"): the records handed to the target.
 */
public class GcDataRecord extends ContainerRecord {

    private GcDataRecord(NdefRecord record) throws FormatException {
        super(record, 0);
    }

    public static GcDataRecord parse(NdefRecord record) throws FormatException {
        return new GcDataRecord(record);
    }
}
