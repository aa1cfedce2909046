package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;
import java.util.List;

import ndef.NdefRecordBase;
import ndef.NestedRecords;

/**
 * Generic control target ("t"): one record naming the target function.
 */
public class GcTargetRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'t'};

    private final List<NdefRecordBase> records;

    public GcTargetRecord(List<NdefRecordBase> records) {
        this.records = records;
    }

    public static GcTargetRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        return new GcTargetRecord(NestedRecords.parse(payload, 0));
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
        return super.equals(obj) && records.equals(((GcTargetRecord) obj).records);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + records.hashCode();
    }
}
