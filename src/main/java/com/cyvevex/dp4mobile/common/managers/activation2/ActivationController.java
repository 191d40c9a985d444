package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.b.errors.OtpException;
import com.cyvevex.credentials.image.CredentialImage;
import com.cyvevex.messages.parsing.CredentialImageParser;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.RandomSource;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationHelper;
import com.cyvevex.dp4mobile.common.managers.activation.AuthenticationHelper;
import com.cyvevex.dp4mobile.common.managers.task.CodeActivationTask;
import com.cyvevex.dp4mobile.common.managers.task.InstanceActivationTask;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.model.config.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.core.storage.InstanceStore;

import java.util.List;

/**
 * Drives the multi-device activation steps, dispatching on view.getState(). activationInfo is cast
 * to MultiDeviceActivation throughout, so any other type throws ClassCastException.
 */
public class ActivationController extends ActivationFlow {

    /**
     * Index of the selected transaction.
     */
    private int selectedIndex = 0;

    /**
     * Constructor of {@link ActivationController}
     *
     * @param listener the {@link OperationListener} of this flow
     */
    public ActivationController(OperationListener listener) {
        super(listener);
        cancelled = false;
    }

    /**
     * selectedIndex is kept for view state 38, which opens the transaction at that index. The
     * default slot is stored and saved before handleLicenseMessage runs, so it remains in storage even if
     * handleLicenseMessage throws.
     */
    public void activateAt(int selectedIndex, ActivationMessage message) {

        this.selectedIndex = selectedIndex;

        //ADD A DEFAULT SLOT BEFORE ACTIVATING
        try {
            ActivationState activationState = new ActivationState();
            activationState.setDefault(true);
            if (AuthPolicy.hasReadyFirstDevice())
                activationState.setType(AuthPolicy.getDeviceType());
            else
                activationState.setType(AuthPolicy.getFallbackType());

            // The new state is handed to the flow manager before it is added to the store and
            // saved.
            FlowManager.getInstance().setSelectedRecord(activationState);

            AbstractStorageManager.getInstance().getState().add(activationState);
            AbstractStorageManager.getInstance().saveStorage();

            handleLicenseMessage(message);
        } catch (CodedException ce) {
            view.onResponse(PopupFactory.messageFromItem(ce));
        }
    }


    @Override
    public void onResultCode(int resultCode) {
        try {
            // A pending signature response takes precedence over every view state and is handled
            // by the parent flow.
            if (waitingForAuth) {
                //RESPONSE TO SIGNATURE REQUEST ==============
                super.onResultCode(resultCode);
            } else if (view.getState() == 38 ||
                    view.getState() == 34 ||
                    view.getState() == 33) {
                // Result code 17 resumes with the license message stored by handleLicenseMessage. Any other
                // code discards the selected record.
                if (resultCode == 17) {
                    startInstanceActivation((ActivationMessage) ContextDataManager.getPersistentContext(ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE));
                } else {
                    if (AuthPolicy.hasReadyFirstDevice()) {
                        InstanceStore instanceStore = AbstractStorageManager.getInstance().getState();
                        // The record is removed while it is still read from getSelectedRecord, and
                        // only then is setSelectedRecord given null. Swapping these steps would
                        // change which record is removed.
                        instanceStore.remove(FlowManager.getInstance().getSelectedRecord());
                        AbstractStorageManager.getInstance().saveStorage();
                        FlowManager.getInstance().setSelectedRecord(null);

                        endStep();
                        FlowManager.getInstance().retryAction();
                    } else
                        returnToStart();
                }
            }

        } catch (CodedException ce) {
            view.onResponse(PopupFactory.messageFromItem(ce));
        }
    }

    @Override
    public void verifyPreconditions() {
        try {
            AbstractStorageManager storageManager = AbstractStorageManager.getInstance();
            FlowManager flowManager = FlowManager.getInstance();
            ActivationState activationState = flowManager.getSelectedRecord();
            InstanceStore instanceStore = storageManager.getState();
            // This check runs before the waitingForAuth and view-state checks. The flag is reset
            // so the next call takes the normal path.
            if (finished) {
                FlowManager.getInstance().attachScreen(view);
                FlowManager.getInstance().restartSession();
                finished = false;
                return;
            }
            // After authentication the selected state becomes confirmed and no longer pending. It
            // is saved before runActivationFlow, and getSelectedRecord must be non-null here.
            if (waitingForAuth) {
                waitingForAuth = false;
                activationState.setPending(false);
                activationState.setPostActivated(true);
                storageManager.saveStorage();
                runActivationFlow();
                return;
            }
            switch (view.getState()) {
                case 33:
                    LicenseActivation licenseActivation = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
                    view.onCompletion(DialogFactory.confirmationSummaryScreen(licenseActivation));
                    break;
                case 34:
                    LicenseActivation licenseActivation2 = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
                    view.onCompletion(DialogFactory.licenseActivationScreen(licenseActivation2));
                    break;
                // State 36 discards the selected record. It then either retries with the ready
                // first device or starts over with a new default slot.
                case 36: {
                    instanceStore.remove(activationState);
                    storageManager.saveStorage();
                    flowManager.setSelectedRecord(null);

                    if (AuthPolicy.hasReadyFirstDevice()) {
                        endStep();
                        flowManager.retryAction();
                    } else {
                        ActivationState tempState = new ActivationState();
                        if (AuthPolicy.hasReadyFirstDevice())
                            tempState.setType(AuthPolicy.getDeviceType());
                        else
                            tempState.setType(AuthPolicy.getFallbackType());
                        tempState.setDefault(true);
                        instanceStore.add(tempState);
                        storageManager.saveStorage();
                        flowManager.setSelectedRecord(tempState);
                        // Clearing the stored codes after the new slot is created keeps
                        // handleLicenseCodes from falling back to values from the discarded
                        // attempt.
                        ContextDataManager.clearPersistentContexts();
                        if (AuthPolicy.hasOtherSlots()) {
                            view.onCompletion(DialogFactory.tokenListScreen());
                        } else {
                            licenseActivation2 = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
                            view.onCompletion(DialogFactory.licenseActivationScreen(licenseActivation2));
                        }
                    }
                    break;
                }
                case 37:
                    // Reads the first stored state, so the store must hold at least one entry here
                    // or get(0) throws IndexOutOfBoundsException. A type-two device clears every
                    // stored state.
                    if (AbstractStorageManager.createDevice(instanceStore.getInstances().get(0)).isTypeTwo()) {
                        instanceStore.getStates().clear();
                        storageManager.saveStorage();
                        view.closeView();

                    } else {
                        // When cancelled, state 37 does nothing further on a non-type-two device.
                        if (!cancelled) {
                            PostActivation postActivation = ((MultiDeviceActivation) activationInfo).getPostActivation();
                            boolean isPending = FlowManager.getInstance().getSelectedRecord().isPending();
                            boolean autoConfirm = postActivation.getResultSettings().isAutoConfirm();
                            // The current step is assumed to be an ActivationController; any other
                            // step type throws ClassCastException.
                            ActivationController controller = (ActivationController) flowManager.getCurrentStep();

                            // With auto-confirm and a non-pending record, the record is dropped.
                            // Otherwise removeDuplicateRecord removes another state bound to the same device.
                            if (autoConfirm && !isPending) {

                                instanceStore.remove(flowManager.getSelectedRecord());
                                storageManager.saveStorage();
                                flowManager.setSelectedRecord(null);

                            } else
                                controller.removeDuplicateRecord();

                            // Retries when a first device is ready or the current controller still
                            // has a previous record. Otherwise a new default slot is created.
                            if (AuthPolicy.hasReadyFirstDevice() || controller.previousRecord != null) {
                                endStep();
                                flowManager.retryAction();

                            } else {
                                //ADD A NEW DEFAULT SLOT
                                ActivationState tempState = new ActivationState();

                                tempState.setDefault(true);
                                if (AuthPolicy.hasReadyFirstDevice())
                                    tempState.setType(AuthPolicy.getDeviceType());
                                else
                                    tempState.setType(AuthPolicy.getFallbackType());
                                instanceStore.add(tempState);
                                storageManager.saveStorage();

                                flowManager.setSelectedRecord(tempState);
                                ContextDataManager.clearPersistentContexts();
                                if (AuthPolicy.hasOtherSlots()) {
                                    view.onCompletion(DialogFactory.tokenListScreen());
                                } else {
                                    licenseActivation2 = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
                                    view.onCompletion(DialogFactory.licenseActivationScreen(licenseActivation2));
                                }
                            }
                        }
                    }
                    break;
                // selectedIndex comes from activateAt, or 0 by default, and must be within the
                // transactions list.
                case 38: {
                    instanceStore.remove(activationState);
                    storageManager.saveStorage();
                    flowManager.setSelectedRecord(null);

                    endStep();
                    // The step is ended before the OTP handler becomes the current step, so the
                    // transaction screen is driven by that handler.
                    SecureTransaction transaction = ((SecureTransaction) ConfigurationManager.getActiveConfig().getApplicationList().getItems().get(selectedIndex));
                    flowManager.setCurrentStep(new OtpMessageHandler(view, selectedIndex));
                    view.onCompletion(DialogFactory.secureTransactionInfoScreen(transaction));

                    break;
                }
                default:
                    super.verifyPreconditions();
                    break;
            }

        } catch (CodedException ce) {
            view.onResponse(PopupFactory.messageFromItem(ce));
        }
    }

    /**
     * Routes each result code by view state. States without a case are ignored.
     */
    @Override
    protected void handleStepCode(int resultCode) {
        try {
            switch (view.getState()) {
                case 21:
                    selectItem(resultCode);
                    break;
                case 32:
                    handleLicenseCodes(resultCode);
                    break;
                case 33:
                    handleCredentialImage(resultCode);
                    break;
                case 34:
                    handleLicenseResponse(resultCode);
                    break;
                case 35:
                    handleInstanceCode(resultCode);
                    break;
                case 36:
                    handleMultiDeviceActivation(resultCode);
                    break;
                case 37:
                    handleInstanceActivation(resultCode);
                    break;
                case 41:
                    returnToStart();
                    break;
                default:
                    break;
            }
        } catch (CodedException ce) {
            if ("CameraPermissionRequired".equals(ce.getCode())) {
                view.onResponse(PopupFactory.messageFromItem(ce, true));
            } else {
                view.onResponse(PopupFactory.messageFromItem(ce));
            }
        }
    }

    /**
     * Processes the license code input form.
     * Reads the entered codes, falls back to the stored ones and starts the license activation.
     *
     * @param resultCode The result code.
     * @throws CodedException Thrown when something did not go as expected.
     */
    private void handleLicenseCodes(int resultCode) throws CodedException {
        // Result code 0 abandons the attempt through returnToStart. Fields 7, 6 and 5 carry the
        // registration ID, authorization code and activation password.
        if (resultCode == 0) {
            returnToStart();
        } else {
            LicenseActivation definition = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
            String registrationId = view.getMessageForCode(7);
            String authorizationCode = view.getMessageForCode(6);
            String activationPassword = view.getMessageForCode(5);

            // Blank entries fall back to values stored earlier by the scanner or autolaunch paths.
            if (StringUtils.isBlank(registrationId))
                registrationId = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.REGISTRATION_ID);
            if (StringUtils.isBlank(authorizationCode))
                authorizationCode = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.AUTHORIZATION_CODE);
            if (StringUtils.isBlank(activationPassword))
                activationPassword = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.ACTIVATION_PASSWORD);

            validateInputs(registrationId, authorizationCode, activationPassword);
            CodeActivationTask activationTask = new CodeActivationTask(view, registrationId, authorizationCode, activationPassword);
            String message = definition.getText("GetLicenseActivationWaitMessage").getText();
            activationTask.execute(CodeActivationTask.class.getName(), message, "GetLicenseActivationWaitMessage");
        }
    }

    /**
     * Processes image captured by the camera.
     * Starts the license activation, or asks for the codes missing from the image.
     *
     * @param resultCode The result code.
     * @throws CodedException Thrown when something did not go as expected.
     */
    private void handleCredentialImage(int resultCode) throws CodedException {
        if (resultCode == 0) {
            returnToStart();
        } else {
            // The definition is read from the flow manager's current step rather than from this
            // controller's activationInfo.
            LicenseActivation definition = ((MultiDeviceActivation) ((ActivationFlow) FlowManager.getInstance().getCurrentStep()).activationInfo).getLicenseActivation();
            CredentialImage image;
            try {
                // Field 12 holds the scanned content. A parse failure is reported as
                // CredentialMessageImageNotValid.
                image = CredentialImageParser.parse(view.getMessageForCode(12));
            } catch (OtpException e) {
                throw new CodedException("CredentialMessageImageNotValid", definition.getErrorTemplate("CredentialMessageImageNotValid").getText());
            }
            String registrationId = null, authorizationCode = null, activationPassword = null, userId = null;
            boolean needsRegistrationId = definition.getLicenseRules().isResultRequired();
            boolean needsAuthorizationCode = definition.getLicenseRules().isResultVisible();
            boolean needsActivationPassword = definition.isIdentifierRequired();
            boolean needsUserId = ConfigurationManager.getInstance().getActivationDefinition().isUserIdentifierEnabled();

            // Only required codes are read from the image. Codes that are not required stay null
            // and can never be reported as missing.
            if (needsRegistrationId)
                registrationId = image.getRegistrationId();
            if (needsAuthorizationCode)
                authorizationCode = image.getAuthorizationCode();
            if (needsActivationPassword)
                activationPassword = image.getActivationPassword();
            if (needsUserId)
                userId = image.getUserId();

            boolean missingRegistrationId = StringUtils.isBlank(registrationId), missingAuthorizationCode = StringUtils.isBlank(authorizationCode),
                    missingActivationPassword = StringUtils.isBlank(activationPassword);

            // A code counts as missing only when it is both required and blank. For example, if
            // needsAuthorizationCode is false, an image without an authorization code gives missingAuthorizationCode = false.
            missingRegistrationId = missingRegistrationId && needsRegistrationId;
            missingAuthorizationCode = missingAuthorizationCode && needsAuthorizationCode;
            missingActivationPassword = missingActivationPassword && needsActivationPassword;

            // All three codes are stored even when null, so handleLicenseCodes's fallbacks see
            // what the scanner gave. The user ID is stored only when non-blank, which leaves any
            // earlier value in place.
            ContextDataManager.addPersistentContextWithOrigin(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
            ContextDataManager.addPersistentContextWithOrigin(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
            ContextDataManager.addPersistentContextWithOrigin(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
            if (!StringUtils.isBlank(userId)) {
                ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
            }

            // Any missing code opens the input screen limited to the missing fields. Otherwise
            // license activation starts at once.
            if (missingRegistrationId || missingAuthorizationCode || missingActivationPassword) {
                view.onCompletion(DialogFactory.codeInputScreen(definition, missingRegistrationId, missingAuthorizationCode, missingActivationPassword));
            } else {
                validateInputs(registrationId, authorizationCode, activationPassword);
                CodeActivationTask activationTask = new CodeActivationTask(view, registrationId, authorizationCode, activationPassword);
                String message = definition.getText("GetLicenseActivationWaitMessage").getText();
                activationTask.execute(CodeActivationTask.class.getName(), message, "GetLicenseActivationWaitMessage");
            }
        }
    }

    /**
     * Processes the scanned license activation message.
     *
     * @param resultCode The result code.
     * @throws CodedException Thrown when something did not go as expected.
     */
    private void handleLicenseResponse(int resultCode) throws CodedException {
        if (resultCode == 0) {
            returnToStart();
        } else {
            // Return code 0 means the scan parsed. Other codes become an error built with type
            // byte 0, whereas handleMultiDeviceActivation passes 0x01.
            MessageResponse response = DigipassSdk.parseResponse(view.getMessageForCode(12));
            if (response.getReturnCode() == 0) {
                ActivationMessage message = response.getMessage();
                handleLicenseMessage(message);
            } else {
                LicenseActivation definition = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
                throw new CodedException(PasswordManager.createErrorResultForStatus(definition, response.getReturnCode(), (byte) 0));
            }
        }
    }

    /**
     * Checks whether the instance may be activated or replaced and continues with the instance activation.
     *
     * @param message The license activation message.
     * @throws CodedException Thrown when something did not go as expected.
     */
    public void handleLicenseMessage(ActivationMessage message) throws CodedException {
        LicenseActivation definition = ((MultiDeviceActivation) activationInfo).getLicenseActivation();

        // The message is stored before the replace popup so that onResultCode can resume with
        // startInstanceActivation when the popup returns result code 17.
        if (ActivationHelper.isSerialActivatedElsewhere(message.identifier)) {
            if (((MultiDeviceActivation) activationInfo).getLicenseActivation().isReplaceAllowed()) {
                ContextDataManager.addPersistentContext(message, ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE);
                view.onRequest(PopupFactory.replaceInstancePopup(definition));
            } else
                throw new CodedException("ReplaceInstanceNotPermitted", definition.getErrorTemplate("ReplaceInstanceNotPermitted").getText());
        } else if (AuthPolicy.canSign() || AuthPolicy.countDevices() <= 1) {
            startInstanceActivation(message);
        } else
            throw new CodedException("MultiInstanceNotPermitted", definition.getErrorTemplate("MultiInstanceNotPermitted").getText());
    }

    /**
     * Starts authentication.
     * Asks for the missing data, or authenticates directly when nothing is missing.
     *
     * @param message   The current message from the SDK.
     * @param challenge The challenge received from the server, or null if none.
     * @throws CodedException Thrown when something did not go as expected.
     */
    public void activateForUser(ActivationMessage message, String challenge) throws CodedException {
        // A challenge is asked for only when none was passed in.
        boolean needsChallenge = AuthPolicy.isDeviceUsable() && StringUtils.isBlank(challenge);
        boolean needsPassword = AuthenticationHelper.isActivationRequired(AbstractStorageManager.getActiveDevice()) && !AuthPolicy.isBiometricUsed();
        String definedUserID = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.USER_ID);
        boolean needsUserId = StringUtils.isBlank(definedUserID) && ConfigurationManager.getInstance().getActivationDefinition().isUserIdentifierEnabled();
        boolean needsPin = ConfigurationManager.getInstance().getActivationDefinition().isLocked();

        // Stored before any branch, so handleInstanceActivation and buildOtpPair can read
        // INSTANCE_ACTIVATION_MESSAGE later, whichever screen is shown.
        ContextDataManager.addPersistentContext(message, ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);

        ExtraActivationData activationData = ((MultiDeviceActivation) activationInfo).getExtraData();
        PostActivation postActivation = ((MultiDeviceActivation) activationInfo).getPostActivation();

        // When challenge or user id, password and PIN all apply, the form is shown with the password
        // flag forced to false. The next branch passes needsPassword as is.
        if ((needsChallenge || needsUserId) && needsPassword && needsPin) {
            view.onCompletion(DialogFactory.challengeFormScreen(activationData, postActivation, false, needsChallenge, needsUserId));
        } else if (needsChallenge || needsUserId || needsPassword) {
            view.onCompletion(DialogFactory.challengeFormScreen(activationData, postActivation, needsPassword, needsChallenge, needsUserId));
        } else {
            // With nothing missing, authentication runs at once. A ProcessException re-runs
            // verifyPreconditions for the current view state.
            try {
                AuthenticationHelper.authenticate((MultiDeviceActivation) activationInfo, message,
                        null, null, definedUserID);
                runActivationFlow();
            } catch (ProcessException ex) {
                verifyPreconditions();
            }
        }
    }

    /**
     * Starts multi-devices instance activation.
     * Generates the activation code and either runs the instance activation task
     * or shows the code to the user.
     *
     * @param message Message sent by the SDK.
     * @throws CodedException Thrown when something did not go as expected.
     */
    private void startInstanceActivation(ActivationMessage message) throws CodedException {
        String otp = AuthenticationHelper.generateOtp(((MultiDeviceActivation) activationInfo).getLicenseActivation(), message);
        InstanceActivation instance = ((MultiDeviceActivation) activationInfo).getInstanceActivation();
        // A flagged instance activation runs a task with the serial, OTP, record name, server
        // nonce and client initial vector taken from context. Otherwise the OTP is shown on
        // screen.
        if (instance.isFlagged()) {
            String id = FlowManager.getInstance().getSelectedRecord().getName();
            String clientInitialVector = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
            String serverNonce = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
            InstanceActivationTask activationTask = new InstanceActivationTask(view, message.identifier, otp, id, serverNonce, clientInitialVector);
            String messageWait = instance.getText("GetInstanceActivationWaitMessage").getText();
            activationTask.execute(InstanceActivationTask.class.getName(), messageWait, "GetInstanceActivationWaitMessage");
        } else {
            view.onCompletion(DialogFactory.instanceCodeScreen(instance, otp));
        }
    }

    /**
     * Shows the instance activation screen.
     *
     * @param resultCode The result code.
     * @throws CodedException Thrown when something did not go as expected.
     */
    private void handleInstanceCode(int resultCode) throws CodedException {
        if (resultCode == 0) {
            returnToStart();
        } else {
            view.onCompletion(DialogFactory.instanceActivationScreen(((MultiDeviceActivation) activationInfo).getInstanceActivation()));
        }
    }

    /**
     * Processes instance activation images captured by the camera.
     * Only multi-device instance activation messages are accepted; they trigger the authentication step.
     *
     * @param resultCode The result code.
     * @throws CodedException Thrown when something did not go as expected.
     */
    private void handleMultiDeviceActivation(int resultCode) throws CodedException {
        if (resultCode == 0) {
            returnToStart();
        } else {
            MessageResponse response = DigipassSdk.parseResponse(view.getMessageForCode(12));
            if (response.getReturnCode() == 0) {
                ActivationMessage message = response.getMessage();
                // Only messages with kind 0x01 are accepted here. Any other kind is rejected as an
                // invalid image.
                if (message.kind == 0x01) {
                    activateForUser(message, null);
                } else {
                    InstanceActivation definition = ((MultiDeviceActivation) activationInfo).getInstanceActivation();
                    throw new CodedException("MultiDeviceInstanceActivationMessageImageNotValid", definition.getErrorTemplate("MultiDeviceInstanceActivationMessageImageNotValid").getText());
                }
            } else {
                InstanceActivation definition = ((MultiDeviceActivation) activationInfo).getInstanceActivation();
                throw new CodedException(PasswordManager.createErrorResultForStatus(definition, response.getReturnCode(), (byte) 0x01));
            }
        }
    }

    /**
     * Processes the instance activation form.
     * Usually, it will trigger the authentication step. Sometimes,
     * it will trigger the challenge form to get the missing data.
     *
     * @param resultCode The result code.
     * @throws CodedException Thrown when something did not go as expected.
     */
    private void handleInstanceActivation(int resultCode) throws CodedException {
        if (resultCode == 0) {
            returnToStart();
        } else {
            String password = view.getMessageForCode(2);
            String challenge = view.getMessageForCode(11);
            String userId = view.getMessageForCode(4);
            String pin;
            if (ConfigurationManager.getInstance().getActivationDefinition().isLocked()) {
                // When a PIN is required and isSinglePasswordField is true, the value of field 2, the same
                // field read as the password, is used as the PIN.
                if (!AuthPolicy.isSinglePasswordField())
                    pin = view.getMessageForCode(14);
                else
                    pin = password;
            } else
                pin = null;
            // Only null falls back to the stored challenge; an empty string from the form is kept
            // as entered. The same applies to the user ID below.
            if (challenge == null) {
                challenge = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.CHALLENGE);
            }

            if (userId == null) {
                userId = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.USER_ID);
            }

            ExtraActivationData activationData = ((MultiDeviceActivation) activationInfo).getExtraData();
            PostActivation postActivation = ((MultiDeviceActivation) activationInfo).getPostActivation();

            // When the policy makes a user ID mandatory, it is checked after the context
            // fallback.
            if (AuthPolicy.isUserIdMandatory() && StringUtils.isBlank(userId)) {
                throw new CodedException("UserIdentifierEmpty", activationData.getErrorTemplate("UserIdentifierEmpty").getText());
            }

            ActivationDefinition options = ConfigurationManager.getInstance().getActivationDefinition();
            boolean needsPassword = AuthenticationHelper.isActivationRequired(AbstractStorageManager.getActiveDevice());
            // The challenge form is offered only when no password was entered and the device is not
            // used.
            boolean askPassword = needsPassword && password == null && !AuthPolicy.isBiometricUsed();

            // Before the form is shown again, a non-blank challenge and user ID are stored. The
            // next pass then finds them through the null fallbacks above.
            if (askPassword && options.isLocked()) {

                if (!StringUtils.isBlank(challenge))
                    ContextDataManager.addPersistentContextWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);

                if (!StringUtils.isBlank(userId))
                    ContextDataManager.addPersistentContext(userId, ContextDataManager.Type.USER_ID);

                view.onCompletion(DialogFactory.challengeFormScreen(activationData, postActivation, true, false, false));
            } else {
                try {
                    ActivationMessage message = (ActivationMessage) ContextDataManager.getPersistentContext(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
                    AuthenticationHelper.authenticate((MultiDeviceActivation) activationInfo,
                            message, password, pin, userId);
                    runActivationFlow();
                } catch (ProcessException ex1) {
                    verifyPreconditions();
                }
            }
        }
    }

    /**
     * Processes the license codes and the user ID.
     * Starts the license activation, or asks for the missing codes.
     *
     * @param registrationId The registration ID.
     * @param authorizationCode The authorization code.
     * @param activationPassword The activation password.
     * @param userId The user ID.
     * @throws CodedException Thrown when something did not go as expected.
     */
    @Override
    public void sendResult(String registrationId, String authorizationCode, String activationPassword, String userId) throws CodedException {
        // All four values are stored with AUTOLAUNCH origin, blank ones included; unlike the
        // scanner path, a blank user ID is stored too.
        prepareDevice();
        LicenseActivation definition = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
        boolean missingRegistrationId, missingAuthorizationCode, missingActivationPassword;
        boolean needsRegistrationId = definition.getLicenseRules().isResultRequired();
        boolean needsAuthorizationCode = definition.getLicenseRules().isResultVisible();
        boolean needsActivationPassword = definition.isIdentifierRequired();

        missingRegistrationId = StringUtils.isBlank(registrationId) && needsRegistrationId;
        missingAuthorizationCode = StringUtils.isBlank(authorizationCode) && needsAuthorizationCode;
        missingActivationPassword = StringUtils.isBlank(activationPassword) && needsActivationPassword;

        ContextDataManager.addPersistentContextWithOrigin(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH);
        ContextDataManager.addPersistentContextWithOrigin(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
        ContextDataManager.addPersistentContextWithOrigin(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.AUTOLAUNCH);
        ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);

        if (missingRegistrationId || missingAuthorizationCode || missingActivationPassword) {
            view.onCompletion(DialogFactory.codeInputScreen(definition, missingRegistrationId, missingAuthorizationCode, missingActivationPassword));
        } else {
            // Calls the three-argument overload, not this method.
            validateInputs(registrationId, authorizationCode, activationPassword);
            CodeActivationTask task = new CodeActivationTask(view, registrationId, authorizationCode, activationPassword);
            String message = definition.getText("GetLicenseActivationWaitMessage").getText();
            task.execute(CodeActivationTask.class.getName(), message, "GetLicenseActivationWaitMessage");
        }
    }

    /**
     * Shows the license activation screen.
     *
     * @throws CodedException Thrown when something did not go as expected.
     */
    public void showLicenseActivationScreen() throws CodedException {
        prepareDevice();
        view.onCompletion(DialogFactory.licenseActivationScreen(((MultiDeviceActivation) activationInfo).getLicenseActivation()));
    }

    @Override
    protected void proceed() {
        updateStatus();
        LicenseActivation definition = ((MultiDeviceActivation) activationInfo).getLicenseActivation();
        if (definition.isReplaceAllowed()) {
            // License mode 1 goes to the summary screen. Other modes ask for codes or start the
            // task with null codes.
            if (definition.getLicenseRules().getMode() == 1) {
                view.onCompletion(DialogFactory.confirmationSummaryScreen(definition));
            } else {
                if (AuthPolicy.isDeviceSettingsValid(false)) {
                    boolean needsRegistrationId = definition.getLicenseRules().isResultRequired();
                    boolean needsAuthorizationCode = definition.getLicenseRules().isResultVisible();
                    boolean needsActivationPassword = definition.isIdentifierRequired();
                    view.onCompletion(DialogFactory.codeInputScreen(definition, needsRegistrationId, needsAuthorizationCode, needsActivationPassword));
                } else {
                    CodeActivationTask task = new CodeActivationTask(view, null, null, null);
                    String message = definition.getText("GetLicenseActivationWaitMessage").getText();
                    task.execute(CodeActivationTask.class.getName(), message, "GetLicenseActivationWaitMessage");
                }
            }
        } else {
            view.onCompletion(DialogFactory.licenseActivationScreen(definition));
        }
    }

    @Override
    protected String[] buildOtpPair() throws CodedException {
        PostActivation flow = activationInfo.getPostActivation();

        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        // The retry count is used as the slot id for the signature. If that slot's layout is not
        // valid, the pair comes from the parent flow instead.
        int signatureId = flow.getRetryCount();

        if (RandomSource.isValidLayout(device.findSlot(signatureId))) {
            // Biometric data for the active device is signed when AuthPolicy.isBiometricUsed() holds;
            // otherwise the text of field 2 is used.
            CredentialPair pair = PasswordManager.generateSignedResponse(AuthPolicy.isBiometricUsed() ?
                            AbstractBiometricManager.getInstance().getBiometricData(device.getName()) : view.getMessageForCode(2),
                    (ActivationMessage) ContextDataManager.getPersistentContext(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE),
                    signatureId,
                    flow,
                    false);
            return new String[]{pair.getFirst(), pair.getSecond()};
        } else {
            return super.buildOtpPair();
        }
    }

    @Override
    protected MessageTemplate createRequest(String name, String value) {
        return AuthenticationHelper.buildRequestTemplate(activationInfo, name, value);
    }

    @Override
    public void removeDuplicateRecord() throws CodedException {

        String deviceName = AbstractStorageManager.getActiveDevice().getName();
        InstanceStore model = AbstractStorageManager.getInstance().getState();
        List<ActivationState> list = model.getStates();
        // indexOf returns -1 when the selected record is not in the list; then no entry is skipped
        // by the i != index test.
        int index = list.indexOf(FlowManager.getInstance().getSelectedRecord());
        ActivationState temp = null;
        // removes another activation state bound to the same device
        for (int i = 0; i < list.size() && temp == null; i++) {
            if (i != index)
                if (AbstractStorageManager.createDevice(list.get(i)).getName().compareTo(deviceName) == 0)
                    temp = list.get(i);

            if (temp != null) {
                AbstractStorageManager.getInstance().getState().remove(temp);
                AbstractStorageManager.getInstance().saveStorage();
            }
        }
    }

    /**
     * The selected record is removed and saved first, so the device count and slot checks below
     * see the store without it.
     */
    protected void returnToStart() throws CodedException {
        // Remove the failed ActivationState from Storage before continuing.
        AbstractStorageManager.getInstance().getState().remove(FlowManager.getInstance().getSelectedRecord());
        AbstractStorageManager.getInstance().saveStorage();
        FlowManager.getInstance().setSelectedRecord(null);

        boolean canContinue = AuthPolicy.hasOtherSlots();
        // Counted after the selected record has been removed and saved.
        boolean firstDevice = (AuthPolicy.countDevices() == 0);

        // Ending branches: with a previous record the flow reports success. Without one, if devices
        // remain, it retries when a first device is ready or sends the pending message otherwise.
        // With no devices left the view restarts.
        if (!canContinue || (!firstDevice && previousRecord == null)) {
            if (previousRecord != null) {
                endStep();
                FlowManager.getInstance().sendSuccess();
            } else if (AuthPolicy.hasReadyFirstDevice() && AuthPolicy.countDevices() > 0) {
                endStep();
                FlowManager.getInstance().retryAction();
            } else if (!AuthPolicy.hasReadyFirstDevice() && AuthPolicy.countDevices() > 0) {
                endStep();
                FlowManager.getInstance().sendPendingMessage();
            } else
                view.closeView();
        } else {
            // The previous record is dropped so that later calls treat this flow as having none. A fresh
            // default slot replaces the removed one.
            previousRecord = null;
            ActivationState activationState = new ActivationState();
            activationState.setDefault(true);
            if (AuthPolicy.hasReadyFirstDevice())
                activationState.setType(AuthPolicy.getDeviceType());
            else
                activationState.setType(AuthPolicy.getFallbackType());
            FlowManager.getInstance().setSelectedRecord(activationState);

            AbstractStorageManager.getInstance().getState().add(activationState);
            AbstractStorageManager.getInstance().saveStorage();
            // Stored codes and messages are cleared so the new slot starts without values from the
            // failed attempt.
            ContextDataManager.clearPersistentContexts();

            view.onCompletion(DialogFactory.tokenListScreen());
        }
    }


}
