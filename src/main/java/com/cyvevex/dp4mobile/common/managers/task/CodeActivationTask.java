/*
 * Registers a license from a registration identifier, authorization code and activation password.
 * doInBackground derives session data from the password, builds a registration request with it and
 * sends it for the LicenseActivation of the current ActivationFlow's MultiDeviceActivation.
 * processResult decrypts the reply with the same session data and parses it with DigipassSdk. A
 * nonzero return code becomes a CodedException. Otherwise any server user identifier is stored,
 * and the parsed message is passed to the current step as an ActivationController.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.crypto.envelope.model.SessionData;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationService;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;

import java.util.Hashtable;

/**
 * Class used to perform license registration asynchronously (from a code).
 */
public class CodeActivationTask extends ErrorHandlingTask {
		
	/**
	 * Server reply, also read directly for USERID after decryption.
	 */
	Hashtable<String, Object> result;
	
	/**
	 * Session data created in doInBackground; processResult needs this same instance to decrypt
	 * the license message.
	 */
	SessionData cipherKey;
	
	private String registrationId;
	private String authorizationCode;
	private String activationPassword;
	private String activationMessage;
	

	public CodeActivationTask(OperationListener listener, String registrationId, String authorizationCode, String activationPassword) {
		
		this.listener = listener;
		
		this.registrationId = registrationId;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
		
	}

	@Override
	protected void doInBackground() throws CodedException {
		
		ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
		MultiDeviceActivation multiDevice = (MultiDeviceActivation) flow.activationInfo;
		LicenseActivation licenseActivation = multiDevice.getLicenseActivation();
		
		cipherKey = ActivationService.createSessionData(activationPassword);
		
		MessageTemplate requestTemplate = ActivationService.createRegistrationRequest(registrationId, authorizationCode, cipherKey);
		
		result = AbstractNetworkManager.getInstance().sendRequest(requestTemplate, licenseActivation);
	}
	
	
	@Override
	protected void processResult() throws CodedException {

		// Decrypts the license message carried in the reply using the registration identifier and
		// the session data.
		activationMessage = ActivationService.decryptLicenseMessage(result, registrationId, cipherKey);
		
		MessageResponse sdkResult = DigipassSdk.parseResponse(activationMessage);
		
		// Any nonzero SDK return code aborts with an error built for the license activation at
		// index 0. That exception reaches handleError and skips handleLicenseMessage.
		if (sdkResult.getReturnCode() != 0) {
							
			ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
			
			MultiDeviceActivation multiDevice = (MultiDeviceActivation) flow.activationInfo;
			LicenseActivation licenseActivation = multiDevice.getLicenseActivation();
			
			throw new CodedException(PasswordManager.createErrorResultForStatus(licenseActivation, sdkResult.getReturnCode(), (byte) 0x00));
		}
		    
	    // A missing or empty USERID stores nothing; a non-empty one is saved with SERVER origin
	    // before the flow continues.
	    String userId = (String) result.get("USERID");
		if (!StringUtils.isEmpty(userId)) {
			ContextDataManager.addPersistentContextWithOrigin(userId, Type.USER_ID, Origin.SERVER);
		}

		((ActivationController) FlowManager.getInstance().getCurrentStep()).handleLicenseMessage(sdkResult.getMessage());
	
	}


}
