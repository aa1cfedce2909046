package expression;

/**
 * Node Visitor interface.
 * 
 * Implementations of this interface implement the visitor pattern used when
 * iterating over the expression tree
 */
public interface NodeVisitor {
	/**
	 * Visitor function for expression nodes
	 * 
	 * @param inode
	 *            the expression node to be visited.
	 */
	void visit(Node2 inode);
}
