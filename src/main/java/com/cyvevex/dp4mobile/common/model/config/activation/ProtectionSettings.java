package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

/**
 * Both flags default to false; the fields carry a Flag suffix because protected is a Java keyword.
 */
public class ProtectionSettings {
	private boolean protectedFlag;
	private boolean lockedFlag;

	private MessageTemplate protectionLimits;

	/**
	 * Whether the confirmation must give a result; off until set.
	 */
	private boolean resultRequired;

	public ProtectionSettings() {
		this.protectedFlag = false;
		this.lockedFlag = false;

		this.protectionLimits = new MessageTemplate();
	}

	public boolean isEnabled() {
		return protectedFlag;
	}

	public void setEnabled(boolean protectedFlag) {
		this.protectedFlag = protectedFlag;
	}

	public boolean isAutoConfirm() {
		return lockedFlag;
	}

	public void setAutoConfirm(boolean lockedFlag) {
		this.lockedFlag = lockedFlag;
	}

	public MessageTemplate getProtectionLimits() {
		return protectionLimits;
	}

	public boolean isResultRequired() {
		return resultRequired;
	}

	public void setResultRequired(boolean resultRequired) {
		this.resultRequired = resultRequired;
	}
}
