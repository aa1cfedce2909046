package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;

import app.nfc.record.RecordTypeCodes;
import ndef.PayloadRecord;

/**
 * Well-known URI record ("U"): an identifier code that abbreviates the URI prefix, then the rest
 * of the URI in UTF-8.
 */
public class WellKnownUriRecord extends PayloadRecord {

    private final String uri;

    private WellKnownUriRecord(NdefRecord record) throws FormatException {
        super(record, 1);
        int code = payload[0] & 0xff;
        String prefix = code < RecordTypeCodes.URI_PREFIXES.length ? RecordTypeCodes.URI_PREFIXES[code] : "";
        this.uri = prefix + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
    }

    public static WellKnownUriRecord parse(NdefRecord record) throws FormatException {
        return new WellKnownUriRecord(record);
    }

    public String getUri() {
        return uri;
    }
}
