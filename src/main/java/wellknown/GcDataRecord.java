package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;
import java.util.List;

import ndef.NdefRecordBase;
import ndef.NestedRecords;

/**
 * Generic control data ("d"): the records handed to the target.
 */
public class GcDataRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'d'};

    private final List<NdefRecordBase> records;

    public GcDataRecord(List<NdefRecordBase> records) {
        this.records = records;
    }

    public static GcDataRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        return new GcDataRecord(NestedRecords.parse(payload, 0));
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
        return super.equals(obj) && records.equals(((GcDataRecord) obj).records);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + records.hashCode();
    }
}
