/*
 * Builds, reads and writes NDEF text messages through the Android NFC API. createTextMessage
 * produces a single text record, or an empty record for empty text. readNdefText parses the
 * messages attached to an intent and returns the text of the first record. writeTag formats an
 * unformatted tag with the message, or otherwise writes it to an NDEF tag after checking
 * writability and size, mapping each outcome to an NfcResult. All logging goes through the shared
 * logTag field.
 */
package app.nfc2;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.util.Log;

import ndef.GenericRecord;
import ndef.NdefRecordBase;
import ndef.RecordList;

import nfcmodel.NfcResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class NdefHelper {

    /**
     * Public and mutable, so a change here retags every log line written by this class.
     */
    public static String logTag = "";

    /**
     * Creates a new NDEF message consisting of a single NDEF record of type 'T' (text),
     * or of a single empty record if the text is empty
     *
     * @param text The text which will be contained in the NDEF message
     */
    public static NdefMessage createTextMessage(String text) {
        // The language length is placed in the status byte, so the payload is one byte plus the
        // language bytes plus the UTF-8 text bytes. Failing encoding lookups return null instead
        // of a message.
        byte[] langBytes;
        byte[] textBytes;
        byte[] payload;
        try {
            langBytes = "".getBytes("US-ASCII");
            textBytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        payload = new byte[1 + langBytes.length + textBytes.length];
        payload[0] = (byte) langBytes.length;                                 // set status byte (UTF-8, language code length)
        System.arraycopy(langBytes, 0, payload, 1, langBytes.length);         // copy language bytes
        System.arraycopy(textBytes, 0, payload, 1 + langBytes.length, textBytes.length); // copy text bytes
        NdefRecord[] records = new NdefRecord[1];
        if (text.equals("")) {
            records[0] = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
        } else {
            records[0] = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
        }
        return new NdefMessage(records);
    }

    /**
     * Records are parsed with NdefRecordBase, falling back to GenericRecord on FormatException,
     * and only the first parsed record is used. A TextRecord returns its text, and any other
     * record returns its payload decoded with the platform charset. Any exception while handling
     * that first record returns null, as does an intent without messages.
     */
    public static String readNdefText(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES); // Get rawMessages
        if (messages != null) {
            // This typed copy is used only for its length check, and the loop below casts the raw
            // messages again.
            NdefMessage[] ndefMessages = new NdefMessage[messages.length]; // Form ndef messages
            for (int i = 0; i < messages.length; i++) {
                ndefMessages[i] = (NdefMessage) messages[i]; // Get real type
            }
            if (ndefMessages.length > 0) {
                RecordList recordList = new RecordList(); // Create record list

                for (int i = 0; i < messages.length; i++) {
                    for (NdefRecord record : ((NdefMessage) messages[i]).getRecords()) {
                        try { // Generate as ndef record base
                            recordList.add(NdefRecordBase.parseRecord(record));
                        } catch (FormatException e) { // Seems not ndef record, just generic!
                            recordList.add(GenericRecord.parse(record));
                        }
                    }
                }

                try {
                    if (recordList.get(0) instanceof wellknown.TextRecord) {
                        return ((wellknown.TextRecord) recordList.get(0)).getText();
                    }
                    String text = new String(((NdefRecordBase) recordList.get(0)).toRecord().getPayload());
                    return text;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                Log.d("TEST", "EMPTYNDEFMESSAGE");
            }
        } else {
            Log.d("TEST", "NONNDEFMESSAGE");
        }
        return null;
    }

    /**
     * A formatable tag is tried first, and if formatting fails the method returns EXCEPTION
     * without trying the Ndef path. An Ndef tag returns NOT_WRITEABLE or WRITE_CONTENT_TOO_LONG
     * before writing, and any exception falls through to EXCEPTION. Each finally block closes the
     * tag even after the early returns, ignoring close errors. A tag with neither technology gives
     * WRITE_FAILED.
     */
    public static NfcResult writeTag(final NdefMessage ndefMessage, final Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable != null) {
            Log.d(logTag, "Write unformatted tag");
            try {
                formatable.connect();
                formatable.format(ndefMessage);
                onWriteSuccess();
                return NfcResult.SUCCESS;
            } catch (Exception e) {
                logException(e);
            } finally {
                try {
                    formatable.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            Log.d(logTag, "Cannot write unformatted tag");
        } else {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                try {
                    Log.d(logTag, "Write formatted tag");
                    ndef.connect();
                    if (!ndef.isWritable()) {
                        Log.d(logTag, "Tag is not writeable");
                        logNotWriteable();
                        return NfcResult.NOT_WRITEABLE;
                    }

                    int size = ndef.getMaxSize();
                    // Compares the message's serialized length with the tag's maximum NDEF size.
                    // For example, a 50-byte message on a tag with 46 bytes is refused without
                    // writing.
                    if (size < ndefMessage.toByteArray().length) {
                        Log.d(logTag, "Tag size is too small, have " + ndef.getMaxSize() + ", need " + ndefMessage.toByteArray().length);
                        logTooSmall(ndefMessage.toByteArray().length, size);
                        return NfcResult.WRITE_CONTENT_TOO_LONG;
                    } else {
                        ndef.writeNdefMessage(ndefMessage);
                        onWriteSuccess();
                        return NfcResult.SUCCESS;
                    }
                } catch (Exception e) {
                    logException(e);
                } finally {
                    try {
                        ndef.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                Log.d(logTag, "Cannot write formatted tag");
            } else {
                logUnsupportedTech();
                return NfcResult.WRITE_FAILED;
            }
        }

        return NfcResult.EXCEPTION;
    }

    public static void logUnsupportedTech() {
        Log.d(logTag, "Cannot write tech");
    }

    private static void logException(Exception e) {
        e.printStackTrace();
    }

    private static void logNotWriteable() {
        Log.d(logTag, "Ndef not writeable");
    }

    private static void logTooSmall(int size, int maxSize) {
        Log.d(logTag, "Write Ndef too small, length: " + size + " , maxSize: " + maxSize);
    }

    /**
     * Called after both successful write paths, and it does nothing here.
     */
    private static void onWriteSuccess() {
    }
}
