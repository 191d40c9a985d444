package com.cyvevex.dp4mobile.common.config.model.base;

import com.cyvevex.dp4mobile.common.model.config.activation.FieldDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every screen and settings section of the profile: its title, header and footer images,
 * the entry (button) that opens it from a list, and the texts, errors, buttons, input fields and
 * output styles it holds by key. Subclasses register their defaults in their constructors.
 *
 * Look-ups never return null: a key the screen does not hold is looked up in the common entries
 * (the AppSettings of the active profile, set with setCommon), and when that fails too the key
 * itself comes back as the text, an empty field or a default style.
 */
public class ActivationBase {
	
	/**
	 * The common entries (OK, Back, Cancel, Exit, the Password prompt, the shared errors) that
	 * every screen falls back to.
	 */
	private static ActivationBase common;
	
	private String title;
	
	private String header;
	
	private String footer;
	
	private ValueModel button;
	
	private final Map<String, LocalizedText> texts = new LinkedHashMap<String, LocalizedText>();
	
	private final Map<String, LocalizedText> errors = new LinkedHashMap<String, LocalizedText>();
	
	private final Map<String, LocalizedText> buttons = new LinkedHashMap<String, LocalizedText>();
	
	private final Map<String, FieldDescriptor> fields = new LinkedHashMap<String, FieldDescriptor>();
	
	private final Map<String, ItemStyle> styles = new LinkedHashMap<String, ItemStyle>();
	
	public ActivationBase() {
		this(null, null);
	}
	
	public ActivationBase(String title) {
		this(title, title);
	}
	
	/**
	 * @param buttonText the text of the entry that opens this screen from a list or menu
	 */
	public ActivationBase(String title, String buttonText) {
		this.title = title;
		button = new ValueModel(buttonText);
	}
	
	public static void setCommon(ActivationBase commonEntries) {
		common = commonEntries;
	}
	
	protected void addText(String key, String text) {
		texts.put(key, new LocalizedText(text));
	}
	
	protected void addError(String key, String text) {
		errors.put(key, new LocalizedText(text));
	}
	
	protected void addButton(String key, String text) {
		buttons.put(key, new LocalizedText(text));
	}
	
	protected void addInputField(String key, String label, String hint) {
		fields.put(key, new FieldDescriptor(label, hint));
	}
	
	protected void addElement(String key) {
		styles.put(key, new ItemStyle());
	}
	
	protected void addLabel(String key, String text) {
		addText(key, text);
	}
	
	protected void addMessage(String key, String text) {
		addText(key, text);
	}
	
	protected void addErrorMessage(String key, String text) {
		addError(key, text);
	}
	
	protected void addDefaultColor(String key) {
		addElement(key);
	}
	
	protected void addColor(String key, TextStyle style) {
		styles.put(key, new ItemStyle(style));
	}
	
	/**
	 * Replaces or adds an entry by key (used when a profile overrides a default); the kind is
	 * "text", "error" or "button".
	 */
	public void putText(String kind, String key, LocalizedText text) {
		if ("error".equals(kind)) {
			errors.put(key, text);
		} else if ("button".equals(kind)) {
			buttons.put(key, text);
		} else {
			texts.put(key, text);
		}
	}
	
	/**
	 * This screen's entry for the key, first in the given map, then in texts, errors and buttons;
	 * null when the screen does not hold it.
	 */
	private LocalizedText find(Map<String, LocalizedText> first, String key) {
		LocalizedText text = first.get(key);
		if (text == null) {
			text = texts.get(key);
		}
		if (text == null) {
			text = errors.get(key);
		}
		if (text == null) {
			text = buttons.get(key);
		}
		return text;
	}
	
	/**
	 * kind 0: texts first, 1: errors first, 2: buttons first; then the common entries; then the
	 * key itself.
	 */
	private LocalizedText lookup(int kind, String key) {
		LocalizedText text = find(kind == 1 ? errors : kind == 2 ? buttons : texts, key);
		if (text == null && common != null && common != this) {
			text = common.find(kind == 1 ? common.errors : kind == 2 ? common.buttons : common.texts, key);
		}
		return text != null ? text : new LocalizedText(key);
	}
	
	public LocalizedText getText(String key) {
		return lookup(0, key);
	}
	
	public LocalizedText getMessage(String key) {
		return getText(key);
	}
	
	public LocalizedText getLabel(String key) {
		return getText(key);
	}
	
	public LocalizedText getErrorMessage(String key) {
		return getError(key);
	}
	
	public LocalizedText getErrorTemplate(String key) {
		return getError(key);
	}
	
	public LocalizedText getError(String key) {
		return lookup(1, key);
	}
	
	public LocalizedText getButton(String key) {
		return getButtonLabel(key);
	}
	
	public LocalizedText getButtonLabel(String key) {
		return lookup(2, key);
	}
	
	public FieldDescriptor getField(String key) {
		FieldDescriptor field = fields.get(key);
		if (field == null && common != null && common != this) {
			field = common.fields.get(key);
		}
		return field != null ? field : new FieldDescriptor(key, null);
	}
	
	public ItemStyle getItemStyle(String key) {
		ItemStyle style = styles.get(key);
		if (style == null && common != null && common != this) {
			style = common.styles.get(key);
		}
		return style != null ? style : new ItemStyle();
	}
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	
	/**
	 * Header and footer are image names under images/; null when the screen has none.
	 */
	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }
	
	public String getFooter() { return footer; }
	public void setFooter(String footer) { this.footer = footer; }
	
	public ValueModel getButton() { return button; }
}
