package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;
import java.util.List;

import ndef.NdefRecordBase;
import ndef.NestedRecords;

/**
 * Well-known smart poster ("Sp"): a message holding the URI, titles, action, icon and size records.
 */
public class SmartPosterRecord extends NdefRecordBase {

    public static final byte[] TYPE = NdefRecord.RTD_SMART_POSTER;

    private final List<NdefRecordBase> records;

    public SmartPosterRecord(List<NdefRecordBase> records) {
        this.records = records;
    }

    public static SmartPosterRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        return new SmartPosterRecord(NestedRecords.parse(payload, 0));
    }

    public List<NdefRecordBase> getRecords() {
        return records;
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, NestedRecords.toPayload(new byte[0], records));
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && records.equals(((SmartPosterRecord) obj).records);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + records.hashCode();
    }
}
