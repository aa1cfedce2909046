package ndef;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.util.Arrays;
import java.util.List;

/**
 * A well-known record whose payload is a few header bytes followed by an NDEF message of records
 * (smart posters, handover and generic control records). Parsed records keep their well-known type.
 */
public abstract class ContainerRecord extends NdefRecordBase {

    private final byte[] type;
    private final byte[] header;
    private final List<NdefRecordBase> records;

    protected ContainerRecord(NdefRecord record, int headerLength) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload.length < headerLength) {
            throw new FormatException(getClass().getSimpleName() + " payload too short");
        }
        this.type = record.getType();
        this.header = Arrays.copyOf(payload, headerLength);
        this.records = NestedRecords.parse(payload, headerLength);
    }

    public byte[] getHeader() {
        return header;
    }

    @Override
    public NdefRecord toRecord() {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, recordId == null ? empty : recordId, NestedRecords.toPayload(header, records));
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && records.equals(((ContainerRecord) obj).records) && Arrays.equals(header, ((ContainerRecord) obj).header);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + records.hashCode();
    }
}
