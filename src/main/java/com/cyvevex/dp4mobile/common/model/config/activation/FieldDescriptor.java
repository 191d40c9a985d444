package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;

/**
 * Describes how one field is shown: a label, a hint, a text style and four display flags, of which
 * only visible starts true.
 */
public class FieldDescriptor {
	private String label;
	private String hint;

	private boolean editable;
	private boolean secret;

	private boolean multiline;
	private boolean visible;

	/**
	 * Built for each instance and has no setter, so callers change the style through getStyle.
	 */
	private TextStyle style = new TextStyle();

	public FieldDescriptor() {
		this.editable = false;
		this.secret = false;
		this.multiline = false;
		// A new field is visible unless setVisible(false) is called.
		this.visible = true;
	}

	public FieldDescriptor(String label, String hint) {
		// this() runs first, so the flag defaults hold and only label and hint change; with the
		// no-argument constructor both stay null.
		this();
		this.label = label;
		this.hint = hint;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public TextStyle getStyle() {
		return style;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isSecret() {
		return secret;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public boolean isMultiline() {
		return multiline;
	}

	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
