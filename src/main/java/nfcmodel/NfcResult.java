package nfcmodel;

/**
 * Outcome of an NFC tag write or protection change. The numeric value is what an "errorCodes"
 * variable receives (NfcVariableBinder.onResult).
 */
public enum NfcResult {
    SUCCESS(0),
    WRITE_FAILED(1),
    EXCEPTION(2),
    NOT_WRITEABLE(3),
    WRITE_CONTENT_TOO_LONG(4),
    INVALID_PASSWORD(5),
    NO_AUTHENTICATION(6);

    private final int value;

    NfcResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
