/*
 * Face-recognition protection screen. The constructor registers, under keys, activation and
 * deactivation prompts, a description label, a local password input, Yes, No, OK and Cancel
 * buttons, and an authentication-failure error.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class BiometricFaceScreen extends ActivationBase {

	public BiometricFaceScreen() {
		super("Manage biometric protection", "Manage biometric protection");
		addLabel("ActivationMessage", "Do you want to activate biometric protection?");
		addLabel("DeactivationMessage", "Do you want to deactivate biometric protection?");
		addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
		addInputField("Password", "Local password", "Enter your DIGIPASS® local password.");
		addButton("Yes", "Yes");
		addButton("No", "No");
		addButton("OK", "OK");
		addButton("Cancel", "Cancel");
		addErrorMessage("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
	}
}
