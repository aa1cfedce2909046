package handover;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;
import java.util.List;

import ndef.NdefRecordBase;
import ndef.NestedRecords;

/**
 * Handover request ("Hr"): a version byte, then collision resolution and alternative carrier records.
 */
public class HandoverRequestRecord extends NdefRecordBase {

    public static final byte[] TYPE = NdefRecord.RTD_HANDOVER_REQUEST;

    private final byte[] header;
    private final List<NdefRecordBase> records;

    public HandoverRequestRecord(byte[] header, List<NdefRecordBase> records) {
        this.header = header;
        this.records = records;
    }

    public static HandoverRequestRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 1) {
            throw new FormatException("HandoverRequestRecord payload too short");
        }
        return new HandoverRequestRecord(Arrays.copyOf(payload, 1), NestedRecords.parse(payload, 1));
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
        return super.equals(obj) && records.equals(((HandoverRequestRecord) obj).records) && Arrays.equals(header, ((HandoverRequestRecord) obj).header);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + records.hashCode();
    }
}
