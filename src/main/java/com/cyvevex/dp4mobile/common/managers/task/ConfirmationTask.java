/*
 * Sends a request built by the caller and shows the server's MESSAGE and CONFIRMATIONCODE together
 * in one popup. If both are empty, it ends the current step and returns the flow to start instead.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;

import java.util.Hashtable;

/**
 * Class used to send a request asynchronously and display the returned
 * message and confirmation code.
 */
public class ConfirmationTask extends ErrorHandlingTask {
	
	private ActivationBase activation;
	/**
	 * Sent as given; this class fills in no placeholders.
	 */
	private MessageTemplate request;
	
	private String message;
	private String confirmationCode;
	
	
	public ConfirmationTask(OperationListener listener, ActivationBase activation, MessageTemplate request) {
		this.listener = listener;
		this.activation = activation;
		this.request = request;
	}
	

	@Override
	protected void doInBackground() throws CodedException {
		
		Hashtable<String, Object> serverResult = AbstractNetworkManager.getInstance().sendRequest(request, activation);
		
		// A null reply leaves both fields null.
		if(serverResult != null) {

			message = (String)serverResult.get("MESSAGE");
			confirmationCode = (String)serverResult.get("CONFIRMATIONCODE");
		}

	}
	

	@Override
	protected void processResult() throws CodedException {

		StringBuffer finalMessage = new StringBuffer();
		
		if(!StringUtils.isEmpty(message)) {
			finalMessage.append(message);
		}
		
		// The code is prefixed with the configured ResultHostCode text. A newline separates it
		// only when a message exists, so message "Done" and code "1234" give "Done", a newline,
		// the prefix, then "1234".
		if(!StringUtils.isEmpty(confirmationCode)) {
			if(!StringUtils.isEmpty(message))
				finalMessage.append('\n');
			
			finalMessage.append(activation.getMessage("ResultHostCode").getText());
			finalMessage.append(confirmationCode);
		}
	
		// If message: Display message and end flow
		if(!StringUtils.isEmpty(finalMessage.toString())) {
				
			listener.onResponse(PopupFactory.textMessage(finalMessage.toString()));
			
		} else {
		
			// Otherwise: End flow directly
			FlowManager.getInstance().getCurrentStep().endStep();
			// Reached only when neither value produced text. The step is ended before the flow
			// returns to start.
			FlowManager.getInstance().goToStart();
		}

	}

}
