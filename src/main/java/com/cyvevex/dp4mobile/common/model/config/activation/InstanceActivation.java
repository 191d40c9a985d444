package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

/**
 * Default texts and settings for the instance activation step. The constructor adds labels, a
 * DeviceCode element, Next, Yes and No buttons and errors to the base. It also creates the request
 * and device-code options, which the getters always return.
 */
public class InstanceActivation extends ActivationBase {
	private boolean flagged;

	private SettingsHolder activationRequest;
	private InputSettings deviceCodeOptions;

	public InstanceActivation() {
		super("Instance Activation");

		this.flagged = false;

		// Both objects are created once and have no setters; InputSettings starts at length 2,
		// required and unmasked.
		this.activationRequest = new SettingsHolder();
		this.deviceCodeOptions = new InputSettings();

		this.addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
		this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
		this.addLabel("MultiDeviceLicenseActivationSuccess", "You have preactivated your license. Please find below your device code.");
		this.addLabel("MultiDeviceLicenseActivationScanImageMessage", "Press the button below to scan your online image.");
		this.addLabel("ClipboardCopyResponse", "Response copied to clipboard");
		this.addLabel("GetInstanceActivationWaitMessage", "Activating instance, please wait...");

		this.addElement("DeviceCode");
		// The Next button's default text is Scan online image, which matches the scan-image label
		// above.
		this.addButton("Next", "Scan online image");
		this.addButton("Yes", "Yes");
		this.addButton("No", "No");

		// Fingerprint and face failures share a message but keep separate keys, so either text can
		// be changed on its own.
		this.addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		this.addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
		this.addError("ReplaceInstanceNotPermitted", "You cannot replace the DIGIPASS instance");
		this.addError("MultiInstanceNotPermitted", "You cannot load another DIGIPASS instance.");
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public SettingsHolder getActivationRequest() {
		return activationRequest;
	}

	public InputSettings getDeviceCodeOptions() {
		return deviceCodeOptions;
	}
}
