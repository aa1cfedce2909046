/*
 * Checked exception that keeps a message and a key string.
 */
package app.table.error;

public class NamedException extends Exception{

    private String key;

    public NamedException(String message, String key) {
        super(message);
        this.key = key;
    }
}
