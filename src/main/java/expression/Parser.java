/*
 * Recursive-descent parser that turns a token list into a tree of Node2 objects. parse copies the
 * list, and advance consumes it one token at a time through the shared tokens and current fields.
 * An operand is a bracketed expression or a leaf, optionally followed by a comparison whose right
 * side is another operand. AND and OR share one precedence and nest to the right, so a AND b OR c
 * becomes a AND (b OR c), and comparisons chain the same way. Comparisons bind tighter than the
 * logical operators.
 */
package expression;

import java.text.Collator;
import java.util.LinkedList;

public class Parser {

    /**
     * Working copy of the input tokens; its head is always the token held in current.
     */
    LinkedList tokens;
    Token current;
    /**
     * Passed to every ComparativeNode; decides whether date comparisons are actually evaluated or
     * just report true.
     */
    boolean dateAware;

    public Parser(boolean dateAware) {
        super();
        this.dateAware = dateAware;
    }

    /**
     * A bracket group must end in CLOSE_BRACKET, which is then consumed; otherwise the error names
     * the offending token.
     */
    private Node2 parsePrimary() {
        if (current.getType() == Token.TokenType.OPEN_BRACKET) {
            advance();
            Node2 next = parseExpression();
            if (current.getType() != Token.TokenType.CLOSE_BRACKET)
                throw new ParseException2("Closing brackets expected", current);
            else
                advance();
            return next;
        } else {
            return parseLeaf();
        }

    }

    /**
     * Consumes at most one comparison operator. Because the right side is parsed by parseOperand,
     * a < b < c nests as a < (b < c).
     */
    private Node2 parseComparisonTail(Node2 left) {
        if (isComparison(current.getType())) {
            Token.TokenType operator = current.getType();
            // skip the comparison operator
            advance();
            Node2 right = parseOperand();
            // Collator.getInstance uses the default locale, and each comparison node gets its own
            // instance.
            return new ComparativeNode(left, right, operator, Collator.getInstance(), this.dateAware);
        }
        return left;
    }

    /**
     * A comparison after a whole logical chain wraps the entire chain, e.g. a AND b == c compares
     * the AND result with c.
     */
    private Node2 parseExpression() {
        Node2 node = parseLogicalExpression();
        node = parseComparisonTail(node);
        return node;

    }

    private Node2 parseOperand() {
        Node2 node = parsePrimary();
        node = parseComparisonTail(node);
        return node;
    }

    private boolean isComparison(Token.TokenType tokenType) {
        return (tokenType == Token.TokenType.MORE_THAN_OPERATION || tokenType == Token.TokenType.LESS_THAN_OPERATION
                || tokenType == Token.TokenType.EQUALS_OPERATION || tokenType == Token.TokenType.NOT_EQUALS_OPERATION
                || tokenType == Token.TokenType.MORE_THAN_OR_EQUALS_OPERATION || tokenType == Token.TokenType.LESS_THAN_OR_EQUALS_OPERATION);
    }

    private boolean isLogical(Token.TokenType tokenType) {
        return (tokenType == Token.TokenType.AND_OPERATOR || tokenType == Token.TokenType.OR_OPERATOR);
    }

    /**
     * Recursing into parseLogicalExpression makes the chain right-nested.
     */
    private Node2 parseLogicalTail(Node2 left) {
        if (isLogical(current.getType())) {
            Token.TokenType operator = current.getType();
            advance();
            Node2 right = parseLogicalExpression();
            return new LogicalNode(left, right, operator);
        }
        return left;
    }

    /**
     * Drops the token just examined and exposes the next one.
     */
    private void advance() {
        tokens.pop();
        if (tokens.isEmpty()) {
            // The EPSILON sentinel with position -1 lets callers detect the end of input by type
            // alone.
            current = new Token(Token.TokenType.EPSILON, "", -1);
        } else {
            current = (Token) tokens.getFirst();
        }
    }

    /**
     * Strips the keyword prefix and parses the remaining digits. For example, "$DAYSINPAST_30"
     * minus its 12-character prefix is "30", giving 30. Returns null when the token type and
     * prefix do not match.
     */
    private Integer parseDaysSuffix(Token token) {
        if (token.getType() == Token.TokenType.DAYS && token.getText().startsWith("$DAYS_")) {
            return Integer.parseInt(token.getText().substring(6));
        } else if (token.getType() == Token.TokenType.DAYS_IN_PAST && token.getText().startsWith("$DAYSINPAST_")) {
            return Integer.parseInt(token.getText().substring(12));
        } else if (token.getType() == Token.TokenType.WEEKS_IN_PAST && token.getText().startsWith("$WEEKSINPAST_")) {
            return Integer.parseInt(token.getText().substring(13));
        } else if (token.getType() == Token.TokenType.MONTHS_IN_PAST && token.getText().startsWith("$MONTHSINPAST_")) {
            return Integer.parseInt(token.getText().substring(14));
        } else if (token.getType() == Token.TokenType.QUATER_YEARS_IN_PAST && token.getText().startsWith("$QUATERSINPAST_")) {
            return Integer.parseInt(token.getText().substring(15));
        } else if (token.getType() == Token.TokenType.HALF_YEARS_IN_PAST && token.getText().startsWith("$HALFYEARSINPAST_")) {
            return Integer.parseInt(token.getText().substring(17));
        } else if (token.getType() == Token.TokenType.YEARS_IN_PAST && token.getText().startsWith("$YEARSINPAST_")) {
            return Integer.parseInt(token.getText().substring(13));
        } else if (token.getType() == Token.TokenType.TODAY && token.getText().startsWith("$TODAY-")) {
            return Integer.parseInt(token.getText().substring(7));
        } else {
            return null;
        }
    }

    private Node2 parseLogicalExpression() {
        Node2 first = parseOperand();
        first = parseLogicalTail(first);
        return first;
    }

    /**
     * Builds the leaf for the current token and consumes it. The one exception is EPSILON, which
     * means the input ended where an operand was required.
     */
    private Node2 parseLeaf() {
        if (current.getType() == Token.TokenType.NUMBER) {
            ValueNode node = new ValueNode(current.getText());
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.VARIABLE) {
            VariableNode node = new VariableNode(current.getText());
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.NULL) {
            NullNode node = new NullNode();
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.DAYS) {
            DaysNode node = new DaysNode(Node2.NodeType.DAYS_NODE, parseDaysSuffix(current));
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.DAYS_IN_PAST) {
            DaysNode node = new DaysNode(Node2.NodeType.DAYS_IN_PAST_NODE, parseDaysSuffix(current));
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.WEEKS_IN_PAST) {
            WeeksInPastNode node = new WeeksInPastNode(parseDaysSuffix(current));
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.MONTHS_IN_PAST) {
            MonthsInPastNode node = new MonthsInPastNode(parseDaysSuffix(current));
            advance();
            return node;
        }  else if (current.getType() == Token.TokenType.YEARS_IN_PAST) {
            QuarterYearsInPastNode2 node = new QuarterYearsInPastNode2(parseDaysSuffix(current));
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.HALF_YEARS_IN_PAST) {
            HalfYearsInPastNode node = new HalfYearsInPastNode(parseDaysSuffix(current));
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.QUATER_YEARS_IN_PAST) {
            QuarterYearsInPastNode node = new QuarterYearsInPastNode(parseDaysSuffix(current));
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.TODAY) {
            DaysNode node = new DaysNode(Node2.NodeType.TODAYS_NODE, parseDaysSuffix(current));
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.USER) {
            UserNode node = new UserNode();
            advance();
            return node;
        }
        // boolean type
        else if (current.getType() == Token.TokenType.FALSE) {
            // The $TRUE and $FALSE keywords become ValueNodes holding Boolean objects rather than
            // text.
            ValueNode node = new ValueNode(Boolean.FALSE);
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.TRUE) {
            ValueNode node = new ValueNode(Boolean.TRUE);
            advance();
            return node;
        } else if (current.getType() == Token.TokenType.EPSILON) {
            throw new ParseException2("Unexpected end of input");
        } else {
            // The %s placeholder is later filled in with the token text by
            // ParseException2.getMessage.
            throw new ParseException2("Unexpected symbol %s found", current);
        }
    }

    /**
     * Parse to abstract syntax tree
     * 
     * @param tokenSequence
     *            a list of tokens e.g. created by a tokenizer
     * @return the root node of the abstract syntax tree;
     */
    public Node2 parse(LinkedList tokenSequence) {
        // Parsing pops tokens, so it works on a shallow copy and leaves the caller's list intact.
        // An empty list throws NoSuchElementException on getFirst.
        this.tokens = (LinkedList) (tokenSequence).clone();
        current = (Token) tokens.getFirst();
        Node2 node = parseExpression();
        // Input left over after a complete expression, such as a stray closing bracket, is
        // rejected.
        if (current.getType() != Token.TokenType.EPSILON) {
            throw new ParseException2("Unexpected symbol %s found", current);
        }
        return node;
    }

}
