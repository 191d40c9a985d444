package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

public class OutputSettings {
	private boolean identifierRequired;
	private boolean authorizationRequired;

	private boolean authorizationStrict;
	private boolean firstOutput;

	private int type;
	private int outputMaxLength;

	private MessageTemplate registrationOutput;

	/**
	 * Whether the authorization code is asked besides the registration identifier; off until set.
	 * The event screen is the one where the credential image is scanned.
	 */
	private boolean secondOutput;
	private ActivationBase eventScreen = new ActivationBase("Standard Activation");

	/**
	 * Everything starts off, with type 0 and maximum length 2; the setters do not check the
	 * values or reject negative ones.
	 */
	public OutputSettings() {
		this.identifierRequired = false;
		this.authorizationRequired = false;

		this.authorizationStrict = false;
		this.firstOutput = false;

		this.type = 0;
		this.outputMaxLength = 2;

		// registrationOutput has no setter, so getRegistrationOutput never returns null and always returns this
		// same instance.
		this.registrationOutput = new MessageTemplate();
	}

	public boolean isIdentifierRequired() {
		return identifierRequired;
	}

	public void setIdentifierRequired(boolean identifierRequired) {
		this.identifierRequired = identifierRequired;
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

	public boolean isFirstOutput() {
		return firstOutput;
	}

	public void setFirstOutput(boolean firstOutput) {
		this.firstOutput = firstOutput;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOutputMaxLength() {
		return outputMaxLength;
	}

	public void setOutputMaxLength(int outputMaxLength) {
		this.outputMaxLength = outputMaxLength;
	}

	public MessageTemplate getRegistrationOutput() {
		return registrationOutput;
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
