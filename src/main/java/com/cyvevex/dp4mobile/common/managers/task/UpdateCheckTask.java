/*
 * Asks the server whether an application update exists. doInBackground fills in the serial number
 * of the first dual-mode device, or an empty string, and sends the update request. On a network
 * CodedException it either fails with CheckUpdateUnreachable or continues with an empty reply when
 * skipping is allowed. processResult reads UPDATE_APPLICATION: an empty value or "no" resumes the
 * flow from backup. Other values raise an update exception or show a popup, depending on the
 * configured mandatory flag.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.c.a.settings.UpdatePrompt;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Template;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;

import java.util.Hashtable;
import java.util.List;

/**
 * Class used to perform check for new version of the application.
 */
public class UpdateCheckTask extends ErrorHandlingTask {
	
	private Hashtable<String, Object> result;
	
	public UpdateCheckTask(OperationListener listener) {
		this.listener = listener;
	}
	
		
	@Override
	protected void doInBackground() throws CodedException {
		
		UpdatePrompt updatePrompt = ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt();
		MessageTemplate messageTemplate = updatePrompt.getUpdateMessages().copy();
		
		// Stays empty when no stored instance yields a dual-mode device.
		String serialNumber = "";
		List<ActivationState> states = AbstractStorageManager.getInstance().getState().getInstances();
		// The first dual-mode device in instance order wins; instances for which createDevice
		// returns null are skipped.
		for (int i = 0; i < states.size(); i++) {
			DigipassDevice device = AbstractStorageManager.createDevice(states.get(i));
			if (device != null && device.isDualMode()) {
				serialNumber = device.getName();
				break;
			}
		}
		
		TextUtils2.replaceInValues(messageTemplate, "%_SerialNumber_%", serialNumber);
		
		try {
			result = AbstractNetworkManager.getInstance().sendRequest(messageTemplate, updatePrompt);

		} catch (CodedException e) {
			
			// When skipping is not allowed, the network error becomes CheckUpdateUnreachable.
			// Otherwise an empty table lets processResult find no UPDATE_APPLICATION and resume
			// from backup.
			if(!ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().getSkipAllowed()) {
				throw new CodedException("CheckUpdateUnreachable", ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().getText("CheckUpdateUnreachable").getText());
			}
			
			result = new Hashtable<String, Object>();
		}
		
	}
	
	
	@Override
	protected void processResult() throws CodedException {

		// Parse results
		String updateAvailable = (String) result.get("UPDATE_APPLICATION");
		FlowManager flowManager = FlowManager.getInstance();

		UpdatePrompt updatePrompt = ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt();

				// Reports 45 to the listener before the decision below.
				listener.onProgress(45);
				
				// Is an update available?
				if ((StringUtils.isEmpty(updateAvailable)) || (updateAvailable.compareTo("no") == 0)) {
					
					// No update available
					flowManager.resumeFromBackup();
				} else {
					
					// With a non-mandatory prompt, "mandatory" raises
					// MandatoryApplicationUpdateAvailable and any other value, such as "yes",
					// raises OptionalApplicationUpdateAvailable. Both are thrown to handleError as
					// popups.
					if(!updatePrompt.getMandatory()) {
						if (updateAvailable.compareTo("mandatory") == 0) {
							throw new CodedException("MandatoryApplicationUpdateAvailable", ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().getText("MandatoryApplicationUpdateAvailable").getText());
						} else {
							throw new CodedException("OptionalApplicationUpdateAvailable", ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().getText("OptionalApplicationUpdateAvailable").getText());
						}
					} else {
					
						// Mandatory update is available
						if (updateAvailable.compareTo("mandatory") == 0) { 
							// With a mandatory prompt, only "mandatory" raises this exception; any
							// other value reaches the update popup below.
							throw new CodedException("MandatoryApplicationUpdateAvailable", ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().getText("MandatoryApplicationUpdateAvailable").getText());
						}
						
						// Sent through onRequest rather than onResponse, unlike the popups in
						// handleError.
						Template popup = PopupFactory.updateAvailablePopup();
						listener.onRequest(popup);
					}
				} 
			
	}

}
