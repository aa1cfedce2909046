/*
 * Models an absolute-URI record by its URI string. fromRecord reads the payload as US-ASCII text,
 * and toRecord writes the string back as the payload with type URI_TYPE.
 */
package ndef;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;

public class UriRecord extends NdefRecordBase {

  public final static byte[] URI_TYPE = new byte[] { (byte) 0x55 };
  private String uri;

  public UriRecord(String uri) {
    this.uri = uri;
  }

  public static UriRecord fromRecord(NdefRecord record) {
    // The incoming record's type is neither checked nor kept.
    return new UriRecord(new String(record.getPayload(), Charset.forName("US-ASCII")));
  }

  @Override
  public NdefRecord toRecord() {
    // A null URI fails only on serialization, with IllegalArgumentException.
    if (!hasUri()) {
      throw new IllegalArgumentException("Expected URI");
    }

    return new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, URI_TYPE, recordId == null ? empty : recordId, uri.getBytes(Charset.forName("US-ASCII")));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // The base class compares ids first, then the URI strings are compared.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    UriRecord other = (UriRecord) obj;
    if (uri == null) {
      if (other.uri != null)
        return false;
    } else if (!uri.equals(other.uri))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    return result;
  }

  /* Local methods */

  public boolean hasUri() {
    return uri != null;
  }

}
