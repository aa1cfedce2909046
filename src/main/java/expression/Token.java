/*
 * Immutable lexeme pairing a token type with the matched text and its character offset in the
 * tokenizer's rewritten, trimmed input. The parser reads only the type and text, and EPSILON marks
 * the end of input.
 */
package expression;

public class Token {
	public static enum TokenType {
		EPSILON, VARIABLE, NUMBER, NULL, TRUE, FALSE, EQUALS_OPERATION, NOT_EQUALS_OPERATION, MORE_THAN_OPERATION,
		MORE_THAN_OR_EQUALS_OPERATION, LESS_THAN_OPERATION, LESS_THAN_OR_EQUALS_OPERATION, OR_OPERATOR, AND_OPERATOR,
		OPEN_BRACKET, CLOSE_BRACKET, USER, DAYS, TODAY, DAYS_IN_PAST,WEEKS_IN_PAST, MONTHS_IN_PAST, YEARS_IN_PAST, HALF_YEARS_IN_PAST, QUATER_YEARS_IN_PAST
		};

	private final TokenType type;
	private final String text;
	/**
	 * Computed as the rewritten input's total length minus the remaining length at the time of the
	 * match.
	 */
	private final int position;

	public Token(TokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	public String getText() {
		return text;
	}

	public TokenType getType() {
		return type;
	}
	
	@Override
	public String toString() {
		// Used in diagnostics; it shows all three fields.
		return "Token [ tokenType = " + type + ", sequence " + text + ", pos " + position + "]";
	}
}
