package com.cyvevex.dp4mobile.common.model.config.activation;

public class InputSettings {
	private int length;
	private String text;

	private boolean required;
	private boolean masked;

	/**
	 * Defaults are length 2, required and unmasked; text is never set here and stays null until
	 * setText runs.
	 */
	public InputSettings() {
		this.length = 2;
		this.masked = false;
		this.required = true;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isMasked() {
		return masked;
	}

	public void setMasked(boolean masked) {
		this.masked = masked;
	}
}
