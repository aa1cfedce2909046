package external;

import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ndef.NdefRecordBase;

/**
 * External type record (TNF 4): a "domain:type" name and an application-defined payload.
 */
public class ExternalTypeRecord extends NdefRecordBase {

    private final String domain;
    private final String type;
    private final byte[] data;

    public ExternalTypeRecord(String domain, String type, byte[] data) {
        this.domain = domain;
        this.type = type;
        this.data = data;
    }

    /**
     * A name without ':' is kept whole as the type, with an empty domain.
     */
    public static ExternalTypeRecord parse(NdefRecord record) {
        String name = new String(record.getType(), StandardCharsets.UTF_8);
        int colon = name.indexOf(':');
        String domain = colon < 0 ? "" : name.substring(0, colon);
        String type = colon < 0 ? name : name.substring(colon + 1);
        return new ExternalTypeRecord(domain, type, record.getPayload());
    }

    public String getDomain() {
        return domain;
    }

    public String getType() {
        return type;
    }

    @Override
    public NdefRecord toRecord() {
        String name = domain.isEmpty() ? type : domain + ":" + type;
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, name.getBytes(StandardCharsets.UTF_8),
                recordId == null ? empty : recordId, data == null ? empty : data);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        ExternalTypeRecord other = (ExternalTypeRecord) obj;
        return domain.equals(other.domain) && type.equals(other.type) && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(data);
    }
}
