/*
 * Holds the settings and keyed on-screen strings for a screen whose texts and errors cover scanned
 * transaction messages and deactivation messages. It builds on ActivationBase: the constructor
 * sets the flags and limits, creates one MessageTemplate, then registers texts, Yes/No buttons,
 * colors and errors through inherited methods. The rest is plain getters and setters that store
 * values as given, with no checks or links between fields. The MessageTemplate and the info screen
 * are owned objects with no setter, so callers change them in place through their getters.
 */
package com.cyvevex.dp4mobile.common.config;

import com.cyvevex.dp4mobile.common.model.config.ThemeColors;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class SecureTransaction
extends ActivationBase {

	private String name;
	private boolean pending;
	private String message;
	private boolean confirmed;
	private boolean allowCancel;
	private int maxAttempts;
	private int timeout;
	private boolean signed;
	private MessageTemplate config;
	/**
	 * Response shown in groups by an X-mask such as "XXX XXX"; off until set. The info screen is the
	 * one shown before the message is scanned.
	 */
	private boolean responseGrouped;
	private String responseGrouping;
	/**
	 * The field initializer runs after super(...) returns and before the constructor body, so this
	 * separate ActivationBase exists first; items the constructor adds go to this object itself,
	 * not to infoScreen.
	 */
	private ActivationBase infoScreen = new ActivationBase("Secure Transaction");

	/**
	 * Constructor of the SecureTransaction
	 */
	public SecureTransaction() {

		super("Secure Transaction", "Secure Transaction");

		this.name = null;
		this.confirmed = false;
		// Default of 2; setMaxAttempts stores any int with no range check, so 0 or a negative
		// value is kept as given.
		this.maxAttempts = 2;
		this.allowCancel = false;
		this.timeout = 60;
		this.signed = false;
		// Created once and never replaced, since there is no setter; getConfig hands out this same
		// instance, so edits by one caller are seen by every other.
		this.config = new MessageTemplate();
		this.pending = false;

		addText("WarningMessage",	"Please read carefully the transaction before validating");
		// The %_InstanceName_% marker is stored verbatim; nothing in this class fills it in.
		addText("DeleteInstanceConfirmationMessage",	"You are about to definitely destroy your DIGIPASS ‘%_InstanceName_%’. Do you confirm?");
		addText("PressOkMessage",	"Press Ok to confirm");
		addText("ClipboardCopyResponse",	"Response copied to clipboard");
		addText("ResultRemainingTime",	"Remaining time");
		addText("BiometricFingerprintRecognitionDescriptionMessage",	"Please authenticate using fingerprint recognition to protect your DIGIPASS");
		addText("BiometricFaceRecognitionDescriptionMessage",	"Please authenticate using face recognition to protect your DIGIPASS");
		addText("InternalValidationWaitMessage",	"Validating the OTP, please wait...");

		addButton("Yes", "Yes");
		addButton("No", "No");

		// These four keys get explicit styles from ThemeColors.ThemeDefaults, while ResultResponse
		// below goes through addDefaultColor with no style passed.
		addColor("Title",		ThemeColors.ThemeDefaults.titleStyle);
		addColor("Keys",		ThemeColors.ThemeDefaults.keysStyle);
		addColor("Values",		ThemeColors.ThemeDefaults.valuesStyle);
		addColor("FreeText",	ThemeColors.ThemeDefaults.freeTextStyle);

		addDefaultColor("ResultResponse");

		// The error keys fall into two groups: TransactionMessage* for scanned transaction
		// messages and DeactivateMessage* for deactivation messages, plus two biometric failures
		// that share the same text.
		addError("TransactionMessageImageNotValid",	"This image is not a relevant transaction message image.");
		addError("TransactionMessageLicenseIncorrect",	"This transaction is not dedicated to your DIGIPASS.");
		addError("TransactionMessageSignatureNotValid",	"The message you are scanning has been altered.");
		addError("TransactionMessageNotValid",	"The message you are scanning is not valid.");
		addError("TransactionMessageCryptoApplicationIndexIncorrect",	"The message you are scanning uses an incorrect crypto application.");
		addError("DeactivateMessageLicenseIncorrect",	"The DIGIPASS instance to deactivate is not in this DIGIPASS.");
		addError("DeactivateMessageSignatureNotValid",	"The deactivation message signature has been altered.");
		addError("DeactivateMessageInstanceIncorrect",	"The DIGIPASS instance you want to delete is not on this device.");
		addError("DeactivateMessageNotValid",	"The message you are scanning has been altered.");
		addError("BiometricFingerprintRecognitionAuthenticationFailed",	"Authentication Failed.");
		addError("BiometricFaceRecognitionAuthenticationFailed",	"Authentication Failed.");

	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * @param confirmed the confirmed to set
	 */
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/**
	 * @return the maxAttempts
	 */
	public int getMaxAttempts() {
		return maxAttempts;
	}

	/**
	 * @param maxAttempts the maxAttempts to set
	 */
	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	/**
	 * @return the allowCancel
	 */
	public boolean isAllowCancel() {
		return allowCancel;
	}

	/**
	 * @param allowCancel the allowCancel to set
	 */
	public void setAllowCancel(boolean allowCancel) {
		this.allowCancel = allowCancel;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Stores any value, including 0 or a negative one; the default set in the constructor is 60.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * @return the signed
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * @param signed the signed to set
	 */
	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	/**
	 * @return the config
	 */
	public MessageTemplate getConfig() {
		return config;
	}

	/**
	 * @return the pending
	 */
	public boolean isPending() {
		return pending;
	}

	/**
	 * @param pending the pending to set
	 */
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isResponseGrouped() { return responseGrouped; }
	public void setResponseGrouped(boolean responseGrouped) { this.responseGrouped = responseGrouped; }
	/**
	 * The mask stays null until set, and it is stored apart from responseGrouped, so nothing here
	 * stops a true flag from being paired with a null mask.
	 */
	public String getResponseGrouping() { return responseGrouping; }
	public void setResponseGrouping(String responseGrouping) { this.responseGrouping = responseGrouping; }
	/**
	 * Returns the field's own object; with no setter, the info screen is configured in place
	 * through this reference.
	 */
	public ActivationBase getInfoScreen() { return infoScreen; }
}
