package com.cyvevex.dp4mobile.common.model.config;

import com.cyvevex.dp4mobile.common.model.config.base.ActivationColor;
import com.cyvevex.dp4mobile.common.model.config.base.ButtonList;

public interface ThemeColors {
	/**
	 * These fields are static final, so the instances are shared by every user; titleColor,
	 * textColor and accentColor use identical arguments.
	 */
	interface ThemeDefaults {
		ButtonList titleColor = new ButtonList(new ActivationColor(0, 0, 255));
		ButtonList textColor = new ButtonList(new ActivationColor(0, 0, 255));
		ButtonList shadowColor = new ButtonList(new ActivationColor(0, 0, 0));
		ButtonList accentColor = new ButtonList(new ActivationColor(0, 0, 255));
	}
}
