/*
 * Default texts and settings for the standard activation step. Field initialisers create separate
 * primary and fallback SecurityOptions and a nonce request template. The constructor then sets
 * three flags off, builds the output and progress settings, and adds six input fields, three
 * labels and the error texts to the base. No object field has a setter, so callers configure each
 * one through its getter. The enabled, alwaysAllowed and authorizationCode booleans keep Java's
 * default of false.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

public class StandardActivation extends ActivationBase {
	/**
	 * These three start false and change only through their setters.
	 */
	private boolean biometricEnabled;
	private boolean remembered;
	private boolean confirmed;
	/**
	 * OutputSettings starts with type 0, maximum length 2 and every flag off.
	 */
	private OutputSettings outputSettings;
	/**
	 * ProgressSettings starts with kind 0, total 2 and long serial numbers on.
	 */
	private ProgressSettings optionSettings;
	/**
	 * Whether the protection options apply (else any protection is allowed, or for a standard
	 * activation the fallback options apply); off until set.
	 */
	private boolean enabled;
	private boolean alwaysAllowed;
	/**
	 * Two distinct instances, so changing the fallback options leaves the primary ones untouched.
	 */
	private SecurityOptions options = new SecurityOptions();
	private SecurityOptions fallbackOptions = new SecurityOptions();
	/**
	 * The request for activation data by registration identifier (with the authorization code when
	 * authorizationCode is set) when the activation is not made through the secure envelope.
	 */
	private MessageTemplate nonceRequest = new MessageTemplate();
	private boolean authorizationCode;

	public StandardActivation() {
		// The initialisers for the options and the nonce request run after this call and before
		// the statements below.
		super("Standard Activation", "Standard Activation");

		this.biometricEnabled = false;
		this.remembered = false;
		this.confirmed = false;
		this.outputSettings = new OutputSettings();
		this.optionSettings = new ProgressSettings();

		this.addInputField("Identifier", "Identifier", "Enter your identifier.");
		this.addInputField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
		this.addInputField("ActivationPassword", "Activation password", "Enter your activation password.");
		// The hint says 10 digits, as does SerialNumberIncorrectLength below; this class itself
		// checks no length.
		this.addInputField("SerialNumber", "Serial number", "Enter your serial number (10 digits).");
		this.addInputField("ActivationCode", "Activation code", "Enter your activation code.");
		// Its hint tells the user the field is needed only if the provider sent a value.
		this.addInputField("EventReactivationCounter", "Reactivation password", "Required only if your application provider sent it to you.");
		this.addLabel("GetActivationDataWaitMessage", "Retrieving activation data, please wait...");
		this.addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
		this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");

		// The errors are grouped by input, with Empty, Invalid, IncorrectLength or IncorrectFormat
		// variants as they apply to the identifier, authorization code, activation data,
		// reactivation password, activation password, static vector, serial number and activation
		// code.
		this.addError("IdentifierEmpty", "You must enter an identifier.");
		this.addError("IdentifierInvalid", "The identifier is invalid.");
		this.addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
		this.addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
		// The activation data errors cover a value that is missing from the network response,
		// inconsistent, wrongly formatted or the wrong length.
		this.addError("ActivationDataMissing", "The network response does not include the activation data.");
		this.addError("ActivationDataInconsistent", "Inconsistent static vector in XFAD.");
		this.addError("ActivationDataIncorrectFormat", "The activation data format is incorrect.");
		this.addError("ActivationDataIncorrectLength", "The activation data length is incorrect.");
		this.addError("EventReactivationCounterIncorrectLength", "The reactivation password length is incorrect.");
		this.addError("EventReactivationCounterIncorrectFormat", "The reactivation password format is incorrect.");
		this.addError("EventReactivationCounterInvalid", "The reactivation password is invalid.");
		this.addError("ActivationPasswordEmpty", "You must enter an activation password.");
		this.addError("ActivationPasswordInvalid", "The activation password is invalid.");
		this.addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		this.addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
		this.addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
		this.addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
		this.addError("SerialNumberEmpty", "You must enter a serial number.");
		this.addError("SerialNumberIncorrectLength", "The serial number has an invalid length (it should be 10).");
		this.addError("ActivationCodeEmpty", "You must enter an activation code.");
		this.addError("ActivationCodeIncorrectLength", "The activation code has an invalid length.");
		this.addError("ActivationCodeIncorrectFormat", "The activation code format is incorrect.");
		this.addError("ActivationCodeInvalid", "The activation code is invalid.");
		// ImageInvalid and CredentialMessageImageNotValid concern scanned images, not typed input.
		this.addError("ImageInvalid", "The flashed image is invalid.");
		this.addError("EventReactivationCounterIncorrectLength", "The reactivation password length is incorrect.");
		this.addError("EventReactivationCounterIncorrectFormat", "The reactivation password format is incorrect.");
		this.addError("EventReactivationCounterInvalid", "The reactivation password is invalid.");
		this.addError("SerialNumberAlreadyActivated", "The Serial number is already activated.");
		this.addError("CredentialMessageImageNotValid", "This image does not contain valid credentials.");
	}

	public boolean isBiometricEnabled() {
		return biometricEnabled;
	}

	public void setBiometricEnabled(boolean biometricEnabled) {
		this.biometricEnabled = biometricEnabled;
	}

	public boolean isRemembered() {
		return remembered;
	}

	public void setRemembered(boolean remembered) {
		this.remembered = remembered;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public OutputSettings getOutputSettings() {
		return outputSettings;
	}

	public ProgressSettings getOptionSettings() {
		return optionSettings;
	}

	public MessageTemplate getNonceRequest() {
		return nonceRequest;
	}

	/**
	 * Reports the authorizationCode flag, which stays false until setAuthorizationCode(true) is
	 * called.
	 */
	public boolean hasAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(boolean authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAlwaysAllowed() {
		return alwaysAllowed;
	}

	public void setAlwaysAllowed(boolean alwaysAllowed) {
		this.alwaysAllowed = alwaysAllowed;
	}

	public SecurityOptions getOptions() {
		return options;
	}

	public SecurityOptions getFallbackOptions() {
		return fallbackOptions;
	}
}
