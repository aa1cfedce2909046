/*
 * Pairs an expression with a font colour; both are plain strings and stay null until set.
 */
package com.talrovik.ag.storage.api.entity;

public class Style extends DbDocument {

	private String expression;
	private String fontColor;

	public Style() {}

    public String getExpression() { return expression; }
    public String getFontColor() { return fontColor; }
    public void setExpression(String expression) { this.expression = expression; }
    public void setFontColor(String fontColor) { this.fontColor = fontColor; }
}
