/*
 * Token derivation screen. It registers labels for the response, the clipboard notice, the serial
 * number and the biometric prompts, plus challenge and password inputs, elements for the response
 * and serial number, Cancel and OK buttons, and biometric failure errors. It also owns an
 * OtpSettings object.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.config.OtpSettings;

public class TokenDerivationScreen extends ActivationBase {
	private OtpSettings resultOptions;

	public TokenDerivationScreen() {
		super("Token derivation", "Re-generate derivation code");
		// Created with the screen and never replaced, so getResultOptions never returns null.
		this.resultOptions = new OtpSettings();
		addLabel("ResultResponse", "Generated response:");
		addLabel("ClipboardCopyResponse", "Response copied to clipboard");
		addLabel("SerialNumber", "Serial number: ");
		// These fingerprint and face prompts, and the two failure errors below, use the same keys
		// and text as the separate biometric screens.
		addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
		addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
		addInputField("Challenge", "Challenge", "Enter the challenge.");
		addInputField("VerifyPassword", "Local password", "Enter your DIGIPASS® local password.");
		// Elements reuse the ResultResponse and SerialNumber label keys, so renaming either label
		// key means changing its element too.
		addElement("ResultResponse");
		addElement("SerialNumber");
		addButton("Cancel", "Cancel");
		addButton("OK", "OK");
		addErrorMessage("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		addErrorMessage("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
	}

	public OtpSettings getResultOptions() {
		return this.resultOptions;
	}
}
