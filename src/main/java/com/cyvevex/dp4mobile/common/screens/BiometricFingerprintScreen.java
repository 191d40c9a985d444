/*
 * Fingerprint-recognition protection screen with the same titles, prompts, password input and
 * buttons as the face screen. Only its description label and its authentication-failure error use
 * fingerprint keys and text.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class BiometricFingerprintScreen extends ActivationBase {

	public BiometricFingerprintScreen() {
		super("Manage biometric protection", "Manage biometric protection");
		addLabel("ActivationMessage", "Do you want to activate biometric protection?");
		addLabel("DeactivationMessage", "Do you want to deactivate biometric protection?");
		addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
		addInputField("Password", "Local password", "Enter your DIGIPASS® local password.");
		addButton("Yes", "Yes");
		addButton("No", "No");
		addButton("OK", "OK");
		addButton("Cancel", "Cancel");
		addErrorMessage("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
	}
}
