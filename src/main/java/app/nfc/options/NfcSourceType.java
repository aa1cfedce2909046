package app.nfc.options;

/**
 * What a read tag hands to the widget: its id, or the text embedded in its NDEF content.
 */
public enum NfcSourceType {
    TAGID,
    EMBEDDED
}
