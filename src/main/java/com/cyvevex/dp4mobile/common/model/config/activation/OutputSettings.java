package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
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
	 * Whether the authorization code is asked besides the registration identifier; off until set.
	 * The event screen is the one where the credential image is scanned.
	 */
	private boolean secondOutput;
	private ActivationBase eventScreen = new ActivationBase("Standard Activation");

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

		// outputRules has no setter, so getRegistrationOutput never returns null and always returns this
		// same instance.
		this.outputRules = new MessageTemplate();
	}

	public boolean isIdentifierRequired() {
		return inputRequired;
	}

	public void setIdentifierRequired(boolean inputRequired) {
		this.inputRequired = inputRequired;
	}

	public boolean isAuthorizationRequired() {
		return outputRequired;
	}

	public void setAuthorizationRequired(boolean outputRequired) {
		this.outputRequired = outputRequired;
	}

	public boolean isAuthorizationStrict() {
		return outputVisible;
	}

	public void setAuthorizationStrict(boolean outputVisible) {
		this.outputVisible = outputVisible;
	}

	public boolean isFirstOutput() {
		return outputEnabled;
	}

	public void setFirstOutput(boolean outputEnabled) {
		this.outputEnabled = outputEnabled;
	}

	public int getType() {
		return outputLength;
	}

	public void setType(int outputLength) {
		this.outputLength = outputLength;
	}

	public int getOutputMaxLength() {
		return outputMaxLength;
	}

	public void setOutputMaxLength(int outputMaxLength) {
		this.outputMaxLength = outputMaxLength;
	}

	public MessageTemplate getRegistrationOutput() {
		return outputRules;
	}

	public boolean isSecondOutput() {
		return secondOutput;
	}

	public void setSecondOutput(boolean secondOutput) {
		this.secondOutput = secondOutput;
	}

	public ActivationBase getEventScreen() {
		return eventScreen;
	}
}
