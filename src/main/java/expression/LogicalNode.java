/*
 * Combines two Boolean child results with AND or OR and merges any constraints the children bound
 * into one Constraint of its own. Because Java's && and || short-circuit, the right child is not
 * evaluated when AND's left is false or OR's left is true. A comparison on that side then sets no
 * binding during that call.
 */
package expression;

public class LogicalNode implements ConstrainedNode {
	/**
	 * Created once and never replaced, so values bound in earlier evaluations stay until a later
	 * child overwrites them.
	 */
	private Constraint binding = new Constraint();
	private Node2 left;
	private Node2 right;
	private Token.TokenType operator;

	public LogicalNode(Node2 left, Node2 right, Token.TokenType operator) {
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	/**
	 * Copies only the non-null fields; since the right child is collected after the left, its days
	 * or user id win when both sides set one.
	 */
	private void collectBindings(Node2 node) {
		if (node instanceof ConstrainedNode) {
			ConstrainedNode n = (ConstrainedNode) node;
			if (n.getBinding() != null) {
				if (n.getBinding().getDays() != null) {
					binding.setDays(n.getBinding().getDays());
				}
				if (n.getBinding().getUserId() != null) {
					binding.setUserId(n.getBinding().getUserId());
				}
			}
		}

	}

	@Override
	public void accept(NodeVisitor visitor) {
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
	 * Get the NodeType, in this case LOGICAL
	 * 
	 * @return the NodeType
	 */
	@Override
	public NodeType getType() {
		return NodeType.LOGICAL_NODE;
	}

	/**
	 * Get the evalued logical expression as boolean
	 * 
	 * @return the evalued expression as boolean
	 */
	@Override
	public Object getValue() {
		boolean outcome = false;
		if (operator == Token.TokenType.AND_OPERATOR) {
			// Each child must yield a Boolean, or the cast throws.
			outcome = (Boolean) left.getValue() && (Boolean) right.getValue();
		} else if (operator == Token.TokenType.OR_OPERATOR) {
			outcome = (Boolean) left.getValue() || (Boolean) right.getValue();
		}
		// Runs after the children have been evaluated, because their bindings are only set during
		// getValue.
		collectBindings(left);
		collectBindings(right);

		return outcome;
	}
}
