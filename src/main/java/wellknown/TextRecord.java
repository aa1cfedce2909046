package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * Well-known text record ("T"): status byte (bit 7 UTF-16, bits 5-0 language length), language
 * code, text.
 */
public class TextRecord extends NdefRecordBase {

    private final String text;
    private final String language;
    private final Charset encoding;

    public TextRecord(String text, String language, Charset encoding) {
        this.text = text;
        this.language = language;
        this.encoding = encoding;
    }

    public static TextRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 1) {
            throw new FormatException("Empty text record");
        }
        int status = payload[0] & 0xff;
        int languageLength = status & 0x3f;
        if (languageLength > payload.length - 1) {
            throw new FormatException("Language code longer than the payload");
        }
        Charset encoding = (status & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
        String language = new String(payload, 1, languageLength, StandardCharsets.US_ASCII);
        String text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength, encoding);
        return new TextRecord(text, language, encoding);
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public NdefRecord toRecord() {
        byte[] languageBytes = language.getBytes(StandardCharsets.US_ASCII);
        byte[] textBytes = text.getBytes(encoding);
        byte[] payload = new byte[1 + languageBytes.length + textBytes.length];
        payload[0] = (byte) ((StandardCharsets.UTF_8.equals(encoding) ? 0 : 0x80) | languageBytes.length);
        System.arraycopy(languageBytes, 0, payload, 1, languageBytes.length);
        System.arraycopy(textBytes, 0, payload, 1 + languageBytes.length, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && text.equals(((TextRecord) obj).text) && language.equals(((TextRecord) obj).language);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(), text, language});
    }
}
