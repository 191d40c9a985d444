/*
 * Information screen that registers seven labels and then adds an element under each of the same
 * seven keys, in the same order.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class InstanceInfoScreen extends ActivationBase {

	public InstanceInfoScreen() {
		super("DIGIPASS information", "DIGIPASS information");
		addLabel("SerialNumber", "Serial number: ");
		// The %_CryptoAppIndex_% token stays in the label text; this class does not fill it in.
		addLabel("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
		addLabel("PhoneGMTTime", "Phone GMT time: ");
		addLabel("ClientServerTimeShift", "Client/Server time shift: ");
		addLabel("RegistrationIdentifier", "Registration identifier: ");
		addLabel("UserIdentifier", "User identifier: ");
		addLabel("Build", "Build: ");
		// Each element reuses a label key, so the two lists of keys must stay in step when an
		// entry is added or renamed.
		addElement("SerialNumber");
		addElement("ApplicationCounter");
		addElement("PhoneGMTTime");
		addElement("ClientServerTimeShift");
		addElement("RegistrationIdentifier");
		addElement("UserIdentifier");
		addElement("Build");
	}
}
