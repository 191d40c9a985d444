package com.cyvevex.dp4mobile.common.model.config;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;

public interface ThemeColors {
	/**
	 * These fields are static final, so the instances are shared by every user; titleColor,
	 * textColor and accentColor use identical arguments.
	 */
	interface ThemeDefaults {
		TextStyle titleColor = new TextStyle(new ActivationColor(0, 0, 255));
		TextStyle textColor = new TextStyle(new ActivationColor(0, 0, 255));
		TextStyle shadowColor = new TextStyle(new ActivationColor(0, 0, 0));
		TextStyle accentColor = new TextStyle(new ActivationColor(0, 0, 255));
	}
}
