/*
 * Models a TNF_UNKNOWN record that carries only a payload. parseUnknown rejects any type bytes,
 * and toRecord writes an empty type, any set id and the payload.
 */
package ndef;

import android.nfc.NdefRecord;

public class UnknownRecord extends NdefRecordBase {

  private byte[] payload;

  public UnknownRecord(byte[] payload) {
    this.payload = payload;
  }

  public static NdefRecordBase parseUnknown(NdefRecord record) {
    byte[] type = record.getType();
    if (type != null && type.length > 0) {
      throw new IllegalArgumentException("Record type not expected");
    }
    return new UnknownRecord(record.getPayload());
  }

  @Override
  public NdefRecord toRecord() {
    return new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, recordId == null ? empty : recordId, payload == null
        ? empty
        : payload);
  }
}
