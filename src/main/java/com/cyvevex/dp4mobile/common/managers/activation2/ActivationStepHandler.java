/*
 * Runs the standard activation screens. handleStepCode picks a handler from the view state. Each
 * handler reads the view's fields or values stored earlier, stores what it accepts in
 * ContextDataManager under an origin (UI, SCANNER, SERVER or AUTOLAUNCH), and then shows the next
 * dialog through view.onCompletion, falls back, or starts activation. Values saved by one handler
 * are read back by another: handleActivationForm and submitActivationData store UI values that
 * activateWithChallenge and finishScannedActivation later look up in the UI and SCANNER origins.
 * The inherited cancelled flag is set when password validation fails and is checked by
 * verifyPreconditions. Each CodedException is shown as a popup by handleStepCode or
 * verifyPreconditions.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.b.errors.OtpException;
import com.cyvevex.credentials.image.CredentialImage;
import com.cyvevex.digipass.sdk.responses.SdkStatus;
import com.cyvevex.messages.parsing.CredentialImageParser;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.ServerResponseParser;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationHelper;
import com.cyvevex.dp4mobile.common.managers.activation.StandardActivationHelper;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationService;
import com.cyvevex.dp4mobile.common.managers.task.ActivationTask;

import java.util.Hashtable;

/**
 * Uses the ActivationFlow fields view, activationInfo, cancelled, online, activationRequested,
 * finished and reuseSession. activationInfo is cast to StandardActivationItem at every place it is
 * read, so this handler expects that type.
 */
public class ActivationStepHandler extends ActivationFlow {

    /**
     * Only passes the listener to ActivationFlow; the handler sets no state of its own.
     */
    public ActivationStepHandler(OperationListener listener) {
        super(listener);
    }

    /**
     * The handler is chosen by view.getState(), not by resultCode. resultCode is passed through so
     * each handler can decide what 0 means; six of the shown handlers call fallback on 0. A state
     * with no case does nothing and raises no error.
     */
    @Override
    protected void handleStepCode(int resultCode) {
        try {
            switch (view.getState()) {
                case 9:
                    handleActivationForm(resultCode);
                    break;
                case 15:
                    submitActivationData(resultCode);
                    break;
                case 10:
                    requestActivationData(resultCode);
                    break;
                case 11:
                    processCredentialImage(resultCode);
                    break;
                case 12:
                    activateFromFullData(resultCode);
                    break;
                case 41:
                    // fallback ignores resultCode, so state 41 takes the same path whatever the
                    // view returned.
                    fallback();
                    break;
                case 21:
                    selectItem(resultCode);
                    break;
                case 16:
                    parseQrPayload(resultCode);
                    break;
                case 28:
                    activateWithChallenge(resultCode);
                    break;
                case 29:
                    checkUserIdThenActivate(resultCode);
                    break;
                case 30:
                    finishScannedActivation(resultCode);
                    break;
            }
        } catch (CodedException cE) {
            // CameraPermissionRequired uses the two-argument messageFromItem with true; every
            // other code uses the one-argument form. Exceptions other than CodedException are not
            // caught here.
            if ("CameraPermissionRequired".equals(cE.getCode())) {
                view.onResponse(PopupFactory.messageFromItem(cE, true));
            } else {
                view.onResponse(PopupFactory.messageFromItem(cE));
            }
        }
    }

    /**
     * updateStatus runs first. A confirmed definition either shows a result screen, when
     * AuthPolicy.isDeviceSettingsValid(true) holds, or starts an ActivationTask. An unconfirmed
     * definition picks the summary, the reactivation counter or an empty activation form.
     */
    @Override
    protected void proceed() {
        updateStatus();
        StandardActivationItem activation = (StandardActivationItem) activationInfo;
        StandardActivation def = activation.getStandardActivation();
        if (def.isConfirmed()) {
            if (AuthPolicy.isDeviceSettingsValid(true)) {
                // Output type 1 shows the event screen built from the whole item. Any other type
                // shows the default identifier screen built from the definition alone.
                if (def.getOutputSettings().getType() == 1) {
                    view.onCompletion(DialogFactory.eventScreen(activation));
                } else {
                    view.onCompletion(DialogFactory.identifierDefaultScreen(def));
                }
            } else {
                // The three nulls take the registration id, authorization code and activation
                // password positions, the same positions that requestActivationData and
                // processCredentialImage fill.
                ActivationTask task = new ActivationTask(view, null, null, null);
                String message = def.getMessage("GetActivationDataWaitMessage").getText();
                task.execute(ActivationTask.class.getName(), message, "GetActivationDataWaitMessage");
            }
            // Returning here keeps the unconfirmed branches below from calling view.onCompletion a
            // second time.
            return;
        }
        // Option kind 0 goes straight to the summary. For any other kind, a locked FlowManager
        // shows the reactivation counter, and an unlocked one shows the activation form.
        if (def.getOptionSettings().getKind() == 0) {
            view.onCompletion(DialogFactory.activationSummaryScreen(activation));
        } else if (FlowManager.getInstance().isLocked()) {
            view.onCompletion(DialogFactory.reactivationCounterScreen(activation));
        } else {
            // The six nulls leave each prefilled field empty, and false fills the last flag. These
            // are the positions that finishScannedActivation and parseQrPayload fill with stored
            // or scanned values.
            view.onCompletion(DialogFactory.activationFormScreen(activation, null, null, null, null, null, null, false));
        }
    }

    /**
     * When AuthPolicy.isSignatureReady is true, only otps[0] is filled and otps[1] stays null. The
     * password comes from view code 2 and the challenge from view code 11.
     */
    @Override
    protected String[] buildOtpPair() throws CodedException {
        if (AuthPolicy.isSignatureReady()) {
            String password = view.getMessageForCode(2);
            String challenge = view.getMessageForCode(11);
            // Only null triggers the context lookup; an empty string from the view is kept as the
            // challenge. The lookup covers the SERVER, UI and SCANNER origins.
            if (challenge == null) {
                challenge = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[]{ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
            }
            String[] otps = new String[2];
            otps[0] = PasswordManager.generateOtp(password, challenge);
            return otps;
        }
        // In any other case, ActivationFlow builds the pair.
        return super.buildOtpPair();
    }

    /**
     * The initial vector and encrypted server nonce stored by earlier steps are read here and
     * passed, with reuseSession, into the signature request.
     */
    @Override
    protected MessageTemplate createRequest(String otp, String challenge) {
        String iv = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
        String serverNonce = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
        return StandardActivationHelper.buildSignatureRequest(otp, challenge, iv, serverNonce, reuseSession);
    }

    /**
     * Under a restricted policy the persisted contexts are cleared and the token list is shown.
     * Without an active dual-mode device the flow returns to the previous record. A dual-mode device ends this
     * step and reports success.
     */
    protected void fallback() throws CodedException {
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        if (AuthPolicy.isRestricted()) {
            ContextDataManager.clearPersistentContexts();
            view.onCompletion(DialogFactory.tokenListScreen());
        } else if ((device == null) || (!device.isDualMode())) {
            returnToPreviousRecord();
        } else {
            endStep();
            FlowManager.getInstance().sendSuccess();
        }
    }

    /**
     * resultCode 0 falls back. Otherwise the entered values are checked, then either saved for
     * reactivation or used to activate at once.
     */
    private void handleActivationForm(int resultCode) throws CodedException {
        if (resultCode == 0) {
            fallback();
        } else {
            // Each field is read from the view by its code, and none is trimmed. Only erc is
            // changed before the checks run.
            String serialNumber = view.getMessageForCode(9);
            String password = view.getMessageForCode(2);
            String confirmation = view.getMessageForCode(14);
            String userId = view.getMessageForCode(4);
            String activationCode = view.getMessageForCode(3);
            String erc = view.getMessageForCode(8);
            String challenge = view.getMessageForCode(11);
            // Upper-cased only when StringUtils.isEmpty is false for it; otherwise passed on as read.
            if (!StringUtils.isEmpty(erc)) {
                erc = erc.toUpperCase();
            }
            DigipassDevice device = AbstractStorageManager.getActiveDevice();
            StandardActivation activation = ((StandardActivationItem) activationInfo).getStandardActivation();
            // The checks run in this order: serial length, serial against the device, serial not
            // already activated, activation code, user identifier, challenge. The first helper
            // that throws ends the method through handleStepCode's popup, and nothing has been
            // stored at that point.
            StandardActivationHelper.checkSerialNumberLength(activation, serialNumber, activation.getOptionSettings().isLongSerialNumber());
            StandardActivationHelper.checkSerialNumber(device, activation, serialNumber);
            // A 10-character serial is checked as entered. Any other length is prefixed with the
            // first three characters of the active device's name. For example, a 7-character entry
            // is checked as a 10-character value.
            ActivationHelper.checkSerialNotActivated(serialNumber.length() == 10 ? serialNumber : device.getName().substring(0, 3) + serialNumber, activation);
            StandardActivationHelper.checkActivationCode(activation, device, activationCode);
            ExtraActivationData activationData = ((StandardActivationItem) activationInfo).getExtraData();
            StandardActivationHelper.validateUserIdentifier(activationData, userId);
            ActivationHelper.validateChallenge(device, challenge);
            // Reactivation needs both the digital policy and a challenge on the active device. In
            // that case the values are stored for activateWithChallenge, and the password is not
            // validated here.
            boolean reActivation = AuthPolicy.isDigitalEnabled() && AbstractStorageManager.getActiveDevice().hasChallenge();
            if (reActivation) {
                // Unlike submitActivationData, these five values are stored even when empty.
                // Password and confirmation are not stored; activateWithChallenge reads them from
                // the view again.
                ContextDataManager.addPersistentContextWithOrigin(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
                ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
                ContextDataManager.addPersistentContextWithOrigin(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
                ContextDataManager.addPersistentContextWithOrigin(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
                ContextDataManager.addPersistentContextWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
                view.onCompletion(DialogFactory.reactivationScreen(activationData));
            } else {
                // cancelled is cleared before validation and set again only if validatePassword
                // throws. verifyPreconditions skips its state 28 and 29 work while cancelled is
                // true. The exception is rethrown so handleStepCode still shows the popup.
                cancelled = false;
                try {
                    ActivationHelper.validatePassword(device, password, confirmation, activationData);
                } catch (CodedException cE) {
                    cancelled = true;
                    throw cE;
                }
                activateDeviceWith(serialNumber, password, confirmation, userId, activationCode, erc, challenge);
            }
        }
    }

    /**
     * Reads the values handleActivationForm saved, looking them up in the UI and scanner origins.
     */
    private void activateWithChallenge(int resultCode) throws CodedException {
        String serialNumber = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.SERIAL_NUMBER, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String userId = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.USER_ID, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String activationCode = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.ACTIVATION_CODE, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String storedErc = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.ERC, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String challenge = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        // The stored ERC is upper-cased again. handleActivationForm stores it upper-cased, but
        // parseQrPayload stores the scanned ERC as read.
        String erc = !StringUtils.isEmpty(storedErc) ? storedErc.toUpperCase() : storedErc;
        // resultCode 0 shows the activation screen again, prefilled with the saved values.
        if (resultCode == 0) {
            // verifyPreconditions calls activateWithChallenge(0) for view state 28 when cancelled
            // is false, and that call lands in this branch.
            view.onCompletion(DialogFactory.activationSummaryScreen((StandardActivationItem) activationInfo, serialNumber, activationCode, erc, userId, challenge));
            return;
        }
        // Password and confirmation come only from the current view; neither is stored in or read
        // from context.
        String password = view.getMessageForCode(2);
        String confirmation = view.getMessageForCode(14);
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        ExtraActivationData activationData = ((StandardActivationItem) activationInfo).getExtraData();
        // cancelled is handled the same way as in handleActivationForm: a failed validatePassword
        // sets it before the error reaches the popup.
        cancelled = false;
        try {
            ActivationHelper.validatePassword(device, password, confirmation, activationData);
        } catch (CodedException cE) {
            cancelled = true;
            throw cE;
        }
        // The arguments are positional and go unchanged to StandardActivationHelper.activateDevice, so
        // their order here decides which value fills which parameter.
        activateDeviceWith(serialNumber, password, confirmation, userId, activationCode, erc, challenge);
    }

    /**
     * Shared by handleActivationForm and activateWithChallenge. runActivationFlow runs only if
     * activateDevice returns without throwing.
     */
    private void activateDeviceWith(String serialNumber, String password, String confirmation, String userId, String activationCode, String erc, String challenge) throws CodedException {
        StandardActivationHelper.activateDevice(serialNumber, password, confirmation, userId, activationCode, erc, challenge);
        runActivationFlow();
    }

    /**
     * resultCode 0 falls back. On reactivation (the digital policy plus a challenge on the active
     * device), the typed values are stored under UI and the authorization screen follows.
     * Otherwise activateFromInputs reads the same view codes and activates at once.
     */
    private void submitActivationData(int resultCode) throws CodedException {
        if (resultCode == 0) {
            fallback();
            return;
        }
        boolean reActivation = AuthPolicy.isDigitalEnabled() && AbstractStorageManager.getActiveDevice().hasChallenge();
        if (reActivation) {
            String serialNumber = view.getMessageForCode(9);
            String userId = view.getMessageForCode(4);
            String activationCode = view.getMessageForCode(3);
            String erc = view.getMessageForCode(8);
            String challenge = view.getMessageForCode(11);
            // Code 5 is read here as the activation password. This differs from code 2, which
            // handleActivationForm reads as the password.
            String pass = view.getMessageForCode(5);
            if (!StringUtils.isEmpty(erc)) {
                erc = erc.toUpperCase();
            }
            ExtraActivationData extra = ((StandardActivationItem) activationInfo).getExtraData();
            boolean userIdMandatory = AuthPolicy.isUserIdMandatory();
            // An empty user id is rejected only when the policy makes it mandatory. The message
            // text comes from the extra data's UserIdentifierEmpty entry.
            if (StringUtils.isEmpty(userId) && userIdMandatory) {
                throw new CodedException("UserIdentifierEmpty", extra.getMessage("UserIdentifierEmpty").getText());
            }
            // Only values for which StringUtils.isEmpty is false are stored.
            if (!StringUtils.isEmpty(serialNumber)) {
                ContextDataManager.addPersistentContextWithOrigin(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
            }
            if (!StringUtils.isEmpty(userId)) {
                ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
            }
            if (!StringUtils.isEmpty(activationCode)) {
                ContextDataManager.addPersistentContextWithOrigin(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
            }
            if (!StringUtils.isEmpty(erc)) {
                ContextDataManager.addPersistentContextWithOrigin(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
            }
            if (!StringUtils.isEmpty(challenge)) {
                ContextDataManager.addPersistentContextWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
            }
            if (!StringUtils.isEmpty(pass)) {
                ContextDataManager.addPersistentContextWithOrigin(pass, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
            }
            // finishScannedActivation reads these same six types back from the UI and SCANNER
            // origins.
            view.onCompletion(DialogFactory.authorizationScreen((StandardActivationItem) activationInfo));
        } else {
            activateFromInputs();
        }
    }

    /**
     * All six stored values are read first, but only the resultCode 0 branch uses them, to prefill
     * the form. The other branch reads the view again inside activateFromInputs.
     */
    private void finishScannedActivation(int resultCode) throws CodedException {
        String serialNumber = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.SERIAL_NUMBER, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String userId = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.USER_ID, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String activationCode = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.ACTIVATION_CODE, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String erc = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.ERC, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String challenge = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        String pass = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.ACTIVATION_PASSWORD, new ContextDataManager.Origin[]{ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
        if (resultCode == 0) {
            ActivationDefinition definition = ConfigurationManager.getActiveConfig().getActivationDefinition();
            // The definition comes from FlowManager's current step, cast to ActivationFlow. The
            // form below uses this instance's activationInfo instead.
            StandardActivation activation = ((StandardActivationItem) ((ActivationFlow) FlowManager.getInstance().getCurrentStep()).activationInfo).getStandardActivation();
            // A user id stored under SCANNER counts as registered. Only a locked activation
            // definition without one needs the user id form.
            boolean isRegistered = ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER) != null;
            boolean isBiometric = activation.isBiometricEnabled();
            boolean userIdFormNeeded = definition.isLocked() && !isRegistered;
            boolean optionsDisabled = activation.getOptionSettings().isDisabled();
            // Any one of the three conditions shows the form, prefilled with the stored values.
            // For example, with biometric off, options enabled, a locked definition and no scanner
            // user id, the form is shown with isRegistered false. If none of the three holds, the
            // step falls back.
            if (isBiometric || userIdFormNeeded || optionsDisabled) {
                view.onCompletion(DialogFactory.activationFormScreen((StandardActivationItem) activationInfo, serialNumber, activationCode, pass, userId, erc, challenge, isRegistered));
            } else {
                fallback();
            }
        } else {
            // Any resultCode other than 0 activates from the current view inputs, with the scanner
            // values as backup.
            activateFromInputs();
        }
    }

    /**
     * resultCode 0 falls back. Otherwise four view fields are merged with the scanner values, the
     * first three are validated, and an ActivationTask is started.
     */
    private void requestActivationData(int resultCode) throws CodedException {
        if (resultCode == 0) {
            fallback();
            return;
        }
        // The definition comes from FlowManager's current step, not from this instance's
        // activationInfo.
        StandardActivation activation = ((StandardActivationItem) ((ActivationFlow) FlowManager.getInstance().getCurrentStep()).activationInfo).getStandardActivation();
        String registrationId = view.getMessageForCode(7);
        String auth = view.getMessageForCode(6);
        String pass = view.getMessageForCode(5);
        String userId = view.getMessageForCode(4);
        // A field entered in the view is stored under the UI origin and used. When StringUtils.isEmpty is true
        // for it, the scanner value of that type is taken instead.
        if (StringUtils.isEmpty(registrationId)) {
            registrationId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
        } else {
            ContextDataManager.addPersistentContextWithOrigin(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.UI);
        }
        if (StringUtils.isEmpty(auth)) {
            auth = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
        } else {
            ContextDataManager.addPersistentContextWithOrigin(auth, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.UI);
        }
        if (StringUtils.isEmpty(pass)) {
            pass = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
        } else {
            ContextDataManager.addPersistentContextWithOrigin(pass, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
        }
        if (StringUtils.isEmpty(userId)) {
            userId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
        } else {
            ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
        }
        // validateInputs runs before the task is created, so if it throws, no task starts. The
        // values typed into the view have already been stored under UI by that point.
        validateInputs(registrationId, auth, pass);
        ActivationTask task = new ActivationTask(view, registrationId, auth, pass);
        // The task class name, the wait text and its key GetActivationDataWaitMessage are passed
        // to execute together.
        String message = activation.getMessage("GetActivationDataWaitMessage").getText();
        task.execute(ActivationTask.class.getName(), message, "GetActivationDataWaitMessage");
    }

    /**
     * resultCode 0 falls back. Otherwise the image in view code 12 is parsed, its values are
     * stored under SCANNER, and either the identifier screen or an ActivationTask follows.
     */
    private void processCredentialImage(int resultCode) throws CodedException {
        if (resultCode == 0) {
            fallback();
        } else {
            StandardActivation activationItem = ((StandardActivationItem) ((ActivationFlow) FlowManager.getInstance().getCurrentStep()).activationInfo).getStandardActivation();
            CredentialImage credential;
            try {
                // An OtpException from parsing becomes a CredentialMessageImageNotValid
                // CodedException carrying the definition's error text.
                credential = CredentialImageParser.parse(view.getMessageForCode(12));
            } catch (OtpException e) {
                throw new CodedException("CredentialMessageImageNotValid", activationItem.getErrorMessage("CredentialMessageImageNotValid").getText());
            }
            // A value is kept only when its output or option is enabled. A disabled value becomes
            // null and is never counted as required.
            boolean showRegistration = activationItem.getOutputSettings().isFirstOutput();
            boolean showAuth = activationItem.getOutputSettings().isSecondOutput();
            boolean showPass = activationItem.isBiometricEnabled();
            // The user id is taken from the image only when the active configuration's activation
            // definition is locked.
            boolean showUserId = ConfigurationManager.getActiveConfig().getActivationDefinition().isLocked();
            String registrationId = showRegistration ? credential.getRegistrationId() : null;
            String auth = showAuth ? credential.getAuthorizationCode() : null;
            String pass = showPass ? credential.getActivationPassword() : null;
            String userId = showUserId ? credential.getUserId() : null;
            boolean isRegistrationEmpty = StringUtils.isEmpty(registrationId);
            boolean isAuthEmpty = StringUtils.isEmpty(auth);
            boolean isPassEmpty = StringUtils.isEmpty(pass);
            // A value is required when it is shown but came out empty. For example, with the first
            // output on and no registration id in the image, isRegistrationRequired is true, so
            // the identifier screen asks for it instead of starting the task.
            boolean isRegistrationRequired = isRegistrationEmpty && showRegistration;
            boolean isAuthRequired = isAuthEmpty && showAuth;
            boolean isPassRequired = isPassEmpty && showPass;
            // These three are stored unconditionally, null included. The user id is stored only
            // when StringUtils.isEmpty is false for it.
            ContextDataManager.addPersistentContextWithOrigin(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
            ContextDataManager.addPersistentContextWithOrigin(auth, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
            ContextDataManager.addPersistentContextWithOrigin(pass, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
            if (!StringUtils.isEmpty(userId)) {
                ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
            }
            // identifierScreen gets null for all three prefill positions here, while sendResult
            // passes the values it received.
            if (isRegistrationRequired || isAuthRequired || isPassRequired) {
                view.onCompletion(DialogFactory.identifierScreen(activationItem, isRegistrationRequired, isAuthRequired, isPassRequired, null, null, null));
            } else {
                validateInputs(registrationId, auth, pass);
                ActivationTask task = new ActivationTask(view, registrationId, auth, pass);
                String message = activationItem.getMessage("GetActivationDataWaitMessage").getText();
                task.execute(ActivationTask.class.getName(), message, "GetActivationDataWaitMessage");
            }
        }
    }

    /**
     * resultCode 0 falls back. Otherwise a DigipassDevice is rebuilt from the stored full
     * activation data. Any ErrorCodeException in the try block is turned into a CodedException
     * through createErrorResultWithIndex with index 0.
     */
    private void activateFromFullData(int resultCode) throws CodedException {
        if (resultCode == 0) {
            fallback();
        } else {
            StandardActivation activation = ((StandardActivationItem) activationInfo).getStandardActivation();
            ExtraActivationData activationData = ((StandardActivationItem) activationInfo).getExtraData();
            try {
                String fullData = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.FULL_ACTIVATION_DATA);
                DigipassDevice device = new DigipassDevice(fullData);
                // The reactivation test here uses the device rebuilt from stored data, whereas the
                // other handlers test the active device from AbstractStorageManager.
                boolean reActivation = device.hasChallenge() && AuthPolicy.isDigitalEnabled();
                if (reActivation) {
                    String userId = view.getMessageForCode(4);
                    boolean userIdMandatory = AuthPolicy.isUserIdMandatory();
                    if (StringUtils.isEmpty(userId) && userIdMandatory) {
                        throw new CodedException("UserIdentifierEmpty", activationData.getMessage("UserIdentifierEmpty").getText());
                    }
                    // The user id is stored under UI even when empty, because the check above only
                    // throws when the policy makes it mandatory.
                    ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
                    // counterScreen gets the user id plus the rebuilt device's challenge flag and
                    // password length. The return skips activateWithStoredData.
                    view.onCompletion(DialogFactory.counterScreen(activationData, userId, device.hasChallenge(), device.getPasswordLength()));
                    return;
                }
                activateWithStoredData();
            } catch (ErrorCodeException e) {
                throw new CodedException(PasswordManager.createErrorResultWithIndex(activation, new SdkStatus(e.code), 0), e);
            }
        }
    }

    /**
     * resultCode 0 shows the user id screen when a user id is mandatory and none came from the
     * server; otherwise it falls back. Any other code activates from stored data.
     */
    private void checkUserIdThenActivate(int resultCode) throws CodedException {
        try {
            if (resultCode == 0) {
                if (AuthPolicy.isUserIdMandatory() && ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER) == null) {
                    String fullData = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.FULL_ACTIVATION_DATA);
                    // The device is rebuilt from the stored full data only to supply its challenge
                    // flag and password length to the screen, which is prefilled with any UI user
                    // id.
                    DigipassDevice device = new DigipassDevice(fullData);
                    String userId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
                    view.onCompletion(DialogFactory.userIdentifierScreen((StandardActivationItem) activationInfo, userId, device.hasChallenge(), device.getPasswordLength(), true));
                    return;
                }
                fallback();
            } else {
                activateWithStoredData();
            }
        } catch (ErrorCodeException e) {
            // ErrorCodeException is mapped the same way as in activateFromFullData, using index 0.
            StandardActivation activation = ((StandardActivationItem) activationInfo).getStandardActivation();
            throw new CodedException(PasswordManager.createErrorResultWithIndex(activation, new SdkStatus(e.code), 0), e);
        }
    }

    private void parseQrPayload(int resultCode) throws CodedException {
        if (resultCode == 0) {
            fallback();
            return;
        }
        // resultCode 0 falls back before the payload is touched, so nothing is parsed or stored on
        // that path.
        StandardActivation def = ((StandardActivationItem) activationInfo).getStandardActivation();
        // Integer.parseInt throws NumberFormatException on a non-numeric or null value, and the
        // CodedException handler in handleStepCode does not catch that unchecked exception.
        Hashtable<String, String> params = ServerResponseParser.parseQrCode(view.getMessageForCode(12), Integer.parseInt(view.getMessageForCode(15)), def, true);
        // validateQrFields runs before anything is stored, so a rejected image leaves the SCANNER
        // contexts as they were.
        validateQrFields(params);
        String serialNumber = params.get("SN");
        String activationCode = params.get("AC");
        String pass = params.get("ACTIVATION_PASSWORD");
        String userId = params.get("USERID");
        String erc = params.get("ERC");
        String challenge = params.get("CHALLENGE");
        // All six values are stored under SCANNER even when a key is missing from params, in which
        // case Hashtable.get returns null.
        ContextDataManager.addPersistentContextWithOrigin(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER);
        ContextDataManager.addPersistentContextWithOrigin(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.SCANNER);
        ContextDataManager.addPersistentContextWithOrigin(pass, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
        ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
        ContextDataManager.addPersistentContextWithOrigin(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SCANNER);
        ContextDataManager.addPersistentContextWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SCANNER);
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        // Both activation paths need biometric off, options enabled, and either a USERID in the
        // payload or a user id that is not mandatory. When these hold, a device with a challenge
        // and the setting enabled goes to authorization, and a device without a challenge
        // activates at once. Every other case shows the prefilled form, including a challenge
        // device with the setting off.
        boolean reActivation = device.hasChallenge() && AuthPolicy.isSettingEnabled() && !def.isBiometricEnabled() && (params.containsKey("USERID") || !AuthPolicy.isUserIdMandatory()) && !def.getOptionSettings().isDisabled();
        if (reActivation) {
            view.onCompletion(DialogFactory.authorizationScreen((StandardActivationItem) activationInfo));
        } else if (!device.hasChallenge() && !def.isBiometricEnabled() && (params.containsKey("USERID") || !AuthPolicy.isUserIdMandatory()) && !def.getOptionSettings().isDisabled()) {
            activateFromInputs();
        } else {
            // The last flag is true when the scanned user id is non-empty, the same registered
            // meaning that finishScannedActivation derives from the SCANNER user id.
            view.onCompletion(DialogFactory.activationFormScreen((StandardActivationItem) activationInfo, serialNumber, activationCode, pass, userId, erc, challenge, !StringUtils.isEmpty(userId)));
        }
    }

    /**
     * SN and AC must both be present and SN must be exactly 10 characters. The serial must then
     * not already be activated, and AC must match the device's digit type and length.
     */
    private void validateQrFields(Hashtable<String, String> params) throws CodedException {
        StandardActivation def = ((StandardActivationItem) activationInfo).getStandardActivation();
        // containsKey is checked before get, so length() is only called when SN is present; a
        // Hashtable cannot hold a null value.
        if (!params.containsKey("SN") || !params.containsKey("AC") || params.get("SN").length() != 10) {
            throw new CodedException("ImageInvalid", def.getErrorMessage("ImageInvalid").getText());
        }
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        // SN is passed as is because it is known to be 10 characters. handleActivationForm may
        // prefix a shorter serial instead.
        ActivationHelper.checkSerialNotActivated(params.get("SN"), def);
        String activationCode = params.get("AC");
        // Which check AC must pass depends on whether the active device uses hexadecimal codes. Every failure,
        // including a value longer than the computed length, is reported as the same
        // "ImageInvalid" error.
        if (device.isHexadecimal() && !StringUtils.isHex(activationCode)) {
            throw new CodedException("ImageInvalid", def.getErrorMessage("ImageInvalid").getText());
        } else if (!device.isHexadecimal() && !StringUtils.isDecimal(activationCode)) {
            throw new CodedException("ImageInvalid", def.getErrorMessage("ImageInvalid").getText());
        } else if (activationCode.length() > AuthPolicy.computeLength(device)) {
            throw new CodedException("ImageInvalid", def.getErrorMessage("ImageInvalid").getText());
        }
    }

    private void activateFromInputs() throws CodedException {
        // The same view codes that submitActivationData and handleActivationForm read are read
        // again here, so whichever screen called this supplies them.
        String serialNumber = view.getMessageForCode(9);
        String activationCode = view.getMessageForCode(3);
        String activationPassword = view.getMessageForCode(5);
        String userId = view.getMessageForCode(4);
        String erc = view.getMessageForCode(8);
        String challenge = view.getMessageForCode(11);
        String password = view.getMessageForCode(2);
        String confirmation = view.getMessageForCode(14);
        // Each entered value is stored under the UI origin and used; otherwise the scanner value
        // of that type is used. A scanned serial number comes before the field, which holds the
        // active device's own serial on a reactivation.
        if (!StringUtils.isEmpty(serialNumber) && ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER) == null) {
            ContextDataManager.addPersistentContextWithOrigin(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
        } else {
            serialNumber = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER);
        }
        if (!StringUtils.isEmpty(activationCode)) {
            ContextDataManager.addPersistentContextWithOrigin(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
        } else {
            activationCode = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.SCANNER);
        }
        if (!StringUtils.isEmpty(activationPassword)) {
            ContextDataManager.addPersistentContextWithOrigin(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
        } else {
            activationPassword = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
        }
        if (!StringUtils.isEmpty(userId)) {
            ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
        } else {
            userId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
        }
        // Only a typed ERC is upper-cased before storing. An ERC taken from SCANNER is used as
        // stored.
        if (!StringUtils.isEmpty(erc)) {
            erc = erc.toUpperCase();
            ContextDataManager.addPersistentContextWithOrigin(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
        } else {
            erc = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.ERC, ContextDataManager.Origin.SCANNER);
        }
        if (!StringUtils.isEmpty(challenge)) {
            ContextDataManager.addPersistentContextWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
        } else {
            challenge = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SCANNER);
        }
        // password and confirmation come only from the view and are never stored or read from
        // context.
        StandardActivationHelper.activateWithAuthorization(serialNumber, activationCode, activationPassword, userId, erc, challenge, password, confirmation);
        // runActivationFlow runs only when activateWithAuthorization returns without throwing.
        runActivationFlow();
    }

    /**
     * Activates from the stored full activation data. The user id comes from view code 4, or from
     * the SERVER origin when that is empty. Password and confirmation come only from the view.
     */
    public void activateWithStoredData() throws CodedException {
        String userId = view.getMessageForCode(4);
        String password = view.getMessageForCode(2);
        String confirmation = view.getMessageForCode(14);
        if (StringUtils.isEmpty(userId)) {
            userId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }
        String fullData = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.FULL_ACTIVATION_DATA);
        // ERC and full data are read without naming an origin, unlike the origin-specific lookups
        // in the other handlers.
        String erc = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.ERC);
        // The setting policy picks the path. ActivationService gets the encrypted server nonce and
        // initial vector; the helper instead gets the stored activation password and client nonce.
        if (AuthPolicy.isSettingEnabled()) {
            ActivationService.performActivation(password, confirmation, userId, fullData, erc, (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE), (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR));
        } else {
            StandardActivationHelper.activateWithActivationData(password, confirmation, userId, fullData, erc, (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.ACTIVATION_PASSWORD), (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.CLIENT_NONCE));
        }
        runActivationFlow();
    }

    /**
     * prepareDevice runs before the summary screen, which is prefilled with the caller's values.
     * Nothing is stored in context here.
     */
    public void startActivationDirect(String serialNumber, String activationCode, String erc, String userId, String challenge) throws CodedException {
        prepareDevice();
        view.onCompletion(DialogFactory.activationSummaryScreen((StandardActivationItem) activationInfo, serialNumber, activationCode, erc, userId, challenge));
    }

    @Override
    public void sendResult(String registrationId, String authorizationCode, String activationPassword, String userId) throws CodedException {
        prepareDevice();
        StandardActivation activation = ((StandardActivationItem) activationInfo).getStandardActivation();
        boolean showRegistration = activation.getOutputSettings().isFirstOutput();
        boolean showAuth = activation.getOutputSettings().isSecondOutput();
        boolean showPass = activation.isBiometricEnabled();
        boolean isRegistrationEmpty = StringUtils.isEmpty(registrationId);
        boolean isAuthEmpty = StringUtils.isEmpty(authorizationCode);
        boolean isPassEmpty = StringUtils.isEmpty(activationPassword);
        boolean isUserIdEmpty = StringUtils.isEmpty(userId);
        boolean isPassRequired = false;
        boolean isRegistrationRequired = isRegistrationEmpty && showRegistration;
        boolean isAuthRequired = isAuthEmpty && showAuth;
        // The nested ifs amount to isPassEmpty && showPass, matching the form used for the other
        // two flags.
        if (isPassEmpty) {
            if (showPass) {
                isPassRequired = true;
            }
        }
        if (!isRegistrationEmpty) {
            ContextDataManager.addPersistentContextWithOrigin(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH);
        }
        if (!isAuthEmpty) {
            ContextDataManager.addPersistentContextWithOrigin(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
        }
        if (!isPassEmpty) {
            ContextDataManager.addPersistentContextWithOrigin(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.AUTOLAUNCH);
        }
        if (!isUserIdEmpty) {
            ContextDataManager.addPersistentContextWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);
        }
        // The return keeps the task from starting while a required value is still missing.
        if (isRegistrationRequired || isAuthRequired || isPassRequired) {
            view.onCompletion(DialogFactory.identifierScreen(activation, isRegistrationRequired, isAuthRequired, isPassRequired, registrationId, authorizationCode, activationPassword));
            return;
        }
        ActivationTask task = new ActivationTask(view, registrationId, authorizationCode, activationPassword);
        String message = activation.getMessage("GetActivationDataWaitMessage").getText();
        task.execute(ActivationTask.class.getName(), message, "GetActivationDataWaitMessage");
    }

    /**
     * The empty body replaces the ActivationFlow version, so calling this on this handler does
     * nothing.
     */
    @Override
    public void removeDuplicateRecord() {
    }

    /**
     * Picks a single action from the flow flags and the view state; the first branch that matches
     * wins, so the order matters. For example, being online with no activation requested marks the
     * record and runs the flow whatever the view state is.
     */
    @Override
    public void verifyPreconditions() {
        try {
            StandardActivationItem item = (StandardActivationItem) activationInfo;
            boolean userIdMissing = false;
            if (online && !activationRequested) {
                // The pending and initialized flags are saved to storage before runActivationFlow.
                FlowManager.getInstance().getSelectedRecord().setPending(false);
                FlowManager.getInstance().getSelectedRecord().setInitialized(true);
                AbstractStorageManager.getInstance().saveStorage();
                runActivationFlow();
            } else if (finished) {
                // finished is cleared after the view is attached and the session restarted, so a
                // later call does not take this branch again.
                FlowManager.getInstance().attachScreen(view);
                FlowManager.getInstance().restartSession();
                finished = false;
            } else if (view.getState() == 11) {
                // For state 11, contexts are cleared before the event screen is shown.
                ContextDataManager.clearPersistentContexts();
                view.onCompletion(DialogFactory.eventScreen(item));
            } else if (view.getState() == 29 && !activationRequested) {
                // For state 29 without a requested activation, the device is rebuilt from stored
                // data, and an ErrorCodeException is mapped as in activateFromFullData.
                StandardActivation def = item.getStandardActivation();
                DigipassDevice device;
                try {
                    String fullData = (String) ContextDataManager.getPersistentContext(ContextDataManager.Type.FULL_ACTIVATION_DATA);
                    device = new DigipassDevice(fullData);
                } catch (ErrorCodeException e) {
                    throw new CodedException(PasswordManager.createErrorResultWithIndex(def, new SdkStatus(e.code), 0), e);
                }
                // While cancelled is set by a failed password check, this branch does nothing
                // further.
                if (!cancelled) {
                    String userId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
                    String serverUserId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
                    String scannerUserId = (String) ContextDataManager.getPersistentContextWithOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
                    // A user id counts as missing only when it is mandatory and neither SERVER nor
                    // SCANNER holds one. A UI value alone does not count, but it prefills the
                    // screen.
                    if (AuthPolicy.isUserIdMandatory() && serverUserId == null && scannerUserId == null) {
                        userIdMissing = true;
                    }
                    if (userIdMissing) {
                        view.onCompletion(DialogFactory.userIdentifierScreen(item, userId, device.hasChallenge(), device.getPasswordLength(), userIdMissing));
                    } else if (AuthPolicy.isDeviceSettingsValid(true)) {
                        view.onCompletion(DialogFactory.identifierDefaultScreen(def));
                    } else {
                        fallback();
                    }
                }
            } else if (view.getState() == 28 && !activationRequested) {
                if (!cancelled) {
                    // Passing 0 shows the summary again, prefilled from the stored values.
                    activateWithChallenge(0);
                }
            } else if (view.getState() == 16 && !activationRequested) {
                ContextDataManager.clearPersistentContexts();
                view.onCompletion(DialogFactory.reactivationCounterScreen(item));
            } else if (online && !FlowManager.getInstance().finished) {
                boolean firstOutput = item.getStandardActivation().getOutputSettings().isFirstOutput();
                boolean registered = FlowManager.getInstance().getSelectedRecord().isRegistered();
                if (firstOutput && !registered) {
                    AbstractStorageManager.getInstance().getState().saveInstance(FlowManager.getInstance().getSelectedRecord());
                    AbstractStorageManager.getInstance().saveStorage();
                    FlowManager.getInstance().setCurrentStep(null);
                    execute();
                } else {
                    endStep();
                    FlowManager.getInstance().retryAction();
                }
            } else if (view.getState() != 9 && view.getState() != 15 && !AuthPolicy.isDeviceSettingsValid(true)
                    && !AuthPolicy.isRestricted() && !FlowManager.getInstance().finished) {
                returnToPreviousRecord();
            } else {
                // Every remaining case uses the ActivationFlow checks.
                super.verifyPreconditions();
            }
        } catch (CodedException cE) {
            view.onResponse(PopupFactory.messageFromItem(cE));
        }
    }
}
