/*
 * Default texts and rules for the license step of a multi-device activation; MultiDeviceActivation
 * builds this step alongside the instance step. The constructor sets three flags off and creates
 * the license and multi-device rule objects. It then adds input fields, labels, buttons and errors
 * to the base. Field initialisers set up the protection options and the two scan screens, and they
 * run after the super call and before the rest of the constructor body. After construction only
 * the boolean setters change anything, because the object fields have no setters.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class LicenseActivation extends ActivationBase {
	/**
	 * All three start false and change only through their setters.
	 */
	private boolean identifierRequired;
	private boolean cameraRequired;
	private boolean replaceAllowed;

	/**
	 * licenseRules starts at mode 0 and maximum length 2 with every flag false; multiDeviceRules
	 * starts with a digit count of 2.
	 */
	private ResultSettings licenseRules;
	private DigitSettings multiDeviceRules;
	/**
	 * Whether the protection options apply (else any protection is allowed, or for a standard
	 * activation the fallback options apply); off until set.
	 */
	private boolean enabled;
	/**
	 * It has no explicit initialiser, so like enabled it starts false.
	 */
	private boolean alwaysAllowed;
	/**
	 * A SecurityOptions instance of its own, separate from the one any StandardActivation holds;
	 * it has no setter.
	 */
	private SecurityOptions options = new SecurityOptions();

	/**
	 * Whether an activation message image may start this activation; off until set. The success
	 * screen is where the licence message is scanned, the confirmation screen where the credential
	 * image is scanned.
	 */
	private boolean imageFlagged;
	/**
	 * Two separate instances with the same name, so setting up one screen leaves the other as it
	 * was.
	 */
	private ActivationBase successScreen = new ActivationBase("License Activation");
	private ActivationBase confirmationScreen = new ActivationBase("License Activation");

	public LicenseActivation() {
		// After this call returns, the initialisers for options, successScreen and
		// confirmationScreen run, then the statements below.
		super("License Activation", "Multi Device Activation");

		this.identifierRequired = false;
		this.cameraRequired = false;
		this.replaceAllowed = false;

		this.licenseRules = new ResultSettings();
		this.multiDeviceRules = new DigitSettings();

		// Identifier, AuthorizationCode and ActivationPassword each get a matching Empty and
		// Invalid error further down.
		this.addInputField("Identifier", "Identifier", "Enter your identifier.");
		this.addInputField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
		this.addInputField("ActivationPassword", "Activation password", "Enter your activation password.");
		this.addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
		this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
		this.addLabel("MultiDeviceLicenseActivationScanImageMessage", "Press the button below to scan your online image.");
		this.addLabel("GetLicenseActivationWaitMessage", "Activating license, please wait...");
		this.addLabel("ReplaceInstanceConfirmationMessage", "Do you want to overwrite your DIGIPASS instance?");

		// Six buttons are added: Next, shown as Scan online image, then Back, Cancel, OK, Yes and
		// No.
		this.addButton("Next", "Scan online image");
		this.addButton("Back", "Back");
		this.addButton("Cancel", "Cancel");
		this.addButton("OK", "OK");
		this.addButton("Yes", "Yes");
		this.addButton("No", "No");

		this.addError("IdentifierEmpty", "You must enter an identifier.");
		this.addError("IdentifierInvalid", "The identifier is invalid.");
		this.addError("ActivationPasswordEmpty", "You must enter an activation password.");
		this.addError("ActivationPasswordInvalid", "The activation password is invalid.");
		this.addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
		this.addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
		this.addError("CameraMandatory", "A camera is mandatory to run this application.");
		this.addError("SerialNumberAlreadyActivated", "The Serial number is already activated.");
		this.addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		this.addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
		this.addError("CredentialMessageImageNotValid", "This image does not contain valid credentials.");
		this.addError("ReplaceInstanceNotPermitted", "You cannot replace the DIGIPASS instance");
		this.addError("MultiInstanceNotPermitted", "You cannot load another DIGIPASS instance.");
	}

	public boolean isIdentifierRequired() {
		return identifierRequired;
	}

	public void setIdentifierRequired(boolean identifierRequired) {
		this.identifierRequired = identifierRequired;
	}

	public boolean isCameraRequired() {
		return cameraRequired;
	}

	public void setCameraRequired(boolean cameraRequired) {
		this.cameraRequired = cameraRequired;
	}

	public boolean isReplaceAllowed() {
		return replaceAllowed;
	}

	public void setReplaceAllowed(boolean replaceAllowed) {
		this.replaceAllowed = replaceAllowed;
	}

	public ResultSettings getLicenseRules() {
		return licenseRules;
	}

	public DigitSettings getMultiDeviceRules() {
		return multiDeviceRules;
	}

	public boolean isImageFlagged() {
		return imageFlagged;
	}

	public void setImageFlagged(boolean imageFlagged) {
		this.imageFlagged = imageFlagged;
	}

	public ActivationBase getSuccessScreen() {
		return successScreen;
	}

	public ActivationBase getConfirmationScreen() {
		return confirmationScreen;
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
}
