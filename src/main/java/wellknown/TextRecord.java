package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import ndef.PayloadRecord;

/**
 * Well-known text record ("T"): status byte (bit 7 UTF-16, bits 5-0 language length), language
 * code, text. The text is read by app.nfc.record.TextRecord.
 */
public class TextRecord extends PayloadRecord {

    private final String text;

    private TextRecord(NdefRecord record) throws FormatException {
        super(record, 1);
        try {
            this.text = app.nfc.record.TextRecord.parse(record).getContent();
        } catch (IllegalArgumentException e) {
            throw new FormatException(e.getMessage());
        }
    }

    public static TextRecord parse(NdefRecord record) throws FormatException {
        return new TextRecord(record);
    }

    public String getText() {
        return text;
    }
}
