package expression;

/**
 * Node visitor that substitutes a value for a named variable
 */
public class VariableSubstitutor implements NodeVisitor {
	/**
	 * holds column id of variable
	 */
	private String name;
	/**
	 * holds replacement for column id
	 */
	private Object replacement;

	/**
	 * @param name
	 *            is column id of the variable
	 * @param replacement
	 *            the value to set on the matching variable
	 */
	public VariableSubstitutor(String name, Object replacement) {
		this.name = name;
		this.replacement = replacement;
	}

	/**
	 * Visitor function for expression nodes
	 * 
	 * @param inode
	 *            the expression node to be visited.
	 */
	@Override
	public void visit(Node2 inode) {
		// Other node types are ignored. Accept carries the visitor through the whole tree, so one
		// pass replaces every occurrence of the name.
		if (inode instanceof VariableNode) {
			substituteVariable((VariableNode) inode);
		}
	}

	/**
	 * sets the replacement on the variable if its column id matches
	 * 
	 * @param node
	 *            node to be substituted data
	 */
	public void substituteVariable(VariableNode node) {
		// Exact, case-sensitive match. A null name matches nothing.
		if (node.getVariableName().equals(name)) {
			node.setValue(replacement);
		}
	}
}
