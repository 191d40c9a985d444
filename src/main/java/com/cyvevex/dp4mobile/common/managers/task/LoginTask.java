/*
 * Sends the post-activation request for the current ActivationFlow and interprets RETCODE. On "0"
 * it marks the selected record post-activated, saves storage and removes a duplicate record. It
 * then either shows the server message or restarts the session. Any other code shows the message
 * if one exists, otherwise throws CouldNotParseHTTPResponse.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;

import java.util.Hashtable;

/**
 * Class used to send the post-activation request asynchronously.
 */
public class LoginTask extends ErrorHandlingTask {
	
	private Hashtable<String, Object> result;
	
	private MessageTemplate request;

	public LoginTask(OperationListener listener, MessageTemplate request) {
		this.listener = listener;		
		this.request = request;
	}

	@Override
	protected void doInBackground() throws CodedException {
		
		ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
		PostActivation postActivation = flow.activationInfo.getPostActivation();

		result = AbstractNetworkManager.getInstance().sendRequest(request, postActivation);
		
		if(isCancelled()) return; 
	}
	
	
	@Override
	protected void processResult() throws CodedException {

		ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
		
		// Parse results
		PostActivation postActivation = flow.activationInfo.getPostActivation();
		// A null reply gives a null code and message, which ends in the CouldNotParseHTTPResponse
		// exception below.
		String returnCode = result != null ? (String) result.get("RETCODE") : null;

		String message = (String) (result != null ? result.get("MESSAGE") : null);
		
		// Check the return code from the web-service response
		if (returnCode != null && "0".equals(returnCode)) {
			
			FlowManager.getInstance().getSelectedRecord().setPostActivated(true);
			AbstractStorageManager.getInstance().saveStorage();
			
			flow.removeDuplicateRecord();

			// If a message is found and need to be displayed we do it
			boolean showResult = postActivation.getResultSettings().isEnabled();
			// The popup is shown only when the message is non-empty and result display is enabled,
			// and flow.finished is then set. In every other success case the screen is reattached
			// and the session restarted.
			if (!StringUtils.isEmpty(message) && showResult) {
				listener.onResponse(PopupFactory.textMessage(message));
				flow.finished = true;
			} else {
				FlowManager.getInstance().attachScreen(listener);
				FlowManager.getInstance().restartSession();
			}
		}
		// The retcode is != 0 or null
		else
		{
			// A failing code with a message shows it as plain text, and the record is not marked
			// post-activated.
			if (message != null) {
				listener.onResponse(PopupFactory.textMessage(message));
			} else {
				throw new CodedException("CouldNotParseHTTPResponse", postActivation.getMessage(
						"CouldNotParseHTTPResponse").getText());
			}
		}

	}

}
