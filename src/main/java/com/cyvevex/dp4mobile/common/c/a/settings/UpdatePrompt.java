/*
 * Holds update-prompt settings on ActivationBase: two MessageTemplate objects and two flags that
 * start false. The implicit no-argument super constructor runs first, then this constructor
 * registers two messages, Yes and No buttons and three update-related error texts through
 * inherited helpers. The templates have getters only, so callers change them in place.
 */
package com.cyvevex.dp4mobile.common.c.a.settings;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

public class UpdatePrompt extends ActivationBase {

	private MessageTemplate updateMessages;
	
	private boolean skipAllowed;
	
	private MessageTemplate checkMessages;
	
	/**
	 * skipAllowed and mandatory are independent flags; nothing here stops both being true at once.
	 */
	private boolean mandatory;
	
	public UpdatePrompt() {
		updateMessages = new MessageTemplate();
		skipAllowed = false;
		checkMessages = new MessageTemplate();
		mandatory = false;
		addMessage("UpdateAvailable", "An update is available. Do you want to install it?");
		addMessage("CheckUpdateMessage", "Checking update, please wait...");
		addButton("Yes", "Yes");
		addButton("No", "No");
		
		// Update availability, optional or mandatory, is registered as error ids, alongside the
		// error for an unreachable update check.
		addError("OptionalApplicationUpdateAvailable", "An update of the application is available.");
		addError("MandatoryApplicationUpdateAvailable", "A mandatory update of the application is available. Please install the update to access the application.");
		addError("CheckUpdateUnreachable", "The check for security updates have failed. Please make sure you have internet access.");
	}
	
	public MessageTemplate getUpdateMessages() { return updateMessages; }	
	
	public boolean getSkipAllowed() { return skipAllowed; }
	public void setSkipAllowed(boolean skipAllowed) { this.skipAllowed = skipAllowed; }
	
	public MessageTemplate getCheckMessages() { return checkMessages; }
	
	public boolean getMandatory() { return mandatory; }
	public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }
	
}
