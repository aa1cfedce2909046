package expression;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patterns are tried in the order added and the first match wins, so the addPattern order matters.
 */
public class Tokenizer {

	private LinkedList patterns = new LinkedList();
	private LinkedList tokens = new LinkedList();

	/**
	 * Build default pattern for standard operations
	 * 
	 * @return the preconfigured tokenizer
	 */
	private static Tokenizer buildDefault() {
		Tokenizer tokenizer = new Tokenizer();
		// Keywords match all upper or all lower case only. "And" is rejected.
		tokenizer.addPattern("(AND|and)", Token.TokenType.AND_OPERATOR);
		tokenizer.addPattern("(OR|or)", Token.TokenType.OR_OPERATOR);
		tokenizer.addPattern("==", Token.TokenType.EQUALS_OPERATION);
		tokenizer.addPattern("!=", Token.TokenType.NOT_EQUALS_OPERATION);
		// Registered before "<" and ">" so two-character operators are not split.
		tokenizer.addPattern(">=", Token.TokenType.MORE_THAN_OR_EQUALS_OPERATION);
		tokenizer.addPattern("<=", Token.TokenType.LESS_THAN_OR_EQUALS_OPERATION);
		tokenizer.addPattern("<", Token.TokenType.LESS_THAN_OPERATION);
		tokenizer.addPattern(">", Token.TokenType.MORE_THAN_OPERATION);
		tokenizer.addPattern("\\(", Token.TokenType.OPEN_BRACKET);
		tokenizer.addPattern("\\)", Token.TokenType.CLOSE_BRACKET);
		// Accepts "12", "12.", "1.5", ".5" and exponents like "1e-3". There is no sign, so
		// negative literals cannot be tokenized.
		tokenizer.addPattern("(?:\\d+\\.?|\\.\\d)\\d*(?:[Ee][-+]?\\d+)?", Token.TokenType.NUMBER);
		tokenizer.addPattern("\\$NULL", Token.TokenType.NULL);
		tokenizer.addPattern("\\$TRUE", Token.TokenType.TRUE);
		tokenizer.addPattern("\\$FALSE", Token.TokenType.FALSE);
		// The digit limit caps the suffix. Example: "$DAYS_123" yields DAYS "$DAYS_12" followed by
		// NUMBER "3".
		tokenizer.addPattern("\\$DAYS_([0-9]{1,2})", Token.TokenType.DAYS);
		tokenizer.addPattern("\\$DAYSINPAST_([0-9]{1,3})", Token.TokenType.DAYS_IN_PAST);
		tokenizer.addPattern("\\$WEEKSINPAST_([0-9]{1,2})", Token.TokenType.WEEKS_IN_PAST);
		tokenizer.addPattern("\\$MONTHSINPAST_([0-9]{1,2})", Token.TokenType.MONTHS_IN_PAST);
		tokenizer.addPattern("\\$QUATERSINPAST_([0-9]{1,2})", Token.TokenType.QUATER_YEARS_IN_PAST);
		tokenizer.addPattern("\\$YEARSINPAST_([0-9]{1,2})", Token.TokenType.YEARS_IN_PAST);
		tokenizer.addPattern("\\$HALFYEARSINPAST_([0-9]{1,2})", Token.TokenType.HALF_YEARS_IN_PAST);	
		tokenizer.addPattern("\\$TODAY-([0-9]{1,2})", Token.TokenType.TODAY);
		tokenizer.addPattern("\\$USERID", Token.TokenType.USER);
		// A variable must start with "@columnId/" followed by a letter or "$".
		tokenizer.addPattern("@columnId/[\\$a-zA-Z]\\w*", Token.TokenType.VARIABLE);
		return tokenizer;
	}

	/**
	 * 
	 * @return a preconfigured Tokenizer instance
	 */
	public static Tokenizer getInstance() {
		// Builds a new tokenizer on every call, so instances share no token list.
		return buildDefault();
	}

	/**
	 * Add definition how to find a token in input and the resulting token type
	 * 
	 * @param pattern
	 *            a Java regex pattern
	 * @param type
	 *            the type of token found by this pattern
	 */
	public void addPattern(String pattern, Token.TokenType type) {
		// Anchored at the start of the remaining input. The outer group makes m.group() the whole
		// match.
		patterns.add(new TokenPattern(Pattern.compile("^("+pattern+")"), type));
	}

	/**
	 * 
	 * @return a list of tokens of type Token. The content of the collection
	 *         changes after every call to tokenize.
	 */
	public LinkedList getTokens() {
		return tokens;
	}

	/**
	 * Convert input to a list of tokens depending on the tokenizer's pattern
	 * definitions. The list of tokens replaces the content of the list returned
	 * by getTokens().
	 * 
	 * @param input
	 *            the input to be tokenized
	 */
	public void tokenize(String input) {
		// prefix the "in past" keywords with an implicit comparison operator
		String s = input.trim();
		// Rewrites every occurrence, e.g. "@columnId/a $DAYSINPAST_30" becomes "@columnId/a  >
		// $DAYSINPAST_30".
		s = s.replace("$DAYSINPAST", " > $DAYSINPAST");
		s = s.replace("$WEEKSINPAST", " > $WEEKSINPAST");
		s = s.replace("$MONTHSINPAST", " > $MONTHSINPAST");
		s = s.replace("$QUATERSINPAST", " > $QUATERSINPAST");
		s = s.replace("$YEARSINPAST", " > $YEARSINPAST");
		s = s.replace("$HALFYEARSINPAST", " > $HALFYEARSINPAST");
		int totalLength = s.length();
		// The list from getTokens is cleared and refilled in place, so holders of it see the new
		// tokens.
		tokens.clear();
		while (!s.equals("")) {
			int inputLen = s.length();
			boolean found = false;
			Iterator tpIter = patterns.iterator();
			while (tpIter.hasNext()) {
				TokenPattern tp = (TokenPattern) tpIter.next();
				Matcher m = tp.pattern.matcher(s);
				if (m.find()) {
					found = true;
					String matched = m.group().trim();
					// Removes the match, then trims, so whitespace only separates tokens and never
					// becomes one.
					s = m.replaceFirst("").trim();
					// Position equals the number of characters consumed before this token.
					tokens.add(new Token(tp.type, matched, totalLength - inputLen));
					break;
				}
			}
			if (!found) {
				// Tokens added before the failure remain in the list.
				throw new ParseException2("Unexpected character in input: " + s);
			}
		}
	}

	/**
	 * internal representation pairing a RegEx pattern with a TokenType
	 */
	private class TokenPattern {
		public final Pattern pattern;
		public final Token.TokenType type;

		public TokenPattern(Pattern pattern, Token.TokenType type) {
			this.pattern = pattern;
			this.type = type;
		}
	}
}
