/*
 * Implements ThemeColors and holds one ValueModel built with "Reactivation", which getMenuButton
 * returns.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.model.config.ThemeColors;
import com.cyvevex.dp4mobile.common.config.model.base.ValueModel;

public class ReactivationSource implements ThemeColors {

	private ValueModel reactivation = new ValueModel("Reactivation");

	public ValueModel getMenuButton() {
		return this.reactivation;
	}
}
