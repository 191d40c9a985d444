package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationSection;
import com.cyvevex.dp4mobile.common.model.config.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.c.a.screens.OnlineHelpScreen;
import com.cyvevex.dp4mobile.common.c.a.screens.StartupScreen;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationHelper;
import com.cyvevex.dp4mobile.common.managers.task.LoginTask;
import com.cyvevex.dp4mobile.common.utils.CheckDigitValidator;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;

import java.util.Map;

/**
 * <p>
 * Abstract class basis for all activation flows.
 */
public abstract class ActivationFlow extends StepBase {

    // - - - - - - - -
    // CONSTRUCTORS

    public ActivationFlow(OperationListener listener) {
        super(listener);
    }

    // - - - - - - - - -
    // INITIALISATION

    /** Set to {@code true} once the activation sequence has been started. */
    protected boolean online = false;

    /** Set to {@code true} when a biometric result was just requested. */
    protected boolean waitingForAuth = false;

    /** Set to {@code true} once activation has been requested. */
    protected boolean activationRequested = false;

    /** When {@code true}, the selected record is kept even if it is not valid. */
    public boolean reuseSession = false;

    /** Activation state passed to the flow manager together with the view. */
    public ActivationState previousRecord = null;

    public boolean finished = false;

    public boolean cancelled = false;

    // - - - - - - - - -
    // MAIN OPERATIONS

    /** Current activation settings being executed. */
    public ActivationSection activationInfo = ConfigurationManager.getActiveConfig().getActivationDefinition().getSections().get(0);

    /**
     * <p>
     * Prepares the selected record, then shows the token list or continues with the selected
     * activation section.
     */
    @Override
    protected void execute() {
        // Record preparation and clearing of persistent contexts run before the view check, so
        // both take effect even when no view is attached and the method returns early.
        try {
            prepareDevice();
            ContextDataManager.clearPersistentContexts();

            if (view == null)
                return;

            // With other slots, proceed is deferred until the token list answers; selectItem
            // calls it for codes 1000 to 1999.
            if (AuthPolicy.hasOtherSlots()) {
                view.onCompletion(DialogFactory.tokenListScreen());
            } else {
                proceed();
            }
        } catch (CodedException e) {
            // A failure while preparing shows the message when a view is attached, and then ends
            // the step.
            if (view != null)
                view.onResponse(PopupFactory.messageFromItem(e));
            endStep();
        }
    }

    /** <p>Handles a code chosen on the view. */
    @Override
    public void handleCode(int code) {
        try {
            if (view == null) return;
            // Only state 23 ends the step here; every other state goes to the subclass through
            // handleStepCode.
            switch (view.getState()) {
            case 23:
                finishAuthorization(code);
                break;

            default:
                handleStepCode(code); break;
            }
        } catch (CodedException e) {
            // The step is not finished here, so the view can retry after the message.
            view.onResponse(PopupFactory.messageFromItem(e));
        }
    }

    /** <p>
     * Wraps biometric remember decision. */
    @Override
    public void onResultCode(int code) {
        try {
            // The biometric branch runs only while runActivationFlow has left waitingForAuth set;
            // otherwise the call goes straight to runActivationFlow.
            if (waitingForAuth) {
                // Any code other than 17 marks the record as not biometric verified.
                if (code == 17) {
                    ActivationBase base;

                    // The view state picks the section that supplies the biometric texts: states 9
                    // to 16 and 28 to 30 cast activationInfo to StandardActivationItem, 32 to 37
                    // to MultiDeviceActivation. A section of another type throws
                    // ClassCastException.
                    switch (view.getState()) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 15:
                    case 16:
                    case 28:
                    case 29:
                    case 30:
                        base = ((StandardActivationItem)activationInfo).getStandardActivation();
                        break;

                    case 32:
                    case 33:
                    case 34:
                        base = ((MultiDeviceActivation)activationInfo).getLicenseActivation();
                        break;

                    case 35:
                    case 36:
                    case 37:
                        base = ((MultiDeviceActivation)activationInfo).getInstanceActivation();
                        break;

                    default:
                        // waitingForAuth stays true after this throw, so the next result enters
                        // this branch again.
                        throw new CodedException("An internal error occured");
                    }

                    String bioMessage, bioError;
                    // Mode 0 selects the fingerprint texts; every other mode, not only 1, selects
                    // the face texts.
                    if (AuthPolicy.getMode() == 0) {
                        bioMessage = base.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        bioError = base.getErrorMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    } else {
                        bioMessage = base.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                        bioError = base.getErrorMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }

                    Map.Entry<Integer, String> bioRet = AbstractBiometricManager.getInstance().verifyBiometric(bioMessage, AuthPolicy.getMode(), base.getLabel("Cancel").getText(), bioError);

                    // Key 1 is a failure: the returned text is shown, or the configured error text
                    // when StringUtils.isEmpty holds for it.
                    if (bioRet.getKey().intValue() == 1) {
                        if (StringUtils.isEmpty(bioRet.getValue()))
                            throw new CodedException(bioError);
                        else
                            throw new CodedException(bioRet.getValue());

                    } else if (bioRet.getKey().intValue() == 2) {
                        // Key 2 records no verification and stores nothing.
                        FlowManager.getInstance().getSelectedRecord().setBiometricUsed(false);
                    } else {
                        // Any other key stores the password from view code 2 under the device name
                        // and marks the record verified.
                        DigipassDevice dev = AbstractStorageManager.getActiveDevice();
                        AbstractBiometricManager.getInstance().storeBiometric(view.getMessageForCode(2), dev.getName());
                        FlowManager.getInstance().getSelectedRecord().setBiometricUsed(true);
                    }
                } else {
                    FlowManager.getInstance().getSelectedRecord().setBiometricUsed(false);
                }

                // The flag is saved for every answer that reaches here; a thrown failure skips the
                // save and leaves waitingForAuth true.
                FlowManager.getInstance().getSelectedRecord().setBiometricAsked(true); // asked once: runActivationFlow offers it no more
                AbstractStorageManager.getInstance().getState().setDirty(true);
                AbstractStorageManager.getInstance().saveStorage();
                waitingForAuth = false;
            }
            // Called on every result, also when no biometric answer was pending.
            runActivationFlow();
        } catch (CodedException e) {
            view.onResponse(PopupFactory.messageFromItem(e));
        }
    }

    /** <p>
     * Starts the main sequence if necessary. */
    @Override
    public void verifyPreconditions() {
        // The main sequence starts only from state 0.
        if (view.getState() == 0)
            view.closeView();
    }

    /**
     * <p>
     * Handles a selection code: the selected record, an activation section, a help screen
     * or an item list.
     */
    protected void selectItem(int item) throws CodedException {
        // Codes are offsets into lists: 0 hands the record on, 1000+n picks section n, 2000+n
        // capture item n, 3000+n selection item n. For example 1002 selects section index 2. Other
        // codes do nothing, and no index is checked against a list size here.
        ActivationDefinition source = ConfigurationManager.getActiveConfig().getActivationDefinition();

        if (item == 0) {
            returnToPreviousRecord();

        } else if (item >= 1000 && item < 2000) {
            activationInfo = source.getSections().get(item - 1000);
            proceed();

        } else if (item >= 2000 && item < 3000) {
            OnlineHelpScreen screen = source.getCaptureItems().get(item - 2000);
            FlowManager.getInstance().processAction(screen.getContent());

        } else if (item >= 3000 && item < 4000) {
            StartupScreen profile = source.getSelectionItems().get(item - 3000);
            view.onCompletion(DialogFactory.listScreen(profile, 41));
        }
    }

    /**
     * <p>
     * Ends the step and restarts the session.
     */
    private void finishAuthorization(int code) throws CodedException {
        // The code is ignored; the step ends before the session restarts.
        endStep();
        FlowManager.getInstance().restartSession();
    }

    /**
     * <p>
     * Builds the pair of values generated from the post-activation settings.
     */
    protected String[] buildOtpPair() throws CodedException {
        PostActivation settings = activationInfo.getPostActivation();
        DigipassDevice dev = AbstractStorageManager.getActiveDevice();
        // The retry count setting is used both as the slot that AuthPolicy checks and as the slot
        // for generateChallengeResponse.
        int target = settings.getRetryCount();

        String passwd;
        // With a device policy the password comes from stored biometric data, otherwise from view
        // code 2.
        if (AuthPolicy.isBiometricUsed())
            passwd = AbstractBiometricManager.getInstance().getBiometricData(dev.getName());
        else
            passwd = view.getMessageForCode(2);
        CredentialPair entry;

        // An unused slot gets a null challenge, a flag-one slot a validated challenge, and any
        // other slot a single empty challenge.
        if (AuthPolicy.isSlotUnused(dev, target)) {
            entry = PasswordManager.generateChallengeResponse(settings, target, passwd, null, false);

        } else if (AuthPolicy.isSlotFixedLength(dev, target)) {
            String challenge = view.getMessageForCode(11);

            // Fallback order is SERVER, then UI, then SCANNER.
            if (challenge == null)
                challenge = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.CHALLENGE,
                        new ContextDataManager.Origin[] { ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI,
                        ContextDataManager.Origin.SCANNER });
            ActivationHelper.validateChallenge(dev, challenge);

            entry = PasswordManager.generateChallengeResponse(settings, target, passwd, new String[] { challenge }, false);

        } else {
            entry = PasswordManager.generateChallengeResponse(settings, target, passwd, new String[]{""}, false);
        }

        // Callers rely on this order: index 0 is getFirst(), index 1 is getSecond().
        return new String[] { entry.getFirst(), entry.getSecond() };
    }

    /**
     * <p>
     * Build and start an online login request.
     */
    protected void startOnlineActivation() throws CodedException {
        // Set before any work, so it stays true even if building the request throws.
        online = true;

        PostActivation settings = activationInfo.getPostActivation();
        String otp1 = buildOtpPair()[0];
        String otp2 = view.getMessageForCode(11);
        // Unlike buildOtpPair, this fallback looks only at SERVER and UI.
        if (otp2 == null)
            otp2 = (String) ContextDataManager.getContextFromOrigins(ContextDataManager.Type.CHALLENGE,
                    new ContextDataManager.Origin[] { ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI });

        // The first generated value is sent as login and the challenge as password.
        MessageTemplate message = createRequest(otp1, otp2);
        String wait = settings.getMessage("OnlineServerActivationWaitMessage").getText();
        new LoginTask(view, message).execute(LoginTask.class.getName(), wait, "OnlineServerActivationWaitMessage");
    }

    /**
     * <p>
     * Create the request to send to the server depending on the activation type.
     */
    protected abstract MessageTemplate createRequest(String login, String password);

    /**
     * <p>
     * Makes sure a selected activation record exists, sets its type and stores it.
     */
    protected void prepareDevice() throws CodedException {
        ActivationState record = FlowManager.getInstance().getSelectedRecord();
        // reuseSession keeps the current record even when it is null or not valid.
        if (!reuseSession && (record == null || !record.isValid())) {
            record = new ActivationState();
            FlowManager.getInstance().setSelectedRecord(record);
        }

        // Exactly one of device type or fallback type is set, depending on the first device being
        // ready.
        if (AuthPolicy.hasReadyFirstDevice())
            record.setPasswordFormat(AuthPolicy.getDeviceType());
        else
            record.setPasswordFormat(AuthPolicy.getFallbackType());

        // updateStatus runs after this save, so the pending flag it sets is written only by a
        // later saveStorage.
        AbstractStorageManager.getInstance().getState().saveInstance(record);
        AbstractStorageManager.getInstance().saveStorage();
        updateStatus();
    }

    /**
     * <p>
     * Runs the activation: asks for biometric enrolment, starts the online request, shows the
     * result or ends the step.
     */
    protected void runActivationFlow() throws CodedException {
        online = true;

        // A binding entry forces the check policy "NEVER" and saves at once.
        if(AuthPolicy.hasBindingEntry()) {
            FlowManager.getInstance().getSelectedRecord().setTds("NEVER");
            AbstractStorageManager.getInstance().saveStorage();
        }

        // Only modes 0 and 1 offer biometric enrolment.
        boolean fingerprintMode = (AuthPolicy.getMode() == 0);
        boolean faceMode = (AuthPolicy.getMode() == 1);

        // The popup is asked for once; waitingForAuth is set so onResultCode handles the answer
        // and this branch is skipped until it is cleared.
        if ((fingerprintMode || faceMode) && !FlowManager.getInstance().getSelectedRecord().isBiometricAsked() && !AuthPolicy.hasDistinctDevices() && !waitingForAuth) {
            AbstractStorageManager.getInstance().getState().setDirty(true);
            AbstractStorageManager.getInstance().saveStorage();
            view.onRequest(PopupFactory.biometricActivationPopup(fingerprintMode));
            waitingForAuth = true;

        } else if (AuthPolicy.hasValidActiveSlot()) {
            // Set before either branch, so it holds even if the online request fails.
            activationRequested = true;
            // A pending post-activation goes online; otherwise both generated values are shown on
            // the result screen.
            if (activationInfo.getPostActivation().isPending()) {
                startOnlineActivation();
            } else {
                removeDuplicateRecord();
                String[] entry = buildOtpPair();
                view.onCompletion(DialogFactory.resultScreen(activationInfo.getPostActivation(), entry[0], entry[1]));
            }

        } else {
            // Without a valid active slot a duplicate record is removed, the step ends and the session
            // restarts.
            removeDuplicateRecord();
            endStep();
            FlowManager.getInstance().restartSession();
        }
    }

    /** <p>Hands the stored activation state and the view to the flow manager. */
    protected void returnToPreviousRecord() throws CodedException {
        FlowManager.getInstance().startSelectedRecord(previousRecord, view);
    }

    /**
     * <p>
     * Updates the pending-settings flag of the selected record from the current configuration.
     */
    protected void updateStatus() {
        ActivationState record = FlowManager.getInstance().getSelectedRecord();
        // Without a selected record nothing changes.
        if (record == null) return;

        record.setPostActivated(false);

        PostActivation sessionstep = activationInfo.getPostActivation();
        // The cast is evaluated only when AuthPolicy.isMultiDeviceActivation() is false.
        boolean entryExists = AuthPolicy.isMultiDeviceActivation() || (((StandardActivationItem)activationInfo).isEnabled());
        boolean mustUseLogin = sessionstep.isPending();
        boolean actionNecessary = sessionstep.getResultSettings().isResultRequired();

        // This reduces to: the flag stays false only when the entry exists, the post-activation is
        // pending and a result is required. Pending with no result required sets it, as does not
        // pending.
        if (!entryExists || (mustUseLogin && !actionNecessary) || !mustUseLogin) {
            FlowManager.getInstance().getSelectedRecord().setPostActivated(true);
        }
    }

    /**
     * Validates activation inputs.
     * @param identifier raw identifer.
     * @param authorizationCode raw auth code.
     * @param activationPassword raw activation password.
     * @throws CodedException if an input is invalid.
     */
    public static void validateInputs(String identifier, String authorizationCode, String activationPassword) throws CodedException {
        ActivationDefinition defs = ConfigurationManager.getActiveConfig().getActivationDefinition();

        ActivationBase messages;
        boolean identifierRequired, authorizationRequired, authStrict, biometricEnabled, remember;
        // The current step must be an ActivationFlow, or the cast throws ClassCastException.
        ActivationFlow activation = (ActivationFlow)FlowManager.getInstance().getCurrentStep();
        // The branch follows whether the definition has standard items, not the runtime type of
        // activationInfo.
        if (defs.isStandard()) {
            StandardActivation def = ((StandardActivationItem)activation.activationInfo).getStandardActivation();
            messages = def;

            identifierRequired = def.getOutputSettings().isIdentifierRequired();
            authorizationRequired = def.getOutputSettings().isAuthorizationRequired();
            authStrict = def.getOutputSettings().isAuthorizationStrict();
            biometricEnabled = def.isBiometricEnabled();
            remember = def.isRemembered();

        } else {
            LicenseActivation def = ((MultiDeviceActivation)activation.activationInfo).getLicenseActivation();
            messages = def;

            identifierRequired = def.getLicenseRules().isIdentifierRequired();
            authorizationRequired = def.getLicenseRules().isAuthorizationRequired();
            authStrict = def.getLicenseRules().isAuthorizationStrict();
            // For license activation the password checks are gated by isIdentifierRequired and
            // their strictness by isCameraRequired.
            biometricEnabled = def.isIdentifierRequired();
            remember = def.isCameraRequired();
        }

        // Checks run in order and the first failure is thrown; 40 characters pass, 41 fail.
        if (identifierRequired) {
            if (StringUtils.isEmpty(identifier))
                throw new CodedException("IdentifierEmpty", messages.getErrorMessage("IdentifierEmpty").getText());
            if (identifier.length() > 40)
                throw new CodedException("IdentifierInvalid", messages.getErrorMessage("IdentifierInvalid").getText());
        }

        if (authorizationRequired) {
            if (StringUtils.isEmpty(authorizationCode))
                throw new CodedException("AuthorizationCodeEmpty", messages.getErrorMessage("AuthorizationCodeEmpty").getText());
            // Codes must be printable ASCII of at most 40 characters; "AB\tC" fails because a tab
            // is 9.
            if (!ActivationFlow.isPrintable(authorizationCode))
                throw new CodedException("AuthorizationCodeInvalid", messages.getErrorMessage("AuthorizationCodeInvalid").getText());
            if (authorizationCode.length() > 40)
                throw new CodedException("AuthorizationCodeInvalid", messages.getErrorMessage("AuthorizationCodeInvalid").getText());
            if (authStrict && !CheckDigitValidator.isValid(authorizationCode))
                throw new CodedException("AuthorizationCodeInvalid", messages.getErrorMessage("AuthorizationCodeInvalid").getText());
        }

        if (biometricEnabled) {
            if (StringUtils.isEmpty(activationPassword))
                throw new CodedException("ActivationPasswordEmpty", messages.getErrorMessage("ActivationPasswordEmpty").getText());
            if (!StringUtils.isAlphanumeric(activationPassword))
                throw new CodedException("ActivationPasswordInvalid", messages.getErrorMessage("ActivationPasswordInvalid").getText());
            if (activationPassword.length() > 40)
                throw new CodedException("ActivationPasswordInvalid", messages.getErrorMessage("ActivationPasswordInvalid").getText());
            if (remember && !CheckDigitValidator.isValid(activationPassword))
                throw new CodedException("ActivationPasswordInvalid", messages.getErrorMessage("ActivationPasswordInvalid").getText());
        }
    }

    /**
     * Test if a string contain <b>ASCII</b> printable characters only.
     * @param str string to test.
     * @return true if and only if the string is printable.
     */
    public static boolean isPrintable(String str) {
        // An empty string returns true; null throws NullPointerException. Space (32) and '~' (126)
        // pass, and any char outside 32 to 126 fails, including each half of a surrogate pair.
        for (int idx = 0; idx < str.length(); idx++) {
            char chr = str.charAt(idx);
            if (chr < 32 || chr > 126)
                return false;
        }
        return true;
    }

    /** <p>Called before the result screen is shown or the step is ended, to drop another record of the same device. */
    public abstract void removeDuplicateRecord() throws CodedException;

    /** <p>Implemented by each activation flow for four input values. */
    public abstract void sendResult(String registrationId, String authorizationCode, String activationPassword, String userId) throws CodedException;

    /** <p>Continues with the selected activation section. */
    protected abstract void proceed();

    /** <p>Handles codes chosen outside the final state. */
    protected abstract void handleStepCode(int code);
}
