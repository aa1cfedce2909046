/*
 * Expression-tree leaf for a named variable whose value is supplied later through setValue.
 * Reading the value before that throws ExpressionException.
 */
package expression;

public class VariableNode implements Node2 {
    private Object value;
    private String variableName;
    private boolean isInitialized;

    public VariableNode (String varname) {
        // The prefix is 10 characters long, so "@columnId/price" is stored as "price".
        if(varname.startsWith("@columnId/")){
            this.variableName = varname.substring(10);
        }else{
            this.variableName = varname;
        }
        this.isInitialized = false;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    public String getVariableName () {
        return variableName;
    }

    public void setValue (Object value) {
        this.value = value;
        // The flag, not a null check, marks the value as set, so setValue(null) still counts as
        // initialized.
        this.isInitialized = true;
    }

    @Override
    public NodeType getType() {
        return NodeType.VARIABLE_NODE;
    }

    @Override
    public Object getValue() {
        if (isInitialized) {
            return value;
        } else {
            throw new ExpressionException("Variable '" + variableName + "' was not initialized.");
        }
    }
}
