package com.cyvevex.dp4mobile.common.c.a.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

/**
 * Adds no state; all defaults come from the base no-argument constructor.
 */
public class StartupScreen extends ActivationBase {

	public StartupScreen() {
		super();
	}
	
}
