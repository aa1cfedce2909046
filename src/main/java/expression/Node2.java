package expression;

/**
 * A node in an expression
 * 
 * Nodes implementing this interface represent different elements of the
 * abstract syntax tree of an expression.
 */
public interface Node2 {
    /**
     * Node types
     * 
     * Defined node types used as return values of getType().
     */
    public static enum NodeType {
        /**
         * NullNode reports VALUE_NODE, not NULL_NODE.
         */
        VARIABLE_NODE, VALUE_NODE, CONSTANT_NODE, COMPARATIVE_NODE, LOGICAL_NODE, NULL_NODE, DAYS_NODE,
        DAYS_IN_PAST_NODE, WEEKS_IN_PAST_NODE, MONTH_IN_PAST_NODE, TODAYS_NODE, USER_NODE, YEARS_IN_PAST_NODE,HALF_YEARS_IN_PAST_NODE,QUATER_YEARS_IN_PAST_NODE;

        /**
         * ComparativeNode uses this for ">" to decide whether to record a day binding. A new date
         * node type must be listed here, or ">" compares it without a binding. USER_NODE and value
         * types return false.
         */
        public static boolean isDayBased(NodeType type) {
            if (type == DAYS_NODE || type == DAYS_IN_PAST_NODE || type == TODAYS_NODE || type == WEEKS_IN_PAST_NODE
                    || type == YEARS_IN_PAST_NODE|| type== HALF_YEARS_IN_PAST_NODE|| type== QUATER_YEARS_IN_PAST_NODE|| type== MONTH_IN_PAST_NODE )
                return true;
            else
                return false;
        }
    }

    /**
     * Accept method for visitor pattern
     * 
     * @param visitor the NodeVisitor visiting the abstract syntax tree
     */
    public void accept(NodeVisitor visitor);

    /**
     * Get the NodeType
     * 
     * @return the NodeType
     */
    public NodeType getType();

    /**
     * Return the value of the node
     * 
     * The value returned by a node depends on its state, i.e. the values
     * contained in wrapped expressions as well as the values of variables.
     * 
     * @return a value object which can be cast according to the value of
     *         getType(). The object might be null
     */
    public Object getValue();

}
