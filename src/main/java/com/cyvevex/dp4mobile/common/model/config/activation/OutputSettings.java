package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

public class OutputSettings {
	private boolean inputRequired;
	private boolean outputRequired;

	private boolean outputVisible;
	private boolean outputEnabled;

	private int outputLength;
	private int outputMaxLength;

	private MessageTemplate outputRules;

	/**
	 * Everything starts off, with length 0 and maximum 2; the setters do not check outputLength
	 * against outputMaxLength or reject negative values.
	 */
	public OutputSettings() {
		this.inputRequired = false;
		this.outputRequired = false;

		this.outputVisible = false;
		this.outputEnabled = false;

		this.outputLength = 0;
		this.outputMaxLength = 2;

		// outputRules has no setter, so getOutputRules never returns null and always returns this
		// same instance.
		this.outputRules = new MessageTemplate();
	}

	public boolean isInputRequired() {
		return inputRequired;
	}

	public void setInputRequired(boolean inputRequired) {
		this.inputRequired = inputRequired;
	}

	public boolean isOutputRequired() {
		return outputRequired;
	}

	public void setOutputRequired(boolean outputRequired) {
		this.outputRequired = outputRequired;
	}

	public boolean isOutputVisible() {
		return outputVisible;
	}

	public void setOutputVisible(boolean outputVisible) {
		this.outputVisible = outputVisible;
	}

	public boolean isOutputEnabled() {
		return outputEnabled;
	}

	public void setOutputEnabled(boolean outputEnabled) {
		this.outputEnabled = outputEnabled;
	}

	public int getOutputLength() {
		return outputLength;
	}

	public void setOutputLength(int outputLength) {
		this.outputLength = outputLength;
	}

	public int getOutputMaxLength() {
		return outputMaxLength;
	}

	public void setOutputMaxLength(int outputMaxLength) {
		this.outputMaxLength = outputMaxLength;
	}

	public MessageTemplate getOutputRules() {
		return outputRules;
	}
}
