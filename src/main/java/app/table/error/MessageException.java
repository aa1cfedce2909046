/*
 * Checked exception that carries only the message passed to Exception.
 */
package app.table.error;

public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }
}
