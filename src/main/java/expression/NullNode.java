package expression;

/**
 * Node representing a literal null value
 */
public class NullNode implements Node2 {

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visit(this);

	}

	/**
	 * Get the NodeType, in this case VALUE_NODE
	 * 
	 * @return the NodeType
	 */
	@Override
	public NodeType getType() {
		// Type checks cannot tell this apart from other value nodes.
		return NodeType.VALUE_NODE;
	}

	/**
	 * Always returns null
	 */
	@Override
	public Object getValue() {
		return null;
	}
}
