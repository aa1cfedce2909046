package app.nfc.scan;

/**
 * One read tag: its id (hex), the text embedded in its NDEF content (null when it holds none), and
 * its content, which is the embedded text or, for a tag without any, its id.
 */
public interface NfcScanResult {
    String getContent();

    String getEmbeddedContent();

    String getTagId();
}
