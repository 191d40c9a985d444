/*
 * Default texts for the extra data step: each input field gets a key, a label and a hint, and each
 * error gets a key and a message.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class ExtraActivationData extends ActivationBase {

	public ExtraActivationData() {
		super("Extra Activation Data");

		this.addInputField("UserIdentifier", "User identifier", "Enter your user identifier.");
		// Password and CreatePassword have the same hint but keep separate keys and labels.
		this.addInputField("Password", "Local password", "Create your DIGIPASS® local password.");
		this.addInputField("CreatePassword", "Create local password", "Create your DIGIPASS® local password.");
		this.addInputField("CreatePasswordConfirmation", "Confirmation password", "Enter your confirmation password.");
		this.addInputField("VerifyPassword", "Local password", "Enter your DIGIPASS® local password.");

		// Only two errors are defined, one for a confirmation that does not match and one for an
		// empty user identifier.
		this.addError("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
		this.addError("UserIdentifierEmpty", "You must enter a user identifier.");
	}
}
