/*
 * Holds two flags, a result-required flag and a MessageTemplate of protection limits.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

/**
 * Both flags default to false.
 */
public class ProtectionSettings {
	private boolean enabled;
	private boolean autoConfirm;

	/**
	 * Built once in the constructor with no setter, so getProtectionLimits always returns that
	 * same non-null template.
	 */
	private MessageTemplate protectionLimits;

	/**
	 * Whether the confirmation must give a result; off until set.
	 */
	private boolean resultRequired;

	public ProtectionSettings() {
		this.enabled = false;
		this.autoConfirm = false;

		this.protectionLimits = new MessageTemplate();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAutoConfirm() {
		return autoConfirm;
	}

	public void setAutoConfirm(boolean autoConfirm) {
		this.autoConfirm = autoConfirm;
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
