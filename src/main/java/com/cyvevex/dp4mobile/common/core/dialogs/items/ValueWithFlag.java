package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

/**
 * Segment, count and flag; only the constructors set the flag, and the two-argument form leaves it
 * false.
 */
public class ValueWithFlag {

	private final LocalizedText item;

	private final int count;

	private boolean enabled;

	public ValueWithFlag(LocalizedText item, int count, boolean enabled) {
		this.item = item;
		this.count = count;
		this.enabled = enabled;
	}

	public ValueWithFlag(LocalizedText item, int count) {
		this(item, count, false);
	}

	public LocalizedText getItem() {
		return item;
	}

	public int getCount() {
		return count;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
