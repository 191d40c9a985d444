package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

/**
 * Both flags default to false; the fields carry a Flag suffix because protected is a Java keyword.
 */
public class ProtectionSettings {
	private boolean protectedFlag;
	private boolean lockedFlag;

	private MessageTemplate protectionLimits;

	public ProtectionSettings() {
		this.protectedFlag = false;
		this.lockedFlag = false;

		this.protectionLimits = new MessageTemplate();
	}

	public boolean isProtected() {
		return protectedFlag;
	}

	public void setProtected(boolean protectedFlag) {
		this.protectedFlag = protectedFlag;
	}

	public boolean isLocked() {
		return lockedFlag;
	}

	public void setLocked(boolean lockedFlag) {
		this.lockedFlag = lockedFlag;
	}

	public MessageTemplate getProtectionLimits() {
		return protectionLimits;
	}
}
