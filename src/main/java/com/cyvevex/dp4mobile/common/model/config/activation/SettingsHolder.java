package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

/**
 * Wraps a single MessageTemplate built at construction; getSettings never returns null.
 */
public class SettingsHolder {
	private MessageTemplate settings;

	public SettingsHolder() {
		this.settings = new MessageTemplate();
	}

	public MessageTemplate getSettings() {
		return settings;
	}
}
