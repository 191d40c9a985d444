package com.cyvevex.dp4mobile.common.config.model.base;

/**
 * An entry of a list or a menu button: its text, an optional subtitle, the style and an optional
 * image (asset name under images/).
 */
public class ValueModel {
	
	private String text;
	
	private String subtitle;
	
	private TextStyle style;
	
	private String imagePath;
	
	public ValueModel(String text) {
		this.text = text;
		subtitle = null;
		style = new TextStyle();
		imagePath = null;
	}
	
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	
	public String getSubtitle() { return subtitle; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
	
	public TextStyle getStyle() { return style; }
	public void setStyle(TextStyle style) { this.style = style; }
	
	public String getImagePath() { return imagePath; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
}
