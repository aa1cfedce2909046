package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.ContainerRecord;

/**
 * Handover request ("Hr"): a version byte, then collision resolution and alternative carrier records.
 */
public class HandoverRequestRecord extends ContainerRecord {

    private HandoverRequestRecord(NdefRecord record) throws FormatException {
        super(record, 1);
    }

    public static HandoverRequestRecord parse(NdefRecord record) throws FormatException {
        return new HandoverRequestRecord(record);
    }
}
