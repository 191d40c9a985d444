/*
 * Runs the standard activation exchange on the worker thread and then decides which screen comes
 * next. doInBackground picks one of two request builders based on AuthPolicy.isSettingEnabled()
 * and stores the server reply in result. In the first branch it also stores the session data.
 * processResult takes the same branch so the matching completion helper receives those values. It
 * then reads the server-origin activation data and user identifier from persistent context to
 * choose between a counter screen, a user identifier screen, or activating directly with stored
 * data.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.crypto.envelope.model.SessionData;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.LayoutDescriptor;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.activation.StandardActivationHelper;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationService;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepHandler;
import com.cyvevex.digipass.sdk.responses.SdkStatus;

import java.util.Hashtable;

/**
 * Class used to perform activation asynchronously.
 */
public class ActivationTask extends ErrorHandlingTask {
	
	/**
	 * Server reply written by doInBackground and read by processResult, which BackgroundTask runs
	 * afterwards on the same thread.
	 */
	Hashtable<String, Object> result;
	
	/**
	 * Set only in the AuthPolicy.isSettingEnabled() branch and consumed by
	 * ActivationService.completeActivation, so the setting must give the same answer in both
	 * methods or this is still null when completion needs it.
	 */
	SessionData sessionData;
	
	private String activationPassword;
	private String registrationId;
	private String authorizationCode;

	/**
	 * Only stores the inputs; nothing is sent until execute starts the worker thread.
	 */
	public ActivationTask(OperationListener listener, String registrationId, String authorizationCode, String activationPassword) {
		this.listener = listener;
		this.registrationId = registrationId;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
	}

	
	@Override
	protected void doInBackground() throws CodedException {
		
		// The current flow step must be an ActivationFlow whose activationInfo is a
		// StandardActivationItem, or these casts throw ClassCastException, which BackgroundTask
		// routes to handleError.
		ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();

		StandardActivation activation = ((StandardActivationItem) (flow.activationInfo)).getStandardActivation();

		if (AuthPolicy.isSettingEnabled()) {
			// Session data is derived from the activation password and kept so processResult can
			// complete with the same instance. The request also carries whether the selected
			// record is primary.
			sessionData = ActivationService.createSessionData(activationPassword);
			
			MessageTemplate request = ActivationService.createActivationRequest(registrationId, authorizationCode, sessionData, FlowManager.getInstance().getSelectedRecord().isPrimary());
			result = AbstractNetworkManager.getInstance().sendRequest(request, activation);
		} else {
			// Without the setting, a nonce request is built from the password directly and no
			// session data is kept.
			MessageTemplate requestTemplate = StandardActivationHelper.buildNonceRequest(registrationId, authorizationCode, activationPassword);
			result = AbstractNetworkManager.getInstance().sendRequest(requestTemplate, activation);
		}
	}


	@Override
	protected void processResult() throws CodedException {
		
		// Must mirror the branch taken in doInBackground, because each completion helper expects
		// the reply format of its own request.
		if (AuthPolicy.isSettingEnabled()) {
			ActivationService.completeActivation(result, registrationId, sessionData, FlowManager.getInstance().getSelectedRecord().isPrimary());
		} else {
			StandardActivationHelper.completeActivation(result, registrationId);
		}
		
		ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
		StandardActivationItem activationItem = (StandardActivationItem) (flow.activationInfo);
		StandardActivation activation  = activationItem.getStandardActivation();
		ExtraActivationData extraActivationData = activationItem.getExtraData();

		try {
			// Both values are read with SERVER origin. DigipassDevice is built from the activation
			// data, and its challenge support and password length drive the screen choice below.
			String fullActivationData = (String) ContextDataManager.getPersistentContextWithOrigin(Type.FULL_ACTIVATION_DATA, Origin.SERVER);
			String userIdentifier = (String) ContextDataManager.getPersistentContextWithOrigin(Type.USER_ID, Origin.SERVER);

			DigipassDevice device = new DigipassDevice(fullActivationData);

			boolean counterSync = AuthPolicy.isDigitalEnabled();
			// scalaMode is true only when the app setting is enabled and no user identifier came
			// from the server. For example, an enabled setting with an empty USER_ID gives true.
			boolean scalaMode = ConfigurationManager.getActiveConfig().getAppSettings().isEnabled() && StringUtils.isEmpty(userIdentifier);
			
			// A device with a challenge, counter sync on and scalaMode off gets the counter
			// screen. A device without a challenge and with scalaMode off activates straight from
			// stored data. Every other case, such as a challenge device with counter sync off,
			// gets the user identifier screen.
			if ( device.hasChallenge() && counterSync && !scalaMode )
			{
				LayoutDescriptor dialog = DialogFactory.counterScreen(extraActivationData, userIdentifier, device.hasChallenge(),
						device.getPasswordLength());
				listener.onCompletion(dialog);
			}
			// Counter sync is disabled, the device doesn't support
			// challenge/response mode or scala mode is on
			else
			{
				if ( ! device.hasChallenge() && ! scalaMode)
				{
					((ActivationStepHandler) FlowManager.getInstance().getCurrentStep()).activateWithStoredData();
				}
				else
				{
					LayoutDescriptor dialog = DialogFactory.userIdentifierScreen(activationItem, userIdentifier,
							device.hasChallenge(), device.getPasswordLength(), scalaMode);
					listener.onCompletion(dialog);
				}
			}

		} catch (ErrorCodeException e) {
			// An ErrorCodeException from the device parsing or the screen builders inside the try
			// is turned into a CodedException with index 0 for this activation, keeping the
			// original as cause.
			throw new CodedException(PasswordManager.createErrorResultWithIndex(activation, new SdkStatus(e.code),
					0x00), e);
		}
	}

}
