/*
 * Keeps an NDEF record verbatim as its TNF, type, id and payload, so records without a dedicated
 * class can be stored and written back unchanged. toRecord substitutes empty arrays for null
 * fields.
 */
package ndef;

import android.nfc.NdefRecord;

import java.util.Arrays;

public class GenericRecord extends NdefRecordBase {

  private short tnf;
  private byte[] type;
  private byte[] payload;

  public GenericRecord(short tnf, byte[] type, byte[] recordId, byte[] payload) {
    this.tnf = tnf;
    this.type = type;
    this.recordId = recordId;
    this.payload = payload;
  }

  public static GenericRecord parse(NdefRecord record) {

    return new GenericRecord(record.getTnf(), record.getType(), record.getId(), record.getPayload());
  }

  @Override
  public NdefRecord toRecord() {
    return new NdefRecord(
        tnf,
        type == null ? empty : type,
        recordId == null ? empty : recordId,
        payload == null ? empty : payload);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // The base class compares record ids. Payload and type are compared by content, so two parses
    // of the same bytes are equal.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    GenericRecord other = (GenericRecord) obj;
    if (!Arrays.equals(payload, other.payload))
      return false;
    if (tnf != other.tnf)
      return false;
    if (!Arrays.equals(type, other.type))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Uses the same fields as equals, so equal records produce equal hash codes.
    int result = super.hashCode();
    result = prime * result + Arrays.hashCode(payload);
    result = prime * result + tnf;
    result = prime * result + Arrays.hashCode(type);
    return result;
  }

}
