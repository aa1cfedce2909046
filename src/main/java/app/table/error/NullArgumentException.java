package app.table.error;

public class NullArgumentException extends IllegalArgumentException {

    /**
     * @param context Context where the argument is null
     */
    public NullArgumentException(String context) {
        // A null context falls back to "Argument", giving "Argument must not be null.".
        super((context == null ? "Argument" : context) + " must not be null.");
    }

}
