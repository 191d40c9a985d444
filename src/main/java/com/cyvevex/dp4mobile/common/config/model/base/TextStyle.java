/*
 * Holds how a text is drawn and lets callers duplicate it: copy returns a style whose fields and
 * colour can change without affecting the original.
 */
package com.cyvevex.dp4mobile.common.config.model.base;

/**
 * How a text is drawn. Alignment codes: 1 centre, 4 left, 8 right. Starts left aligned, plain,
 * black, default font family, size 16.
 */
public class TextStyle {
	
	private int alignment;
	
	private boolean bold;
	
	private boolean italic;
	
	private boolean underlined;
	
	private String fontFamily;
	
	/**
	 * Held by reference: the colour passed to the constructor or setColor, and the one getColor
	 * returns, is the object drawn with, so changing it changes this style.
	 */
	private ActivationColor color;
	
	private int textSize;
	
	public TextStyle() {
		// Each default style gets its own new black colour, so no two default styles share one.
		this(new ActivationColor());
	}
	
	public TextStyle(ActivationColor color) {
		alignment = 4;
		bold = false;
		italic = false;
		underlined = false;
		fontFamily = null;
		this.color = color;
		textSize = 16;
	}
	
	/**
	 * A copy that shares nothing with this style; the colour is copied too.
	 */
	public TextStyle copy() {
		// The copy gets a new colour built from the three channels, so changing its colour leaves
		// this one untouched.
		TextStyle style = new TextStyle(new ActivationColor(color.getRed(), color.getGreen(), color.getBlue()));
		style.alignment = alignment;
		style.bold = bold;
		style.italic = italic;
		style.underlined = underlined;
		style.fontFamily = fontFamily;
		style.textSize = textSize;
		return style;
	}
	
	public int getAlignment() { return alignment; }
	public void setAlignment(int alignment) { this.alignment = alignment; }
	
	public boolean isBold() { return bold; }
	public void setBold(boolean bold) { this.bold = bold; }
	
	public boolean isItalic() { return italic; }
	public void setItalic(boolean italic) { this.italic = italic; }
	
	public boolean isUnderlined() { return underlined; }
	public void setUnderlined(boolean underlined) { this.underlined = underlined; }
	
	public String getFontFamily() { return fontFamily; }
	public void setFontFamily(String fontFamily) { this.fontFamily = fontFamily; }
	
	public ActivationColor getColor() { return color; }
	public void setColor(ActivationColor color) { this.color = color; }
	
	public int getTextSize() { return textSize; }
	public void setTextSize(int textSize) { this.textSize = textSize; }
}
