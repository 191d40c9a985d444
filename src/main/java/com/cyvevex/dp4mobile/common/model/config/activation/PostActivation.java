/*
 * Default texts and settings for the step after activation. The fields hold a retry count,
 * confirmed and pending flags, protection settings and a field descriptor. Field initialisers set
 * the application index and the result options. The constructor then adds a Challenge input,
 * labels, result elements and errors to the base. Only the int and boolean values have setters;
 * the object fields keep the instances built here.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.OtpSettings;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class PostActivation extends ActivationBase {
	/**
	 * Starts at 0; the setter takes any int, negatives included.
	 */
	private int retryCount;
	private boolean confirmed;
	private boolean pending;
	private ProtectionSettings resultSettings;

	private FieldDescriptor fieldDescriptor;

	/**
	 * The crypto application (1-based) whose response confirms the activation, and how that
	 * response is shown.
	 */
	private int applicationIndex = 1;
	/**
	 * It has no setter, so getResultOptions always returns this instance.
	 */
	private OtpSettings resultOptions = new OtpSettings();

	public PostActivation() {
		super("Post Activation");

		this.retryCount = 0;
		this.confirmed = false;
		this.pending = false;
		this.resultSettings = new ProtectionSettings();
		this.fieldDescriptor = new FieldDescriptor();

		this.addInputField("Challenge", "Challenge", "Enter the challenge.");
		this.addLabel("OnlineServerActivationWaitMessage", "Activation confirmation, please wait...");
		this.addLabel("ResultResponse", "Generated response:");
		this.addLabel("ResultHostCode", "Server response:");
		this.addLabel("ClipboardCopyResponse", "Response copied to clipboard");
		this.addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
		this.addLabel("SerialNumber", "Serial number: ");
		this.addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
		this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");

		// ResultResponse, ResultHostCode and SerialNumber are each added both as a label and as an
		// element, under the same key.
		this.addElement("ResultResponse");
		this.addElement("ResultHostCode");
		this.addElement("SerialNumber");

		this.addError("ChallengeEmpty", "The activation response does not include a challenge.");
		// The %_MinLength_% and %_MaxLength_% markers stay in the stored text; nothing in this
		// class replaces them.
		this.addError("ChallengeTooShort", "The minimal length for the challenge is %_MinLength_%.");
		this.addError("ChallengeTooLong", "The maximal length for the challenge is %_MaxLength_%.");
		this.addError("TokenDerivationNotSupported", "Token derivation is not supported.");
		this.addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
		this.addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public ProtectionSettings getResultSettings() {
		return resultSettings;
	}

	public FieldDescriptor getFieldDescriptor() {
		return fieldDescriptor;
	}

	public int getApplicationIndex() {
		return applicationIndex;
	}

	/**
	 * Takes any int, so 0 or a negative index is stored as given.
	 */
	public void setApplicationIndex(int applicationIndex) {
		this.applicationIndex = applicationIndex;
	}

	public OtpSettings getResultOptions() {
		return resultOptions;
	}
}
