package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class BiometricFingerprintScreen extends ActivationBase {

	public BiometricFingerprintScreen() {
		super("Manage biometric protection", "Manage biometric protection");
		addText("ActivationMessage", "Do you want to activate biometric protection?");
		addText("DeactivationMessage", "Do you want to deactivate biometric protection?");
		// Fingerprint-specific keys only. BiometricFaceScreen repeats this layout with Face in
		// place of Fingerprint, including the error key.
		addText("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
		addInputField("Password", "Local password", "Enter your DIGIPASS® local password.");
		addButton("Yes", "Yes");
		addButton("No", "No");
		addButton("OK", "OK");
		addButton("Cancel", "Cancel");
		addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
	}
}
