/*
 * Ordered list of NdefRecordBase objects matching one NDEF message. Parsing decodes each record in
 * message order through NdefRecordBase.parseRecord, and toNdefMessage turns each element back with
 * toRecord. The list is raw, so an element that is not an NdefRecordBase makes toNdefMessage throw
 * ClassCastException.
 */
package ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class RecordList extends ArrayList {

  public static RecordList parse(byte[] bytes) throws FormatException {
    return new RecordList(new NdefMessage(bytes));
  }

  public static RecordList parseRange(byte[] bytes, int pos, int len) throws FormatException {
    byte[] innerBytes = new byte[len];
    System.arraycopy(bytes, pos, innerBytes, 0, len);

    return new RecordList(new NdefMessage(innerBytes));
  }

  public RecordList() {

  }

  /**
   * An empty list fails, since NdefMessage needs at least one record.
   */
  public NdefMessage toNdefMessage() {
    int size = size();
    NdefRecord[] records = new NdefRecord[size];
    for (int i = 0; i < size; i++) {
      records[i] = ((NdefRecordBase) get(i)).toRecord();
    }

    return new NdefMessage(records);
  }

  @SuppressWarnings("unchecked")
  public RecordList(NdefMessage ndefMessage) throws FormatException {
    NdefRecord[] records = ndefMessage.getRecords();

    for (NdefRecord record : records) {
      this.add(NdefRecordBase.parseRecord(record));
    }
  }
}
