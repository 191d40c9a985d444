package com.cyvevex.dp4mobile.common.config.model.base;

import java.util.Locale;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * A text of the profile with the style it is drawn in. The text may have variants per language
 * (the profile's two-letter codes); getText() gives the variant of the device language, else the
 * default text.
 */
public class LocalizedText {
	
	private String text;
	
	private Map<String, String> translations;
	
	private TextStyle style;
	
	public LocalizedText(String text) {
		this.text = text;
		translations = new LinkedHashMap<String, String>();
		// Never null: the views read the style unconditionally.
		style = new TextStyle();
	}
	
	public String getText() {
		String translated = translations.get(Locale.getDefault().getLanguage());
		return translated != null ? translated : text;
	}
	
	public String getValue() {
		return getText();
	}
	
	public String getLabel() {
		return getText();
	}
	
	public void setText(String text) {
		this.text = text;
		translations.clear();
	}
	
	public void setText(String language, String text) {
		translations.put(language, text);
	}
	
	public TextStyle getStyle() { return style; }
	public void setStyle(TextStyle style) { this.style = style; }
	
	/**
	 * A deep copy: changing the copy's text or style leaves this one as it is.
	 */
	public LocalizedText copy() {
		LocalizedText copy = new LocalizedText(text);
		copy.translations.putAll(translations);
		copy.style = style.copy();
		return copy;
	}
}
