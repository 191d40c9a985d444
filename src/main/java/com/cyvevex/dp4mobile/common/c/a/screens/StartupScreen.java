package com.cyvevex.dp4mobile.common.c.a.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

import java.util.ArrayList;
import java.util.List;

/**
 * An information page: its lines of text, shown in order.
 */
public class StartupScreen extends ActivationBase {

	private List<LocalizedText> lines = new ArrayList<LocalizedText>();

	public StartupScreen() {
		super();
	}
	

	public List<LocalizedText> getLines() {
		return lines;
	}
}
