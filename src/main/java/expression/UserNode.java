package expression;

/**
 * Node representing the current user placeholder
 */
public class UserNode implements Node2 {
	/**
	 * Never assigned, so this node's value is null. ComparativeNode takes the user id from the
	 * other operand.
	 */
	private String value = null;

	@Override
	public void accept(NodeVisitor visitor) { 
		visitor.visit(this); 

	}
	
	/**
	 * Get the NodeType, which is a NodeType.USER
	 * 
	 * @return the NodeType
	 */
	@Override
	public NodeType getType() {
		return NodeType.USER_NODE;
	}

	/**
	 * Get the value of this node, which is never set and stays null
	 * 
	 * @return the value of this node
	 */
	@Override
	public Object getValue() {
		return value;
	}
}
