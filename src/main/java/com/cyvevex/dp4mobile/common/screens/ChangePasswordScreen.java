package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class ChangePasswordScreen extends ActivationBase {

	public ChangePasswordScreen() {
		super("Change password", "Change password");
		addInputField("OldPassword", "Old password", "Please enter your current DIGIPASS® local password.");
		addInputField("NewPassword", "New password", "Please enter your new DIGIPASS® local password.");
		addInputField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");
		// Error keys come in matching old and new variants for the empty, too-short and
		// character-class checks.
		addError("OldPasswordEmpty", "You must enter the old local password.");
		// %_MinLength_% stays literal in the text as a placeholder token. The same token appears
		// in the new-password message.
		addError("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
		addError("PasswordWrong", "The validation of the old local password failed.");
		addError("NewPasswordCharactersNotAlphanumeric", "The new password must be alphanumerical.");
		addError("NewPasswordCharactersNotNumeric", "The new password must be numerical.");
		addError("OldPasswordCharactersNotAlphanumeric", "The old password must be alphanumerical.");
		addError("OldPasswordCharactersNotNumeric", "The old password must be numerical.");
		addError("NewPasswordEmpty", "You must enter a new local password.");
		addError("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
		addError("PasswordWeak", "The new local password is weak.");
		// This is the only key for a confirmation that does not match.
		addError("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
	}
}
