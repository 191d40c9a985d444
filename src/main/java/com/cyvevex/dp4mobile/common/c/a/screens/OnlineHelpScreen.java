/*
 * Passes Online Help to the ActivationBase constructor and carries one MessageTemplate, built with
 * its no-argument constructor and returned by reference; it also implements ThemeColors.
 */
package com.cyvevex.dp4mobile.common.c.a.screens;

import com.cyvevex.dp4mobile.common.model.config.ThemeColors;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

public class OnlineHelpScreen extends ActivationBase implements ThemeColors {
	
	private MessageTemplate content;
	
	public OnlineHelpScreen() {
		super("Online Help");
		content = new MessageTemplate();
	}
	
	public MessageTemplate getContent() { return content; }
	
}
