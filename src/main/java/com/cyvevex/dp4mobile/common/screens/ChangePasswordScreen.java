/*
 * Change-password screen with three inputs (old, new and confirmation password) and eleven error
 * messages. All of them are registered under keys, in constructor order, through ActivationBase
 * helpers.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class ChangePasswordScreen extends ActivationBase {

	public ChangePasswordScreen() {
		super("Change password", "Change password");
		addInputField("OldPassword", "Old password", "Please enter your current DIGIPASS® local password.");
		addInputField("NewPassword", "New password", "Please enter your new DIGIPASS® local password.");
		addInputField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");
		addErrorMessage("OldPasswordEmpty", "You must enter the old local password.");
		// The %_MinLength_% token is stored exactly as written, and nothing in this class replaces
		// it with a length.
		addErrorMessage("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
		addErrorMessage("PasswordWrong", "The validation of the old local password failed.");
		// Messages exist for both character rules, alphanumeric and numeric, on both the new and
		// the old password.
		addErrorMessage("NewPasswordCharactersNotAlphanumeric", "The new password must be alphanumerical.");
		addErrorMessage("NewPasswordCharactersNotNumeric", "The new password must be numerical.");
		addErrorMessage("OldPasswordCharactersNotAlphanumeric", "The old password must be alphanumerical.");
		addErrorMessage("OldPasswordCharactersNotNumeric", "The old password must be numerical.");
		addErrorMessage("NewPasswordEmpty", "You must enter a new local password.");
		addErrorMessage("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
		addErrorMessage("PasswordWeak", "The new local password is weak.");
		addErrorMessage("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
	}
}
