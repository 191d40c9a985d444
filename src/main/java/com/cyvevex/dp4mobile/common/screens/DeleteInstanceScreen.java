/*
 * Delete-confirmation screen whose prompt keeps the %_InstanceName_% token unreplaced; the OK key
 * shows "Yes" and the Cancel key shows "No".
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class DeleteInstanceScreen extends ActivationBase {

	public DeleteInstanceScreen() {
		super("Delete the DIGIPASS", "Delete the DIGIPASS");
		addLabel("ConfirmationMessage", "You are about to definitely destroy your DIGIPASS '%_InstanceName_%'. Do you confirm?");
		addButton("OK", "Yes");
		addButton("Cancel", "No");
	}
}
