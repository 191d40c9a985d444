package com.cyvevex.dp4mobile.common.config.model.base;

/**
 * The style of an output element of a screen (a code, a field value).
 */
public class ItemStyle {
	
	private TextStyle style;
	
	public ItemStyle() {
		this(new TextStyle());
	}
	
	public ItemStyle(TextStyle style) {
		this.style = style;
	}
	
	public TextStyle getStyle() { return style; }
	public void setStyle(TextStyle style) { this.style = style; }
}
