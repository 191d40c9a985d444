package com.cyvevex.dp4mobile.common.model.config;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;

public interface ThemeColors {
	/**
	 * These fields are static final, so the instances are shared by every user; titleStyle,
	 * keysStyle and freeTextStyle use identical arguments.
	 */
	interface ThemeDefaults {
		TextStyle titleStyle = new TextStyle(new ActivationColor(0, 0, 255));
		TextStyle keysStyle = new TextStyle(new ActivationColor(0, 0, 255));
		TextStyle valuesStyle = new TextStyle(new ActivationColor(0, 0, 0));
		TextStyle freeTextStyle = new TextStyle(new ActivationColor(0, 0, 255));
	}
}
