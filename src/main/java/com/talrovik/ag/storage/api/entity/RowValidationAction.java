/*
 * A row check made of an expression and a default message, plus per-locale message variants and a
 * Type that defaults to ALL.
 */
package com.talrovik.ag.storage.api.entity;

import java.util.Map;

public class RowValidationAction extends DbDocument {

	public enum Type {
		USER, ALL
	}

	private String expression;
	private String message;
	private Map<String, String> messageI18n;
	private Type type = Type.ALL;

	public RowValidationAction() {}

    /**
     * Returns the locale's text when messageI18n has that key, and message otherwise; e.g. with
     * {"de":"Fehler"} and message "Error", "de" gives "Fehler", while "fr" or null gives "Error".
     */
    public String getMessageByLocale(final String locale) {
        String result = getMessage();
        if (locale != null) {
            if (this.messageI18n != null && this.messageI18n.containsKey(locale)) {
                result = this.messageI18n.get(locale);
            }
        }
        return result;
    }

    public RowValidationAction(final String expression) { this.expression = expression; }

    public String getExpression() { return expression; }
	public String getMessage() { return message; }
	public Map<String, String> getMessageI18n() { return messageI18n; }
	public Type getType() { return type; }
	public void setExpression(String expression) { this.expression = expression; }
	public void setMessage(String message) { this.message = message; }
	public void setMessageI18n(Map<String, String> messageI18n) { this.messageI18n = messageI18n; }
    public void setType(Type type) { this.type = type; }

}
