package app.table.error;

/**
 * Checked signal that a value does not match what a column or setting expects (wrong type, out of range, not
 * comparable). It carries no message; the validator turns it into a TableException.
 */
public class ComparisonException extends Exception {

    public ComparisonException() {
        super();
    }
}
