package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.PayloadRecord;

/**
 * Collision resolution ("cr"): the two-byte random number of a handover request.
 */
public class CollisionResolutionRecord extends PayloadRecord {

    private CollisionResolutionRecord(NdefRecord record) throws FormatException {
        super(record, 2);
    }

    public static CollisionResolutionRecord parse(NdefRecord record) throws FormatException {
        return new CollisionResolutionRecord(record);
    }
}
