/*
 * Evaluates one binary comparison between two child nodes, and getValue returns the result as a
 * Boolean chosen by the operator token. Equality against a user node, and less-than or more-than
 * against a date node, also store a Constraint that a parent LogicalNode reads through getBinding.
 * The binding stays null until getValue reaches one of those branches. Strings are ordered by the
 * given collator and numbers by their double values.
 */
package expression;

import java.text.Collator;

public class ComparativeNode implements ConstrainedNode {

    private Constraint binding;
    private Node2 left;
    private Node2 right;
    private Token.TokenType operator;
    private Collator collator;
    private boolean dateAware;

    public ComparativeNode(Node2 left, Node2 right, Token.TokenType operator, Collator collator, boolean dateAware) {
        this.left = left;
        this.right = right;
        this.operator = operator;
        this.collator = collator;
        this.dateAware = dateAware;
    }

    /**
     * Orders two values. A null or non-Comparable value sorts below a Comparable one, and two such
     * values tie at zero. Numbers compare as doubles, so Integer 3 against Long 3 gives 0. A
     * Number on the left with a non-Number on the right becomes a ParseException2.
     */
    private int compareValues(Object xValue, Object yValue) {
        @SuppressWarnings("rawtypes") Comparable x = (xValue instanceof Comparable) ? (Comparable) xValue : null;
        @SuppressWarnings("rawtypes") Comparable y = (yValue instanceof Comparable) ? (Comparable) yValue : null;
        if (x != null && y== null) {
            return 1;
        } else if (x == null && y != null) {
            return -1;
        } else if (x != null) {
            if (xValue instanceof Number) {
                try {
                    return Double.compare(((Number) xValue).doubleValue(), ((Number) yValue).doubleValue());
                } catch (ClassCastException e) {
                    throw new ParseException2("Compare failed. Value " + yValue + " is not a number. " + operator);
                }
            } else if (xValue instanceof String) {
                return this.collator.compare((String) xValue, (String) yValue);
            } else {
                return x.compareTo(y);
            }
        }
        return 0;
    }

    /**
     * Values are equal by identity or equals. Numbers of different classes fall back to
     * compareValues, so Integer 5 and Double 5.0 count as equal even though equals says no.
     */
    private boolean valuesEqual(Object xValue, Object yValue) {
        if (xValue == yValue || (xValue != null && xValue.equals(yValue)))
            return true;
        else if (xValue instanceof Number && yValue instanceof Number)
            return compareValues((Number) xValue, (Number) yValue) == 0;
        else
            return false;
    }

    /**
     * Null sorts below every non-null value, and two nulls are not less than each other; otherwise
     * compareValues decides.
     */
    private boolean isLessThan(Object xValue, Object yValue) {
        if (xValue == null) {
            if (yValue != null) {
                return true;
            } else {
                return false;
            }
        } else if (yValue == null) {
            return false;
        } else {
            if (compareValues(xValue, yValue) < 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void accept(NodeVisitor visitor) {
        // Pre-order walk: the visitor sees this node first, then the left subtree, then the right.
        visitor.visit(this);
        this.left.accept(visitor);
        this.right.accept(visitor);
    }

    /**
     * Get the binding
     */
    @Override
    public Constraint getBinding() {
        return binding;
    }

    /**
     * Get the NodeType, in this case COMPARATIVE
     *
     * @return the NodeType
     */
    @Override
    public NodeType getType() {
        return NodeType.COMPARATIVE_NODE;
    }

    /**
     * Get the evalued comparative expression as boolean
     *
     * @return the evaluated expression as boolean
     */
    @Override
    public Object getValue() {
        // Starts true, so a user-node equality, and a date comparison skipped because dateAware is
        // false, both report true.
        boolean outcome = true;

        if (operator == Token.TokenType.EQUALS_OPERATION) {
            // A user node on either side only records a binding; the comparison itself stays true
            if (right.getType() == NodeType.USER_NODE || left.getType() == NodeType.USER_NODE) {
                if (right.getType() == NodeType.USER_NODE) {
                    binding = new Constraint();
                    // The other side's value becomes the user id; it must be a String or null, or
                    // the cast throws.
                    binding.setUserId((String) left.getValue());
                } else if (left.getType() == NodeType.USER_NODE) {
                    binding = new Constraint();
                    binding.setUserId((String) right.getValue());
                }

            } else
                outcome = valuesEqual(left.getValue(), right.getValue());
        } else if (operator == Token.TokenType.NOT_EQUALS_OPERATION) {
            outcome = !valuesEqual(left.getValue(), right.getValue());
        } else if (operator == Token.TokenType.LESS_THAN_OPERATION) {
            // Only a DAYS_NODE on the right triggers the binding here, while more-than accepts
            // every type that isDayBased lists.
            if (right.getType() == NodeType.DAYS_NODE) {
                binding = new Constraint();
                // The left value must be a Long or null, since it is cast to become the bound day
                // count.
                binding.setDays((Long) left.getValue());
                if (dateAware)
                    outcome = isLessThan(left.getValue(), right.getValue());
            } else {
                outcome = isLessThan(left.getValue(), right.getValue());
            }
        } else if (operator == Token.TokenType.LESS_THAN_OR_EQUALS_OPERATION) {
            // The inclusive operators record no binding, even against date nodes.
            outcome = this.valuesEqual(left.getValue(), right.getValue()) ||
                    this.isLessThan(left.getValue(), right.getValue());

        } else if (operator == Token.TokenType.MORE_THAN_OPERATION) {
            if (NodeType.isDayBased(right.getType())) {
                binding = new Constraint();
                binding.setDays((Long) left.getValue());
                if (dateAware)
                    outcome = isLessThan(right.getValue(), left.getValue());
            } else {
                // More-than is less-than with the operands swapped: 7 > 3 evaluates isLessThan(3,
                // 7).
                outcome = isLessThan(right.getValue(), left.getValue());
            }
        } else if (operator == Token.TokenType.MORE_THAN_OR_EQUALS_OPERATION) {
            outcome = this.valuesEqual(left.getValue(), right.getValue()) ||
                    this.isLessThan(right.getValue(), left.getValue());


        } else {
            // Any operator not handled above yields false.
            outcome = false;
        }
        return outcome;
    }
}
