package app.table.error;

/**
 * Checked exception: an entry can't be deleted (e.g. it doesn't exist or is not deletable).
 */
public class EntryDeleteException extends Exception {

    public EntryDeleteException(String message) {
        super(message);
    }
}
