package app.mode;

/**
 * Sends a notifier's event to its registered target over the given stream.
 */
final class MessageHandler {

    private MessageHandler() {
    }

    /**
     * False when there is no stream to send through.
     */
    static boolean send(String target, String eventId, String payload, StreamHelper stream, String source) {
        return stream != null && stream.publish(target, eventId, payload, source);
    }
}
