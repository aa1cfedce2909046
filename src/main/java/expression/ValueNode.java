/*
 * Expression-tree leaf that holds a constant. Strings that look like plain decimal numbers are
 * stored as Double; all other values are kept as given.
 */
package expression;

public class ValueNode implements Node2{
    private Object value;

    public ValueNode (Object value) {
        // Matches "12", "3.5", ".5", "5." and "1e3". "-2" and " 7" stay strings because signs and
        // spaces are not matched.
        if (value instanceof String
                && ((String) value).matches("(?:\\d+\\.?|\\.\\d)\\d*(?:[Ee][-+]?\\d+)?")) {
            this.value = Double.valueOf((String) value);
        } else {
            this.value = value;
        }
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public NodeType getType() {
        return NodeType.VALUE_NODE;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
