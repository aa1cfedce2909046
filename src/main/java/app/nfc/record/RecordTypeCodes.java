package app.nfc.record;

import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * URI record, read with the NFC Forum's URI identifier codes: the first payload byte stands for a
 * prefix ("http://www.", "tel:", ...) that is put back in front of the rest of the payload. An
 * absolute-URI record carries the URI as its type.
 */
public class RecordTypeCodes implements ContentSource {

    public static final String[] URI_PREFIXES = {"", "http://www.", "https://www.", "http://", "https://", "tel:",
            "mailto:", "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
            "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:", "btspp://",
            "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:", "urn:epc:tag:",
            "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"};

    private final String uri;

    private RecordTypeCodes(String uri) {
        this.uri = uri;
    }

    public static boolean isValid(NdefRecord ndefRecord) {
        try {
            parse(ndefRecord);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static RecordTypeCodes parse(NdefRecord ndefRecord) {
        if (ndefRecord.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) {
            return new RecordTypeCodes(new String(ndefRecord.getType(), StandardCharsets.UTF_8));
        }
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
            throw new IllegalArgumentException();
        }
        byte[] payload = ndefRecord.getPayload();
        if (payload == null || payload.length < 1) {
            throw new IllegalArgumentException("uri record payload is empty");
        }
        int code = payload[0] & 0xff;
        if (code >= URI_PREFIXES.length) {
            throw new IllegalArgumentException("unknown uri identifier code " + code);
        }
        return new RecordTypeCodes(URI_PREFIXES[code] + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8));
    }

    @Override
    public String getContent() {
        return uri;
    }
}
