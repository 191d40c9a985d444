package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

/**
 * Wraps a single MessageTemplate built at construction; getSettings never returns null.
 */
public class SettingsHolder {
	private MessageTemplate limits;

	public SettingsHolder() {
		this.limits = new MessageTemplate();
	}

	public MessageTemplate getSettings() {
		return limits;
	}
}
