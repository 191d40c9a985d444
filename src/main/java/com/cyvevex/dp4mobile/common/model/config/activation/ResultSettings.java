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
	 * Whether the authorization code is asked, and checked strictly; off until set.
	 */
	private boolean authorizationRequired;
	private boolean authorizationStrict;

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

		// Built here and never replaced, so getRegistrationRules never returns null and always returns
		// the same instance.
		this.resultLimits = new MessageTemplate();
	}

	public MessageTemplate getRegistrationRules() {
		return resultLimits;
	}

	public int getMode() {
		return resultMinLength;
	}

	public void setMode(int resultMinLength) {
		this.resultMinLength = resultMinLength;
	}

	public int getResultMaxLength() {
		return resultMaxLength;
	}

	public void setResultMaxLength(int resultMaxLength) {
		this.resultMaxLength = resultMaxLength;
	}

	public boolean isIdentifierRequired() {
		return resultEnabled;
	}

	public void setIdentifierRequired(boolean resultEnabled) {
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

	public boolean isAuthorizationRequired() {
		return authorizationRequired;
	}

	public void setAuthorizationRequired(boolean authorizationRequired) {
		this.authorizationRequired = authorizationRequired;
	}

	public boolean isAuthorizationStrict() {
		return authorizationStrict;
	}

	public void setAuthorizationStrict(boolean authorizationStrict) {
		this.authorizationStrict = authorizationStrict;
	}
}
