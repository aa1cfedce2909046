/*
 * Unchecked parse error. When it is built with a token, getMessage puts the token text in place of
 * each %s.
 */
package expression;

public class ParseException2 extends RuntimeException {
	private Token token;
	
	public ParseException2(String msg) {
		super(msg);
		token = null;
	}
	
	@Override
	public String getMessage() {
		 // For example, "Unexpected symbol %s found" with a token whose text is ")" reads
		 // "Unexpected symbol ) found". Without a token, the message is returned unchanged.
		 String msg = super.getMessage();
		 if(token != null) {
			 return msg.replace("%s", token.getText());
		 }
		else
		{
			return msg;
		}
	}
	public ParseException2(String msg, Token token) {
		super(msg);
		this.token = token;
	}
}
