package app.nfc.record;

import android.nfc.NdefRecord;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Objects;

public class TextRecord implements ContentSource {

    private final String languageCode;
    private final String text;

    private TextRecord(String languageCode, String text) {
        // parse always passes non-null values, since both strings are built from the payload.
        this.languageCode = Objects.requireNonNull(languageCode);
        this.text = Objects.requireNonNull(text);
    }

    public static boolean isValid(NdefRecord ndefRecord) {
        try {
            parse(ndefRecord);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static TextRecord parse(NdefRecord ndefRecord) {
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            throw new IllegalArgumentException();
        }

        if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
            throw new IllegalArgumentException();
        }

        try {
            // payload[0] contains the "Status Byte Encodings" field.
            // bit7 is the Text Encoding Field.
            //
            //if (Bit7==0): The text is encoded in UTF-8 if this bit is set to 0.
            //if (Bit7==1): The text is encoded in UTF16
            //
            // Bits 5 to 0 are the length of the IANA language code.
            byte[] payload = ndefRecord.getPayload();
            if (payload == null || payload.length < 1) {
                throw new IllegalArgumentException("text record payload is empty");
            }

            // 0200 is octal for 0x80 (bit 7); 0077 is 0x3F (bits 5 to 0), so the language code
            // length ranges from 0 to 63.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            // This keeps both String constructors within the payload; the text is empty when the
            // code fills the rest of it.
            if (languageCodeLength > payload.length - 1) {
                throw new IllegalArgumentException("language code length exceeds payload");
            }

            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            String text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);

            return new TextRecord(languageCode, text);
        } catch (UnsupportedEncodingException e) {
            // US-ASCII, UTF-8 and UTF-16 are required charsets on every Java platform, so this is
            // not expected in practice.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getContent() {
        return text;
    }

}
