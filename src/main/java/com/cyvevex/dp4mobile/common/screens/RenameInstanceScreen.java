/*
 * Rename screen with one RenameInstance input and two error messages: one for an empty name and
 * one for a name already in use.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class RenameInstanceScreen extends ActivationBase {

	public RenameInstanceScreen() {
		super("Rename the DIGIPASS", "Rename the DIGIPASS");
		addInputField("RenameInstance", "Change the DIGIPASS name", "Enter the DIGIPASS name");
		addErrorMessage("InstanceNameEmpty","You must enter a DIGIPASS name.");
		addErrorMessage("InstanceNameAlreadyUsed","The DIGIPASS name you entered is already used.");
	}
}
