package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class InstanceInfoScreen extends ActivationBase {

	public InstanceInfoScreen() {
		super("DIGIPASS information", "DIGIPASS information");
		// Each label is keyed like its element below, and the same seven keys are added in the
		// same order. The counter label keeps %_CryptoAppIndex_% as a token.
		addText("SerialNumber", "Serial number: ");
		addText("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
		addText("PhoneGMTTime", "Phone GMT time: ");
		addText("ClientServerTimeShift", "Client/Server time shift: ");
		addText("RegistrationIdentifier", "Registration identifier: ");
		addText("UserIdentifier", "User identifier: ");
		addText("Build", "Build: ");
		addElement("SerialNumber");
		addElement("ApplicationCounter");
		addElement("PhoneGMTTime");
		addElement("ClientServerTimeShift");
		addElement("RegistrationIdentifier");
		addElement("UserIdentifier");
		addElement("Build");
	}
}
