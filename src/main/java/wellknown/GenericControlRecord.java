package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;
import java.util.List;

import ndef.NdefRecordBase;
import ndef.NestedRecords;

/**
 * Well-known generic control record ("Gc"): a configuration byte, then the target, action and data records.
 */
public class GenericControlRecord extends NdefRecordBase {

    public static final byte[] TYPE = new byte[]{'G', 'c'};

    private final byte[] header;
    private final List<NdefRecordBase> records;

    public GenericControlRecord(byte[] header, List<NdefRecordBase> records) {
        this.header = header;
        this.records = records;
    }

    public static GenericControlRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 1) {
            throw new FormatException("GenericControlRecord payload too short");
        }
        return new GenericControlRecord(Arrays.copyOf(payload, 1), NestedRecords.parse(payload, 1));
    }

    public byte[] getHeader() {
        return header;
    }

    public List<NdefRecordBase> getRecords() {
        return records;
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, recordId == null ? empty : recordId, NestedRecords.toPayload(header, records));
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && records.equals(((GenericControlRecord) obj).records) && Arrays.equals(header, ((GenericControlRecord) obj).header);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + records.hashCode();
    }
}
