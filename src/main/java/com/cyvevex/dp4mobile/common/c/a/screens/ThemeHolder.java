/*
 * Wraps one ColorScheme built with its no-argument constructor and returned by reference, so
 * callers change it in place.
 */
package com.cyvevex.dp4mobile.common.c.a.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;

public class ThemeHolder {
	
	private ColorScheme colorSetting;
	
	public ThemeHolder() {
		colorSetting = new ColorScheme();
	}
	
	public ColorScheme getColorSetting() { return colorSetting; }
	
}
