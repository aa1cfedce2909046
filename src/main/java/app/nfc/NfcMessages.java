/*
 * Static helpers for NFC data: they format byte arrays as hex, in order or reversed, and read the
 * NDEF message from a detected tag. They also turn a message's records into parsed objects through
 * the record classes. parseMessage takes a message, such as the one readMessage returns, and
 * passes its records to parseRecords.
 */
package app.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.nfc.record.RecordTypeCodes;
import app.nfc.record.SmartPosterRecord;
import app.nfc.record.TextRecord;

public abstract class NfcMessages {
    public NfcMessages() {
    }

    /**
     * Returns two upper-case hex digits per byte, high nibble first, or null for an empty array;
     * {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String toHex(byte[] buf) {
        if(buf.length == 0) {
            return null;
        } else {
            String[] chars = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
            StringBuffer hex = new StringBuffer(2 * buf.length);
            int i = 0;

            while(i < buf.length) {
                // The byte cast makes the masked high nibble negative for values from 0x80 up, so
                // the trailing & 15 clears the sign bits left by >>>. For example, 0xF0 becomes
                // -16, shifts to 0x0FFFFFFF, then masks to 15.
                byte firstfour = (byte)((byte)(buf[i] & 240) >>> 4 & 15);
                hex.append(chars[firstfour]);
                byte secondfour = (byte)(15 & buf[i]);
                hex.append(chars[secondfour]);
                ++i;
            }

            return new String(hex);
        }
    }

    /**
     * Each record goes to the first parser whose isValid accepts it, tried in the order
     * RecordTypeCodes, TextRecord, SmartPosterRecord. Records that none accept are dropped, so the
     * list can be shorter than the input.
     */
    public static List parseRecords(NdefRecord[] records) {
        ArrayList msgs = new ArrayList();
        int count = records.length;

        for(int index = 0; index < count; ++index) {
            NdefRecord rec = records[index];
            if(RecordTypeCodes.isValid(rec)) {
                msgs.add(RecordTypeCodes.parse(rec));
            } else if(TextRecord.isValid(rec)) {
                msgs.add(TextRecord.parse(rec));
            } else if(SmartPosterRecord.isValid(rec)) {
                msgs.add(SmartPosterRecord.parse(rec));
            }
        }

        return msgs;
    }

    /**
     * Gives the same digits as toHex but walks from the last byte to the first: {0x01, 0x02} gives
     * "0201", and empty input gives null.
     */
    public static String toHexReversed(byte[] buf) {
        if(buf.length == 0) {
            return null;
        } else {
            String[] chars = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
            StringBuffer hex = new StringBuffer(2 * buf.length);
            int i = buf.length - 1;

            while(i >= 0) {
                byte firstfour = (byte)((byte)(buf[i] & 240) >>> 4 & 15);
                hex.append(chars[firstfour]);
                byte secondfour = (byte)(15 & buf[i]);
                hex.append(chars[secondfour]);
                --i;
            }

            return new String(hex);
        }
    }

    public static List parseMessage(NdefMessage msg) {
        return parseRecords(msg.getRecords());
    }

    /**
     * Throws FormatException when the tag has no NDEF support. A cached message is returned
     * without touching the tag. Otherwise any open connection is closed first so the read starts
     * on a fresh one, the message is read, and the finally block closes again whatever happens.
     * Errors are printed and rethrown.
     */
    public static NdefMessage readMessage(Tag detectedTag) throws FormatException, IOException {
        NdefMessage ndefMessage = null;
        Ndef ndef = Ndef.get(detectedTag);
        if(ndef == null) {
            throw new FormatException("Tag does not support NDEF");
        }
        NdefMessage msg = ndef.getCachedNdefMessage();
        if(msg != null) {
            return msg;
        } else {
            try {
                if(ndef.isConnected()) {
                    ndef.close();
                }

                ndef.connect();
                ndefMessage = ndef.getNdefMessage();
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } catch (FormatException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    ndef.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            return ndefMessage;
        }
    }
}
