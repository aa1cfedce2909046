/*
 * Unchecked exception that carries a message and nothing else.
 */
package expression;

public class ExpressionException extends RuntimeException {
    public ExpressionException(String message) {
        super(message);
    }
}
