/*
 * Wraps one LocalizedText created from an empty string and returned by reference for callers to
 * fill.
 */
package com.cyvevex.dp4mobile.common.c.a.screens;

import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

public class LabelHolder {
	
	private LocalizedText label;
	
	public LabelHolder() {
		label = new LocalizedText("");
	}
	
	public LocalizedText getLabel() { return label; }
	
}
