package wellknown;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;

import ndef.NdefRecordBase;

/**
 * Well-known URI record ("U"): an identifier code that abbreviates the URI prefix, then the rest
 * of the URI in UTF-8.
 */
public class WellKnownUriRecord extends NdefRecordBase {

    static final String[] PREFIXES = {"", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://", "dav://",
            "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:", "btspp://",
            "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:", "urn:epc:tag:",
            "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"};

    private final String uri;

    public WellKnownUriRecord(String uri) {
        this.uri = uri;
    }

    public static WellKnownUriRecord parse(NdefRecord record) throws FormatException {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length < 1) {
            throw new FormatException("Empty URI record");
        }
        int code = payload[0] & 0xff;
        String prefix = code < PREFIXES.length ? PREFIXES[code] : "";
        return new WellKnownUriRecord(prefix + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8));
    }

    public String getUri() {
        return uri;
    }

    @Override
    public NdefRecord toRecord() {
        int code = 0;
        for (int i = 1; i < PREFIXES.length; i++) {
            if (uri.startsWith(PREFIXES[i]) && PREFIXES[i].length() > PREFIXES[code].length()) {
                code = i;
            }
        }
        byte[] rest = uri.substring(PREFIXES[code].length()).getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[rest.length + 1];
        payload[0] = (byte) code;
        System.arraycopy(rest, 0, payload, 1, rest.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, recordId == null ? empty : recordId, payload);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && uri.equals(((WellKnownUriRecord) obj).uri);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + uri.hashCode();
    }
}
