/*
 * Represents a TNF_EMPTY record. parseEmpty throws IllegalArgumentException if the type or payload
 * has any bytes, and toRecord writes an empty type and payload plus any id that is set.
 */
package ndef;

import android.nfc.NdefRecord;

public class EmptyRecord extends NdefRecordBase {

  public static EmptyRecord parseEmpty(NdefRecord record) {

    byte[] type = record.getType();
    if (type != null && type.length > 0) {
      throw new IllegalArgumentException(EmptyRecord.class.getSimpleName() + " type not expected");
    }
    byte[] payload = record.getPayload();
    if (payload != null && payload.length > 0) {
      throw new IllegalArgumentException(EmptyRecord.class.getSimpleName() + " payload not expected");
    }

    return new EmptyRecord();
  }

  @Override
  public NdefRecord toRecord() {
    return new NdefRecord(NdefRecord.TNF_EMPTY, empty, recordId == null ? empty : recordId, empty);
  }
}
