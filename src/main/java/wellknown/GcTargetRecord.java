package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.ContainerRecord;

/**
 * Generic control target ("t"): one record naming the target function.
 */
public class GcTargetRecord extends ContainerRecord {

    private GcTargetRecord(NdefRecord record) throws FormatException {
        super(record, 0);
    }

    public static GcTargetRecord parse(NdefRecord record) throws FormatException {
        return new GcTargetRecord(record);
    }
}
