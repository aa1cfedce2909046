package app.nfc.options;

/**
 * Feedback given when an NFC tag has been read.
 */
public enum AlertType {
    NONE,
    VIBRATE,
    SOUND
}
