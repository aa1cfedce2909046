/*
 * Grammar node built on the MSV expression model. As a ReferenceExp it carries an expression in
 * the inherited exp field, which getTopLevel returns. As a Grammar it reports the ExpressionPool
 * given at construction. Nodes can point to a parent node, and each node has its own reference
 * factory and datatype vocabulary map.
 */
package tree;

import com.ctc.wstx.shaded.msv_core.grammar.Expression;
import com.ctc.wstx.shaded.msv_core.grammar.ExpressionPool;
import com.ctc.wstx.shaded.msv_core.grammar.Grammar;
import com.ctc.wstx.shaded.msv_core.grammar.ReferenceContainer;
import com.ctc.wstx.shaded.msv_core.grammar.ReferenceExp;
import com.ctc.wstx.shaded.msv_core.reader.datatype.DataTypeVocabularyMap;

public class TreeNode extends ReferenceExp implements Grammar {

  public final ExpressionPool context;
  protected final TreeNode parent;
  public final NodeFactory factory = new NodeFactory();
  public final DataTypeVocabularyMap lookup = new DataTypeVocabularyMap();

  public TreeNode(ExpressionPool context, TreeNode parent) {
    // The reference name is null, and exp stays unset until a caller assigns it.
    super(null);

    this.context = context;
    this.parent = parent;
  }

  @Override
  public ExpressionPool getPool() {
    return context;
  }

  public final TreeNode getParent() {
    return parent;
  }

  @Override
  public Expression getTopLevel() {
    return exp;
  }

  /**
   * create only forwards to the inherited _getOrCreate; createReference makes every reference built
   * here a plain ReferenceExp with the given name.
   */
  public static final class NodeFactory extends ReferenceContainer {
    @Override
    protected ReferenceExp createReference(String location) {
      return new ReferenceExp(location);
    }

    public ReferenceExp create(String location) {
      return super._getOrCreate(location);
    }
  }
}
