package app.nfc.scan;

/**
 * One read tag: its id (hex) and its text content.
 */
public interface NfcScanResult {
    String getContent();

    String getTagId();
}
