/*
 * Base for the typed NDEF record classes, and the dispatcher that turns Android NdefRecord objects
 * into them. parseRecord picks a subclass by TNF and, for well-known records, by type name. It
 * falls back to GenericRecord when nothing matches, then copies a non-empty id onto the result.
 * Subclasses supply toRecord, which toBytes wraps in a one-record message. parseSingle and
 * parseRange decode a byte range that holds one message, and setFlagsRange rewrites the begin and
 * end bits of concatenated record headers.
 */
package ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import external.ExternalTypeRecord;
import handover.AlternativeCarrierRecord;
import handover.CollisionResolutionRecord;
import handover.ErrorRecord;
import handover.HandoverCarrierRecord;
import handover.HandoverRequestRecord;
import handover.HandoverSelectRecord;
import wellknown.ActionRecord;
import wellknown.GcActionRecord;
import wellknown.GcDataRecord;
import wellknown.GcTargetRecord;
import wellknown.GenericControlRecord;
import wellknown.SignatureRecord;
import wellknown.SmartPosterRecord;
import wellknown.TextRecord;
import wellknown.WellKnownUriRecord;

import java.util.Arrays;

public abstract class NdefRecordBase {

  /**
   * Zero-length array written wherever a type, id or payload field is null.
   */
  protected byte[] empty = {};
  /**
   * Stays null when a parsed record has no id. Arrays.equals treats null and an empty array as
   * different, so this keeps id-less parsed records equal to each other.
   */
  protected byte[] recordId = null;

  public static NdefRecordBase parseRecord(NdefRecord record) throws FormatException {

    NdefRecordBase ndefRecord = null;

    // A TNF not listed here, such as TNF_UNCHANGED, leaves ndefRecord null.
    switch (record.getTnf()) {
      case NdefRecord.TNF_EMPTY:
        ndefRecord = EmptyRecord.parseEmpty(record);
        break;
      case NdefRecord.TNF_WELL_KNOWN:
        ndefRecord = parseWellKnown(record);
        break;
      case NdefRecord.TNF_MIME_MEDIA:
        ndefRecord = MimeRecord.fromRecord(record);
        break;
      case NdefRecord.TNF_ABSOLUTE_URI:
        ndefRecord = UriRecord.fromRecord(record);
        break;
      case NdefRecord.TNF_EXTERNAL_TYPE:
        ndefRecord = ExternalTypeRecord.parse(record);
        break;
      case NdefRecord.TNF_UNKNOWN:
        ndefRecord = UnknownRecord.parseUnknown(record);
        break;
    }

    // Also reached when parseWellKnown finds no match; for example, a well-known type Xy becomes a
    // GenericRecord.
    if (ndefRecord == null) {
      // Unsupported records are kept as generic records
      ndefRecord = GenericRecord.parse(record);
    }

    // The id is set after dispatch, so it replaces any id the chosen parser set, while an empty id
    // changes nothing.
    if (record.getId().length > 0) {
      ndefRecord.setRecordId(record.getId());
    }

    return ndefRecord;
  }

  /**
   * The bytes must form a full NDEF message with exactly one record. Zero or several records throw
   * IllegalArgumentException, and malformed bytes throw FormatException.
   */
  protected static NdefRecordBase parseSingle(byte[] bytes) throws FormatException {
    NdefMessage ndefMessage = new NdefMessage(bytes);
    if (ndefMessage.getRecords().length != 1) {
      throw new IllegalArgumentException("Single record expected");
    }

    return parseRecord(ndefMessage.getRecords()[0]);
  }

  /**
   * Copies len bytes starting at pos, and a range past the end of the buffer makes arraycopy throw
   * IndexOutOfBoundsException.
   */
  protected static NdefRecordBase parseRange(byte[] bytes, int pos, int len) throws FormatException {

    byte[] innerBytes = new byte[len];
    System.arraycopy(bytes, pos, innerBytes, 0, len);

    return parseSingle(innerBytes);
  }

  protected static void setFlags(byte[] bytes) {
    setFlagsRange(bytes, 0, bytes.length);
  }

  /**
   * Sets the message begin and message end flags of each record header in the given range.
   */
  protected static void setFlagsRange(byte[] bytes, int offset, int length) {
    // Walks the headers from offset, using each record's type, id and payload lengths to find the
    // next one. It returns as soon as a header would run past offset+length, leaving any later
    // bytes untouched.
    int index = offset;
    while (true) {
      int end = offset + length;
      if (index >= end) {
        return;
      }

      // TNF and flags
      byte flags = bytes[index];
      if (index + 1 >= end) {
        return;
      }

      // Type length
      int typeLen = (int) bytes[index + 1] & 0xff;
      if (index + 2 >= end) {
        return;
      }

      int headerEnd;
      int payloadLen;
      // Example: flags 0xD1 has SR set, so the payload length is the single byte after the type
      // length.
      if ((flags & 0x10) != 0) {
        // short record if SR bit is set
        headerEnd = index + 3;
        payloadLen = (int) bytes[index + 2] & 0xff;
        if (headerEnd > end) {
          return;
        }
      } else {
        // normal record
        headerEnd = index + 6;
        if (headerEnd > end) {
          return;
        }

        // The length is big-endian; for example, bytes 00 00 01 2C give 300.
        payloadLen = (((int) bytes[index + 2] & 0xff) << 24)
            + (((int) bytes[index + 3] & 0xff) << 16)
            + (((int) bytes[index + 4] & 0xff) << 8)
            + ((int) bytes[index + 5] & 0xff);
      }

      int idLen = 0;
      if ((flags & 0x08) != 0) {
        // ID length byte is present if IL bit is set
        if (headerEnd >= end) {
          return;
        }
        idLen = (int) bytes[headerEnd] & 0xff;
        headerEnd++;
      }

      // Example: a short record at index 0 with type length 1, payload 5 and no id has headerEnd 3
      // and next 9.
      int next = headerEnd + (typeLen + payloadLen + idLen);

      int updated;
      // Example: in a range of two records, the first gets MB set and ME cleared and the second
      // gets the reverse, because only the second record's end equals offset+length.
      if (index == offset) {
        updated = ((int) flags & 0xff) | 0x80; // assure message begin flag is set
      } else {
        updated = flags & 0x7f; // assure message begin flag is not set
      }

      // message end flag is set only on the record ending the range
      bytes[index] = (byte) (next == end ? updated | 0x40 : updated & ~0x40);
      index = next;
    }
  }

  public abstract NdefRecord toRecord();

  public byte[] toBytes() {
    return new NdefMessage(toRecord()).toByteArray();
  }

  /**
   * Matches the ASCII type name by length and case, so Sp matches but sp does not. Any other
   * length or name returns null, which parseRecord turns into a GenericRecord.
   */
  protected static NdefRecordBase parseWellKnown(NdefRecord record) throws FormatException {

    NdefRecordBase ndefRecord = null;

    byte[] type = record.getType();
    if (type.length == 1) {
      // One char names
      switch (type[0]) {
        case 'T':
          ndefRecord = TextRecord.parse(record);
          break;
        case 'U':
          ndefRecord = WellKnownUriRecord.parse(record);
          break;
        case 'a':
          ndefRecord = GcActionRecord.parse(record);
          break;
        case 'd':
          ndefRecord = GcDataRecord.parse(record);
          break;
        case 't':
          ndefRecord = GcTargetRecord.parse(record);
          break;
      }
    } else if (type.length == 2) {

      // Two char names
      switch (type[0]) {
        case 'G':
          if (type[1] == 'c') {
            ndefRecord = GenericControlRecord.parse(record);
          }
          break;
        case 'H':
          if (type[1] == 'c') {
            ndefRecord = HandoverCarrierRecord.parse(record);
          } else if (type[1] == 's') {
            ndefRecord = HandoverSelectRecord.parse(record);
          } else if (type[1] == 'r') {
            ndefRecord = HandoverRequestRecord.parse(record);
          }
          break;
        case 'S':
          if (type[1] == 'p') {
            ndefRecord = SmartPosterRecord.parse(record);
          }
          break;
        case 'a':
          if (type[1] == 'c') {
            ndefRecord = AlternativeCarrierRecord.parse(record);
          }
          break;
        case 'c':
          if (type[1] == 'r') {
            ndefRecord = CollisionResolutionRecord.parse(record);
          }
          break;
      }

    } else if (type.length == 3) {

      // Three char names
      if (type[0] == 'a' && type[1] == 'c' && type[2] == 't') {
        ndefRecord = ActionRecord.parse(record);
      } else if (type[0] == 'e'
          && type[1] == 'r'
          && type[2] == 'r') {
        ndefRecord = ErrorRecord.parse(record);
      } else if (type[0] == 'S'
          && type[1] == 'i'
          && type[2] == 'g') {
        ndefRecord = SignatureRecord.parse(record);
      }

    }

    return ndefRecord;
  }

  /**
   * Compares class and record id only, and subclasses add their own fields after calling
   * super.equals.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    NdefRecordBase other = (NdefRecordBase) obj;
    if (!Arrays.equals(recordId, other.recordId))
      return false;
    return true;
  }

  /**
   * Keeps the caller's array, so later changes to that array show in equals, hashCode and
   * toRecord.
   */
  public void setRecordId(byte[] recordId) {
    this.recordId = recordId;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(recordId);
    return result;
  }

}
