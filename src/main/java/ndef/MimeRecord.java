/*
 * Models a MIME-media NDEF record whose type bytes hold the MIME type as US-ASCII text and whose
 * payload stays raw. fromRecord decodes the type and toRecord encodes it back.
 */
package ndef;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

public class MimeRecord extends NdefRecordBase {

  protected String mimeType;
  private byte[] payload;

  public MimeRecord(String mimeType, byte[] payload) {
    this.mimeType = mimeType;
    this.payload = payload;
  }

  public static MimeRecord fromRecord(NdefRecord record) {
    // Bytes outside US-ASCII decode to replacement characters.
    String mimeType = new String(record.getType(), Charset.forName("US-ASCII"));
    return new MimeRecord(mimeType, record.getPayload());
  }

  @Override
  public NdefRecord toRecord() {
    // A null type is rejected only here, so a MimeRecord built with null fails when it is
    // serialized, not when it is constructed.
    if (!hasMimeType()) {
      throw new IllegalArgumentException("Expected content type");
    }

    return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(Charset.forName("US-ASCII")), recordId == null
        ? empty
        : recordId, payload == null ? empty : payload);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // The base class compares record ids. The payload is compared by content and the type by
    // string equality.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    MimeRecord other = (MimeRecord) obj;
    if (!Arrays.equals(payload, other.payload))
      return false;
    if (mimeType == null) {
      if (other.mimeType != null)
        return false;
    } else if (!mimeType.equals(other.mimeType))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + Arrays.hashCode(payload);
    result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
    return result;
  }

  public boolean hasMimeType() {
    return mimeType != null;
  }
}
