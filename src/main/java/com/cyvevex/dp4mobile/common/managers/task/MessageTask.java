/*
 * Sends the online sync screen's configured request and shows the reply's MESSAGE as a popup when
 * it is not empty. This task makes no flow changes.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.screens.OnlineSyncScreen;

import java.util.Hashtable;

/**
 * Class used to fetch and display an optional message from the server.
 */
public class MessageTask extends ErrorHandlingTask {
	
	String message;
	
	public MessageTask(OperationListener listener) {
		this.listener = listener;
	}
	

	@Override
	protected void doInBackground() throws CodedException {
		
		OnlineSyncScreen screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getOnlineSyncScreen();
		// The request comes from configuration through copy() and is sent with no placeholders
		// filled.
		MessageTemplate messageTemplate = screen.getParameters().copy();
		// Send request to server
		Hashtable<String, Object> result = AbstractNetworkManager.getInstance().sendRequest(messageTemplate, screen);
		
		message = (String) result.get("MESSAGE");

	}
	

	@Override
	protected void processResult() {
		
		// An empty or absent message shows nothing, and the task completes silently.
		if(!StringUtils.isEmpty(message)) {
			listener.onResponse(PopupFactory.textMessage(message));
		}
		
	}
}
