package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.ContainerRecord;

/**
 * Handover select ("Hs"): a version byte, then alternative carrier and error records.
 */
public class HandoverSelectRecord extends ContainerRecord {

    private HandoverSelectRecord(NdefRecord record) throws FormatException {
        super(record, 1);
    }

    public static HandoverSelectRecord parse(NdefRecord record) throws FormatException {
        return new HandoverSelectRecord(record);
    }
}
