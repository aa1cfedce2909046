package app.nfc.record;

/**
 * Interface that indicates that the implementor can be a source of plain content.
 */
public interface ContentSource {
    /**
     * Both implementations here return decoded text, not raw payload bytes.
     */
    public String getContent();
}
