package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

public class ResultSettings {
	private MessageTemplate registrationRules;
	private int mode;
	private int resultMaxLength;

	private boolean identifierRequired;
	private boolean resultVisible;
	private boolean resultRequired;

	/**
	 * Whether the authorization code is asked, and checked strictly; off until set.
	 */
	private boolean authorizationRequired;
	private boolean authorizationStrict;

	/**
	 * Defaults are mode 0, maximum length 2 and all flags false; the setters check no value and
	 * accept negative ones.
	 */
	public ResultSettings() {
		this.mode = 0;
		this.resultMaxLength = 2;

		this.identifierRequired = false;
		this.resultVisible = false;
		this.resultRequired = false;

		// Built here and never replaced, so getRegistrationRules never returns null and always returns
		// the same instance.
		this.registrationRules = new MessageTemplate();
	}

	public MessageTemplate getRegistrationRules() {
		return registrationRules;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getResultMaxLength() {
		return resultMaxLength;
	}

	public void setResultMaxLength(int resultMaxLength) {
		this.resultMaxLength = resultMaxLength;
	}

	public boolean isIdentifierRequired() {
		return identifierRequired;
	}

	public void setIdentifierRequired(boolean identifierRequired) {
		this.identifierRequired = identifierRequired;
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
