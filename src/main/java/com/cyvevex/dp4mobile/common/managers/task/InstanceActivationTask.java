/*
 * Activates an instance by sending the serial number, device code, registration identifier, nonce
 * and initial vector to the server. doInBackground takes the activation request template from the
 * InstanceActivation of the current MultiDeviceActivation. It fills the template's placeholders
 * and sends it. processResult extracts the instance activation message, challenge and user
 * identifier, then stores the user identifier and parses the message. A nonzero return code fails
 * with index 1; otherwise the message and challenge go to the current ActivationController step.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;

import java.util.Hashtable;

/**
 * Class used to perform instance activation asynchronously.
 */
public class InstanceActivationTask extends ErrorHandlingTask {
	
	private Hashtable<String, Object> activationResult;
		
	private String serialNumber;
	private String deviceCode;
	private String nonce;
	private String registrationId;
	private String initialVector;

	public InstanceActivationTask(OperationListener listener, String serialNumber, String deviceCode, String registrationId, String nonce, String initialVector) {
		
		this.listener = listener;
		
		this.serialNumber = serialNumber;
		this.deviceCode = deviceCode;
		this.registrationId = registrationId;
		this.nonce = nonce;
		this.initialVector = initialVector;
		
	}

	@Override
	protected void doInBackground() throws CodedException {
		
		ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
		
		MultiDeviceActivation multiDevice = (MultiDeviceActivation) flow.activationInfo;
		InstanceActivation instanceActivation = multiDevice.getInstanceActivation();
		
		// Works on the value returned by copy(), and the placeholder replacements below are
		// applied to that value before it is sent.
		MessageTemplate requestTemplate = instanceActivation.getActivationRequest().getSettings().copy();
		
		// Fill the request parameters
		TextUtils2.replaceInValues(requestTemplate, "%_SerialNumber_%", serialNumber);
		// Each %_Name_% marker is replaced by the matching constructor argument wherever it
		// appears in the template's values.
		TextUtils2.replaceInValues(requestTemplate, "%_DeviceCode_%", deviceCode);
		TextUtils2.replaceInValues(requestTemplate, "%_RegistrationIdentifier_%", registrationId);
		TextUtils2.replaceInValues(requestTemplate, "%_Nonce_%", nonce);
		TextUtils2.replaceInValues(requestTemplate, "%_InitialVector_%", initialVector);
		
		activationResult = AbstractNetworkManager.getInstance().sendRequest(requestTemplate, instanceActivation);
		
	}
	
	
	@Override
	protected void processResult() throws CodedException {

		String instanceActivationMessage = null;
		// With a null reply, message, challenge and user identifier all stay null, and
		// parseResponse is then called with null.
		if (activationResult != null) {
			instanceActivationMessage = (String) activationResult.get("INSTANCE_ACTIVATION_MESSAGE");
		}
		
		String challenge = null;
		if (activationResult != null) {
			challenge = (String) activationResult.get("CHALLENGE");
		}
		
		// The user identifier is stored before the return code is checked, so it is kept even when
		// the activation message fails.
		String userId = activationResult == null ? null : (String) activationResult.get("USERID");
		if (!StringUtils.isEmpty(userId)) {
			ContextDataManager.addPersistentContextWithOrigin(userId, Type.USER_ID, Origin.SERVER);
		}
		
		MessageResponse sdkResult = DigipassSdk.parseResponse(instanceActivationMessage);
		
		if (sdkResult.getReturnCode() != 0) {
			
			ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
			
			MultiDeviceActivation multiDevice = (MultiDeviceActivation) flow.activationInfo;
			InstanceActivation instanceActivation = multiDevice.getInstanceActivation();
			
			// Uses index 1 for the error, whereas the license registration step uses 0.
			throw new CodedException(PasswordManager.createErrorResultForStatus(instanceActivation, sdkResult.getReturnCode(), (byte)1 ));
			
		}

		
		((ActivationController) FlowManager.getInstance().getCurrentStep()).activateForUser(sdkResult.getMessage(), challenge);

	}

}
