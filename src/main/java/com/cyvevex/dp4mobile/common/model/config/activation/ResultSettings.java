package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

public class ResultSettings {
	private MessageTemplate resultLimits;
	private int resultMinLength;
	private int resultMaxLength;

	private boolean resultEnabled;
	private boolean resultVisible;
	private boolean resultRequired;

	/**
	 * Defaults are minimum 0, maximum 2 and all flags false; the setters check neither minimum
	 * against maximum nor negative values.
	 */
	public ResultSettings() {
		this.resultMinLength = 0;
		this.resultMaxLength = 2;

		this.resultEnabled = false;
		this.resultVisible = false;
		this.resultRequired = false;

		// Built here and never replaced, so getResultLimits never returns null and always returns
		// the same instance.
		this.resultLimits = new MessageTemplate();
	}

	public MessageTemplate getResultLimits() {
		return resultLimits;
	}

	public int getResultMinLength() {
		return resultMinLength;
	}

	public void setResultMinLength(int resultMinLength) {
		this.resultMinLength = resultMinLength;
	}

	public int getResultMaxLength() {
		return resultMaxLength;
	}

	public void setResultMaxLength(int resultMaxLength) {
		this.resultMaxLength = resultMaxLength;
	}

	public boolean isResultEnabled() {
		return resultEnabled;
	}

	public void setResultEnabled(boolean resultEnabled) {
		this.resultEnabled = resultEnabled;
	}

	public boolean isResultVisible() {
		return resultVisible;
	}

	public void setResultVisible(boolean resultVisible) {
		this.resultVisible = resultVisible;
	}

	public boolean isResultRequired() {
		return resultRequired;
	}

	public void setResultRequired(boolean resultRequired) {
		this.resultRequired = resultRequired;
	}
}
