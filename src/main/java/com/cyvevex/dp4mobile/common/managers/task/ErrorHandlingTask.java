/*
 * Implements BackgroundTask's UI callbacks using FlowManager and PopupFactory. showMessage posts a
 * titled popup and marks it pending. reset, which runs before processResult or handleError,
 * cancels the current flow step once if such a popup was shown. prepare and finish call
 * FlowManager's onStart and saveState. handleError turns any throwable into a popup.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

/**
 * Background task implementation supporting error handling via popups.
 */
public abstract class ErrorHandlingTask extends BackgroundTask {
	
	/**
	 * Set by showMessage and cleared by reset, so cancelStep runs at most once per shown message.
	 */
	private boolean pendingMessage = false;

	@Override
	protected void handleError(Throwable exception) {
		
		if (exception instanceof CodedException) {
			CodedException ex = (CodedException) exception;
			
			// Passes true for two cases: a mandatory update code when the configured update prompt
			// is not mandatory, and any CheckUpdateUnreachable. Every other coded error uses the
			// one-argument form.
			if ((("MandatoryApplicationUpdateAvailable".equals(ex.getCode())) && !ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().getMandatory())
					||
				("CheckUpdateUnreachable".equals(ex.getCode()))) {
					listener.onResponse(PopupFactory.messageFromItem(ex, true));
			}
			else
			{
				listener.onResponse(PopupFactory.messageFromItem(ex));	

			}
			
		} else {
			
			// Non-coded throwables, including runtime exceptions, are wrapped with their class
			// name and always use the two-argument form with true.
			listener.onResponse(PopupFactory.messageFromItem(new CodedException("An unexpected error occurred: " + exception.getClass().getName(), exception), true));	
			
		}
		
	}

	@Override
	protected void showMessage(String title, String message) {

		listener.onResponse(PopupFactory.titledMessage(title, message));
		
		pendingMessage = true;
		
	}

	@Override
	protected void reset() {
		
		if (pendingMessage) {
			
			// finished is raised only around cancelStep and restored to false right after.
			FlowManager.getInstance().finished = true;
			
			FlowManager.getInstance().cancelStep();
			
			FlowManager.getInstance().finished = false;
			
			pendingMessage = false;
			
		}
		
	}

	@Override
	protected void prepare() {
		FlowManager.getInstance().onStart();
	}

	@Override
	protected void finish() {
		FlowManager.getInstance().saveState();
	}

}
