package expression;

/**
 * A node that can provide a constraint binding
 */
public interface ConstrainedNode extends Node2 {

    /**
     * Get the binding provided by evaluating an expression
     */
    public Constraint getBinding();
}
