package app.mode;

/**
 * The channel a RunContext.Notifier sends its events through.
 */
public interface StreamHelper {

    /**
     * Delivers one event to the target; true when it was taken.
     */
    boolean publish(String target, String eventId, String payload, String source);
}
