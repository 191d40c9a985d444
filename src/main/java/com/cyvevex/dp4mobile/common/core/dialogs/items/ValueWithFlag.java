package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

/**
 * Label, command id and flag; only the constructors set the flag, and the two-argument form leaves it
 * false.
 */
public class ValueWithFlag {

	private final LocalizedText label;

	private final int commandId;

	private boolean enabled;

	public ValueWithFlag(LocalizedText label, int commandId, boolean enabled) {
		this.label = label;
		this.commandId = commandId;
		this.enabled = enabled;
	}

	public ValueWithFlag(LocalizedText label, int commandId) {
		this(label, commandId, false);
	}

	public LocalizedText getLabel() {
		return label;
	}

	public int getCommandId() {
		return commandId;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
