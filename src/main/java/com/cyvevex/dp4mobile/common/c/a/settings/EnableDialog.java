/*
 * Registers one enable message and two buttons whose ids, OK and Cancel, carry the captions Yes
 * and No.
 */
package com.cyvevex.dp4mobile.common.c.a.settings;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class EnableDialog extends ActivationBase {

	public EnableDialog() {
		super(null, null);
		addMessage("EnableMessage", "Do you want to enable your DIGIPASS+ application?");
		addButton("OK", "Yes");
		addButton("Cancel", "No");
	}
	
}
