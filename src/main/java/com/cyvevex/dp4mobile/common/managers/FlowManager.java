/*
 * Runs the app's screen flow as an abstract singleton: it takes action codes from the current
 * screen through performAction or triggerAction, and popup answers through handleUserAction. While
 * a StepBase is active it hands each code to that step; otherwise it routes the code by the
 * screen's state and, for popups, by the remembered stateCode. On the start screen, a code runs
 * checkSecurityState and then resumeFromBackup, which picks a notification, a saved data-field
 * backup or the regular start, and startFlow and beginFlow then choose an activation, biometric
 * prompt or signing step. Every handler shares screen, currentStep, selectedRecord, stateCode and
 * the static tdsStarted; clearSession writes an optional backup and then resets them. Subclasses
 * supply handleResponse, isActive, saveState, clearState, fetchRootStatus and the other abstract
 * hooks.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.ApplicationList;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationSection;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.c.a.screens.StartupScreen;
import com.cyvevex.dp4mobile.common.security.RootDetectionMessage;
import com.cyvevex.dp4mobile.common.c.a.settings.AppSettings;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ErrorState;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.core.storage.InstanceStore;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.DataFieldStep;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceRenameStep;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceDeleteStep;
import com.cyvevex.dp4mobile.common.managers.activation2.OtpMessageHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.BiometricActivation;
import com.cyvevex.dp4mobile.common.managers.activation2.StepBase;
import com.cyvevex.dp4mobile.common.managers.activation2.ValidationState;
import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.task.MessageTask;
import com.cyvevex.dp4mobile.common.managers.task.UpdateCheckTask;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Most public entry points check the subclass's isActive first and call saveState afterwards, so a
 * subclass controls both whether input is accepted and when state is persisted.
 */
public abstract class FlowManager {

    /**
     * Shared singleton read by getInstance and by several methods through
     * FlowManager.getInstance(); those calls throw while it is null.
     */
    protected static FlowManager instance;

    protected static boolean detectionActive;

    static String rootDetectionErrorPrefix = "An error occured during Root Detection with error code: ";

    /**
     * Listener that receives dialogs, popups and progress. attachScreen replaces it and
     * clearSession nulls it; while a step is active, setScreen and getScreen go to the step's view
     * instead of this field.
     */
    protected OperationListener screen;

    /**
     * Remembers which popup was raised last, so that handleUserAction can read its answer.
     * handleFlowCode sets 8 and 20, handleStartCode sets 20, handleStepCode sets 800 and startFlow
     * sets 801; clearSession leaves it unchanged.
     */
    private int stateCode;

    /**
     * Activation record the flow works on; null means none chosen. getTimeShift and setTimeShift
     * treat null as a non-default instance.
     */
    private ActivationState selectedRecord;

    // /////// Parallel flow management

    private StepBase currentStep;

    /**
     * Only advanceFlow reads this, in screen state 2, and it clears the flag after it starts a
     * fresh activation step.
     */
    private boolean pendingReset = false;

    /**
     * Static, so it is shared by every FlowManager. It keeps the transaction signing choice popup
     * to one showing per session, and clearSession resets it to false.
     */
    private static boolean tdsStarted;

    /**
     * -1 means not fetched yet. getRootStatus fills it lazily, checkSecurityState refetches it
     * whenever the configured action is "block", and a value of 2 makes that check throw.
     */
    private byte rootStatus = -1;

    /**
     * Null while no idle timer runs; startTimeoutThread creates at most one, and stopTimeoutThread
     * stops it and nulls the field.
     */
    private TimeoutThread timeoutThread;

    public boolean finished = false;

    // /////// Initialization

    public static FlowManager getInstance() {
        // Fails fast with IllegalStateException while no subclass instance has been stored,
        // instead of returning null to callers that chain on the result.
        if (instance == null) {
            throw new IllegalStateException("AbstractFlowManager not initialized");
        }
        return instance;
    }

    // /////// Helpers

    public static void resetIdleTimer() {
        // This goes through getInstance, so it throws when there is no instance. The secure
        // session timeout restarts even when no idle thread is running.
        if (FlowManager.getInstance().timeoutThread != null) {
            FlowManager.getInstance().timeoutThread.touch();
        }
        SecureSessionStore.restartTimeout();
    }

    public void processAction(MessageTemplate response) throws CodedException {
        // The response is validated before the subclass's handleResponse sees it, so a validation
        // CodedException stops the response from being handled.
        ResponseValidator.validate(response);
        handleResponse(response);
    }

    public static boolean isDetectionActive() {
        return detectionActive;
    }

    // /////// Screen / interface management

    public void setScreen(OperationListener pScreen) {
        // While a step is running, the step owns the view and the screen field is left unchanged;
        // getScreen below reads the same way, so the two stay paired.
        if (this.currentStep == null) {
            this.screen = pScreen;
        } else {
            this.currentStep.setView(pScreen);
        }
    }

    public OperationListener getScreen() {
        if (this.currentStep == null) {
            return this.screen;
        }
        return this.currentStep.getView();
    }

    /**
     * Handles popup answers, with the active step first, then screen state 45, then the stateCode
     * of the popup that was raised. It does nothing when isActive is false, and it calls saveState
     * after every handled answer, including one that ends in an error.
     */
    public void handleUserAction(int pResultCode) {
        if (isActive()) {
            try {
                if (this.currentStep != null) {
                    this.currentStep.onResultCode(pResultCode);
                } else if (this.screen.getState() == 45) {
                    if (pResultCode == 17) {
                        processAction(ConfigurationManager.getActiveConfig().getAppSettings()
                            .getUpdatePrompt().getCheckMessages());
                    } else {
                        this.screen.onProgress(0);
                        this.resumeFromBackup();
                    }
                } else if (this.stateCode == 8) {
                    // Answer to the transaction signing choice popup
                    if (pResultCode == 7) {
                        // An answer other than 7 or 6 leaves the record's setting as it was, but
                        // the signing step below still starts.
                        this.selectedRecord.setTds("NEVER");
                        AbstractStorageManager.getInstance().saveStorage();
                    } else if (pResultCode == 6) {
                        this.selectedRecord.setTds("ALWAYS");
                        AbstractStorageManager.getInstance().saveStorage();
                    }
                    ApplicationList tdsList = ConfigurationManager.getActiveConfig()
                        .getApplicationList();
                    // Takes the application list item at the list's current index, and that item
                    // must be a TransactionDataSigning for the cast to succeed.
                    TransactionDataSigning activation = (TransactionDataSigning) tdsList.getItems()
                        .get(ConfigurationManager.getActiveConfig().getApplicationList().getIndex());
                    this.currentStep = new ValidationState(activation, this.screen);
                    getCurrentStep().start();
                } else if (this.stateCode == 20) {
                    // Only answer 17 acts here: it drops the secure session, selects the default
                    // instance and starts a fresh activation handler. Other answers change
                    // nothing.
                    if (pResultCode == 17) {
                        SecureSessionStore.clear();
                        this.selectedRecord = AbstractStorageManager.getInstance().getDefaultInstance();
                        this.currentStep = new ActivationStepHandler(this.screen);
                        getCurrentStep().start();
                    }
                } else if (this.stateCode == 800
                    || this.stateCode == 801) {
                    // Answer 17 with biometrics in use runs runBiometricAuth, which removes the
                    // biometric data. Otherwise a device with a counter gets a password screen
                    // first, and one without gets enrolled with an empty password.
                    if (pResultCode == 17) {
                        if (AuthPolicy.isBiometricUsed()) {
                            runBiometricAuth();
                        } else {
                            if (AbstractStorageManager.getActiveDevice().hasCounter()) {
                                this.screen.onCompletion(DialogFactory.passwordScreen());
                            } else {
                                authenticateBiometric("");
                            }
                        }
                    } else if (this.stateCode == 801) {
                        // Only the popup raised by startFlow (801) continues the flow on a
                        // negative answer. A negative answer to the settings popup (800) does
                        // nothing.
                        startFlow(true);
                    }
                }
            } catch (CodedException pE) {
                // Errors from a popup answer are shown as an ErrorState, whereas advanceFlow and
                // dispatchAction use PopupFactory messages.
                this.screen.onResponse(new ErrorState(pE));
            }
            saveState();
        }
    }

    /**
     * Used after a biometric prompt ends with ProcessException. advanceFlow itself has no isActive
     * check, so this wrapper supplies it and persists the state.
     */
    public void continueFlow() {
        if (isActive()) {
            advanceFlow();
            saveState();
        }
    }

    /**
     * With a step active, only the step's verifyPreconditions runs. Otherwise the screen state
     * picks the action, and CodedExceptions become popup messages on the current screen.
     */
    public void advanceFlow() {

        try {

            if (getCurrentStep() == null) {
                switch (this.screen.getState()) {
                case 3:
                case 6:
                case 7:
                case 8:
                case 19:
                    // With no ready device, a non-renewable setup discards records before
                    // reactivating: all of them when a device is blocked, or else only the
                    // selected one. Storage is saved and the selection is cleared, and then an
                    // activation starts that reuses the session only when renewable.
                    if (!AuthPolicy.hasReadyDevice()) {
                        if (!AuthPolicy.isRenewable()) {
                            if (AuthPolicy.hasBlockedDevice()) {
                                AbstractStorageManager.getInstance().getState().getInstances().clear();
                            } else {
                                AbstractStorageManager.getInstance().getState()
                                    .removeInstance(this.selectedRecord);
                            }
                            AbstractStorageManager.getInstance().saveStorage();
                            FlowManager.getInstance().setSelectedRecord(null);
                            this.selectedRecord = null;
                        }
                        startStep(AuthPolicy.isRenewable());
                    }
                    break;
                case 0:
                    this.screen.closeView();
                    break;
                case 31:
                    this.screen.onProgress(0);
                    this.resumeFromBackup();
                    break;
                case 45:
                    // A mandatory update runs the check messages without asking; an optional one
                    // goes straight on to the regular start.
                    if (ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt().getMandatory()) {
                        processAction(ConfigurationManager.getActiveConfig().getAppSettings()
                            .getUpdatePrompt().getCheckMessages());
                    } else {
                        this.screen.onProgress(0);
                        this.resumeFromBackup();
                    }
                    break;
                case 2:
                    // The pending reset is consumed only after start() returns, so an exception
                    // thrown by start() leaves it set for the next call.
                    if (this.pendingReset) {
                        this.currentStep = new ActivationStepHandler(this.screen);
                        getCurrentStep().start();
                        this.pendingReset = false;
                    }
                    break;
                default:
                    break;
                }
            } else {
                getCurrentStep().verifyPreconditions();
            }
        } catch (CodedException pE) {
            this.screen.onResponse(PopupFactory.messageFromItem(pE));
        }
    }

    /**
     * Finishes whichever view is current: the step's view first, then the screen. With neither, it
     * does nothing.
     */
    public void cancelStep() {
        if (this.currentStep != null) {
            this.currentStep.getView().onFinish();
        } else if (this.screen != null) {
            this.screen.onFinish();
        }
    }

    /**
     * performAction and triggerAction are both thin entry points to dispatchAction; TimeoutThread
     * calls performAction(0) when idle time runs out.
     */
    public void performAction(int pActionCode) {
        dispatchAction(pActionCode);
    }

    /**
     * Every accepted action first stops the idle timer. Code 802 resumes from backup in any state;
     * otherwise an active step gets the code, or the screen state chooses the handler.
     */
    private void dispatchAction(int pActionCode) {
        if (isActive()) {
            stopTimeoutThread();
            try {
                if (pActionCode == 802) {
                    this.resumeFromBackup();
                } else if (getCurrentStep() == null) {
                    if (this.screen == null) {
                        // This return leaves the method before saveState, so a null screen means
                        // nothing is handled or persisted.
                        return;
                    }
                    switch (this.screen.getState()) {
                    case 0:
                        // The start screen's action first runs the full security check with
                        // location enforced. When update checks are enabled it hands off to
                        // UpdateCheckTask and breaks, so resumeFromBackup is not called on that
                        // path.
                        this.checkSecurityState(false);
                        if (ConfigurationManager.getActiveConfig().getAppSettings().isUpdateCheckEnabled()) {
                            new UpdateCheckTask(this.screen).execute(UpdateCheckTask.class.getName(),
                                ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt()
                                    .getMessage("CheckUpdateMessage").getText(),
                                "CheckUpdateMessage");
                            break;
                        }
                        this.resumeFromBackup();
                        break;
                    case 1:
                        this.handleFlowCode(pActionCode);
                        break;
                    case 2:
                        this.handleStepCode(pActionCode);
                        break;
                    case 3:
                        this.handleResultCode(pActionCode);
                        break;
                    case 45:
                        this.resumeFromBackup();
                        break;
                    case 4:
                        this.sendNotApplicable();
                        break;
                    case 25:
                        this.handleStartCode(pActionCode);
                        break;
                    case 44:
                        this.handleRetryCode(pActionCode);
                        break;
                    case 42:
                        this.returnToStart();
                        break;
                    case 5:
                        this.handleTimeoutCode(pActionCode);
                        break;
                    case 43:
                        this.sendUnsupported();
                        break;
                    case 22:
                        this.handleCheckResult(pActionCode);
                        break;
                    case 27:
                        this.handleSelectionCode(pActionCode);
                        break;
                    case 14:
                        this.sendUnavailable();
                    default:
                        break;
                    }
                } else {
                    // An active step owns every code, so none of the screen-state handlers above
                    // run while currentStep is set.
                    getCurrentStep().handleCode(pActionCode);
                }
            } catch (CodedException pE) {
                // A camera permission error gets the two-argument popup variant with true; every
                // other error uses the plain message popup.
                if ("CameraPermissionRequired".equals(pE.getCode())) {
                    this.screen.onResponse(PopupFactory.messageFromItem(pE, true));
                } else {
                    this.screen.onResponse(PopupFactory.messageFromItem(pE));
                }
            }
            // State is persisted after each handled action, whether or not a CodedException was
            // caught.
            saveState();
        }
    }

    public void triggerAction(int pActionCode) {
        dispatchAction(pActionCode);
    }

    // /////// Generic processing

    @SneakyThrows
    void checkSecurityState(boolean pIgnoreLocation) throws CodedException {

        // Load configs and check for Root first
        ConfigurationManager.getInstance().loadConfigs();
        // The active configuration is read only after loadConfigs, loadStorage and assignConfigs
        // have run in this order, so the checks below see freshly loaded settings and records.
        AbstractStorageManager.instance.loadStorage();
        ConfigurationManager.getInstance().assignConfigs();
        ActivationProfile config = ConfigurationManager.getActiveConfig();
        RootDetectionMessage rootConfig = config.getRootDetectionMessage();
        // Root status is fetched again on every check when the configured action is "block", and
        // the result replaces the cached rootStatus. Only status 2 stops the start, with the
        // configured RootDetection text; other actions skip the fetch.
        if ("block".equals(rootConfig.getAction())) {
            this.rootStatus = fetchRootStatus();
            if (this.rootStatus == 2) {
                throw new CodedException("RootDetection", rootConfig.getError("RootDetection").getText());
            }
        }

        // Biometric data removal
        AbstractStorageManager storage = AbstractStorageManager.getInstance();
        InstanceStore state = storage.getState();
        List<ActivationState> containers = state.getInstances();
        // When no biometric is enrolled on the device, every record marked as using biometrics
        // loses that flag and its stored biometric data. Storage is saved once after the loop.
        if (!AbstractBiometricManager.getInstance().isEnrolled()) {
            // Remove containers biometric status
            for (int i = containers.size() - 1; i >= 0; i--) {
                if (containers.get(i).isBiometricUsed()) {
                    containers.get(i).setBiometricEnabled(false);
                    DigipassDevice device = AbstractStorageManager.createDevice(containers.get(i));
                    AbstractBiometricManager.getInstance().removeBiometric(device.getName());
                }
            }
            AbstractStorageManager.getInstance().saveStorage();
        }

        // Remove all the biometric data for any container if any of the containers do not have
        // biometric data
        boolean hasEntry = false;
        // hasEntry becomes true when any biometric record whose device has a counter has empty
        // stored biometric data. For example, with records A and B both biometric, A with a
        // counter and no data gives true, and then both A and B are wiped below.
        for (int i = containers.size() - 1; i >= 0; i--) {
            if (containers.get(i).isBiometricUsed()) {
                DigipassDevice device = AbstractStorageManager.createDevice(containers.get(i));
                if (device.hasCounter()
                    && StringUtils.isEmpty(AbstractBiometricManager.getInstance().getBiometricData(device.getName()))) {
                    hasEntry = true;
                }
            }
        }

        if (hasEntry) {
            // Every record, biometric or not, loses its stored data and both biometric flags, and
            // the invalidated marker is reset, so startFlow may offer the biometric popup again.
            for (int i = containers.size() - 1; i >= 0; i--) {
                DigipassDevice device = AbstractStorageManager.createDevice(containers.get(i));
                AbstractBiometricManager.getInstance().removeBiometric(device.getName());
                containers.get(i).setBiometricEnabled(false);
                containers.get(i).setBiometricAsked(false);
            }
            state.setBiometricInvalidated(false);
            storage.saveStorage();
        }

        List<ActivationState> activations =
            AbstractStorageManager.getInstance().getState().getInstances();
        for (ActivationState activation : activations) {
            // A password format of 0 counts as unset and becomes 2 under the second fallback
            // policy, or 1 otherwise; formats that are already set are left alone.
            if (activation.getPasswordFormat() == 0) {
                if (AuthPolicy.isFallbackTwo()) {
                    activation.setPasswordFormat(2);
                } else {
                    activation.setPasswordFormat(1);
                }

            }
        }

        // Multi-device activation: check the application index of the definition
        ActivationDefinition definition = config.getActivationDefinition();
        if (AuthPolicy.isMultiDeviceActivation()) {
            // The definition name is read as hex bytes to build a device for the slot check. An
            // invalid slot throws the error text of the first multi-device activation's
            // post-activation, so that list must not be empty.
            byte[] staticVector = StringUtils.hexToBytes(definition.getName());
            DigipassDevice digipassDevice = new DigipassDevice(staticVector);
            if (!AuthPolicy.hasValidSlot(digipassDevice)) {
                PostActivation postActivation =
                    definition.getMultiDeviceActivations().get(0).getPostActivation();
                throw new CodedException("MultiDeviceActivationCryptoApplicationIndexIncorrect",
                    postActivation
                        .getError(
                            "MultiDeviceActivationCryptoApplicationIndexIncorrect")
                        .getText());
            }
        }

        // Refresh geolocation
        AbstractGeolocationManager geolocationManager =
            AbstractGeolocationManager.getInstance();
        // The location is refreshed only while no GEOLOCATION_STATUS_ACQUIRED context exists (see
        // isGeolocationPending).
        if (isGeolocationPending()) {
            geolocationManager.refreshLocation();
        }

        // Refresh identifier
        AbstractDeviceIdentifierManager.getInstance().generateIdentifier();
        storage.syncAll();

        // For offline mode, verify that it has not been modified
        AppSettings appSettings =
            config.getAppSettings();
        if (appSettings.getOfflineMode()) {
            // In offline mode the first record's static vector, as hex, must equal the definition
            // name. On a mismatch all records and the default instance's vector are dropped and
            // saved, the selection is cleared, progress 31 is shown and SVModified is thrown. An
            // empty record list skips the check.
            if (containers.size() > 0) {
                if (!StringUtils.bytesToHex(containers.get(0).getStaticVector())
                    .equals(definition.getName())) {
                    state.getInstances().clear();
                    storage.getDefaultInstance().setStaticVector(null);
                    storage.saveStorage();
                    this.selectedRecord = null;
                    this.screen.onProgress(31);
                    throw new CodedException("SVModified", appSettings
                        .getError("SVModified").getText());
                }
            }
        }

        // Enforce Geolocation setting
        if (appSettings.getGeolocation().getEnabled() && !pIgnoreLocation
            && !geolocationManager.isEnabled()) {
            // Reached only when settings require geolocation, the caller did not ask to ignore
            // location, and the location service is off.
            this.screen.onProgress(31);
            throw new CodedException("LocationServiceDisabled",
                appSettings.getError("LocationServiceDisabled").getText());
        }

        // Runs only when every check above passed, because each failure throws before this point.
        Notifier.refresh();
    }

    /**
     * Called from dispatchAction (code 802, start screen, state 45), advanceFlow and
     * handleUserAction. The serial read first is the one that clearSession stores under the
     * SIGNATURE_BACKUP step.
     */
    public void resumeFromBackup() throws CodedException {
        // Get location of resume from context
        String serial = (String) ContextDataManager.findPersistentContext(ContextDataManager.Type.SERIAL_NUMBER,
                ContextDataManager.Origin.UNDEFINED, ContextDataManager.FlowStep.SIGNATURE_BACKUP);
        // Where to resume is chosen in this order: a pending notification, then a data-field
        // backup left by clearSession, then the regular start. A notification wins and discards
        // the whole backup (DATA_FIELDS, ACTION_INDEX and SERIAL_NUMBER).
        if (Notifier.isEnabled()) {

            // Clear data fields backup
            ContextDataManager.removePersistentContext(ContextDataManager.Type.DATA_FIELDS);
            ContextDataManager.removePersistentContext(ContextDataManager.Type.ACTION_INDEX);
            ContextDataManager.removePersistentContext(ContextDataManager.Type.SERIAL_NUMBER);

            // Get context from notification backup
            serial = (String) ContextDataManager.getContextWithOrigin(
                ContextDataManager.Type.SERIAL_NUMBER,
                ContextDataManager.Origin.NOTIFICATION);
            // On this path the serial and the transaction action id come from the NOTIFICATION
            // origin, replacing the backup serial read above.
            String notificationId =
                (String) ContextDataManager.getContextWithOrigin(
                    ContextDataManager.Type.TRANSACTION_ACTION_ID,
                    ContextDataManager.Origin.NOTIFICATION);

            // Find instance and TDS to continue with
            this.selectedRecord = AbstractStorageManager.findInstance(serial);

            // The first configured entry whose id equals the notification id wins. When none
            // matches, the ValidationState is given null.
            TransactionDataSigning notifiedSigning = null;
            List<TransactionDataSigning> tdsEntries =
                ConfigurationManager.getActiveConfig().getNotificationSettings().getInstances();
            for (TransactionDataSigning entry : tdsEntries) {
                if (entry.getId().compareTo(notificationId) == 0) {
                    notifiedSigning = entry;
                    break;
                }
            }
            this.currentStep = new ValidationState(notifiedSigning, this.screen);
            getCurrentStep().start();
            // The notification context is cleared only after the step has started, so an exception
            // in start() leaves it in place for the next resume.
            Notifier.clearContext();

        } else if (serial != null) {
            // Get context from resume backup
            this.selectedRecord = AbstractStorageManager.findInstance(serial);
            // clearSession stores the index as a decimal string ("" + int), and it is parsed back
            // here; for example "3" starts a DataFieldStep at index 3.
            int actionIndex =
                Integer.parseInt((String) ContextDataManager.findPersistentContext(
                    ContextDataManager.Type.ACTION_INDEX, ContextDataManager.Origin.UNDEFINED,
                    ContextDataManager.FlowStep.SIGNATURE_BACKUP));

            this.currentStep = new DataFieldStep(this.screen, actionIndex);
            getCurrentStep().start();
        } else { // Regular case

            // Set biometric status determination
            if (!ConfigurationManager.getActiveConfig().getEulaScreen().isEnabled()
                && !AbstractStorageManager.getInstance().getState().isBiometricStatusSet()) {
                // Without a EULA screen the biometric status is marked as set at once, so the
                // license prompt branch below can never fire for this configuration.
                AbstractStorageManager.getInstance().getState().setBiometricStatusSet(true);
                AbstractStorageManager.getInstance().saveStorage();
            }

            // Prompt for the biometric status if it has not been set yet
            if (ConfigurationManager.getActiveConfig().getEulaScreen().isEnabled()
                && !AbstractStorageManager.getInstance().getState().isBiometricStatusSet()) {
                // The license screen is shown instead of continueWithSelection, and the flow
                // continues only once its answer is handled.
                this.screen.onCompletion(DialogFactory.licenseAgreementScreen());
            } else {
                continueWithSelection();
            }
        }
    }

    /**
     * In restricted mode, existing records show the instance list, and no records start a fresh
     * activation without reusing the session. Otherwise the first record is selected if there is
     * one and startFlow(true) runs, which itself starts activation when there is no active device.
     */
    private void continueWithSelection() throws CodedException {
        List<ActivationState> containers = AbstractStorageManager.getInstance().getState().getInstances();
        if (AuthPolicy.isRestricted()) {
            if (containers.size() > 0) {
                this.screen.onCompletion(DialogFactory.instanceListScreen());
            } else {
                startStep(false);
            }
        } else {
            if (containers.size() > 0) {
                this.selectedRecord = containers.get(0);
            }
            startFlow(true);
        }
    }

    // /////// State-specific handling

    private void handleStartCode(int pCode) throws CodedException {
        // The secure session is dropped for every start code before the code is read.
        SecureSessionStore.clear();
        if (pCode == 0) {
            this.screen.closeView();
        } else if (pCode == 25) {
            this.selectedRecord = null;
            if (AuthPolicy.isMultiDeviceActivation()) {
                // The selection is cleared first, so the new activation works without a current
                // record.
                this.currentStep = new ActivationController(this.screen);
            } else {
                this.currentStep = new ActivationStepHandler(this.screen);
            }
            getCurrentStep().start();
        } else if (pCode == 20) {
            this.stateCode = 20;
            this.screen.onRequest(PopupFactory.dpplusEnablePopup());
        } else if (pCode == 21) {
            this.selectedRecord = AbstractStorageManager.getInstance().getDefaultInstance();
            startFlow(true);
        } else {
            // Codes from 300 on select a container by its index
            this.selectedRecord = AbstractStorageManager.getInstance().getState().getInstances()
                .get(pCode - 300);
            retryFlow();
        }
    }

    /**
     * Same as startFlow, but without using the remembered application as the first step, so
     * beginFlow shows the start screen.
     */
    private void retryFlow() throws CodedException {
        startFlow(false);
    }

    /**
     * Chooses the next stage for the active device. No device starts an activation. A device that
     * is not dual mode starts an activation, reusing the session only when renewable and of type
     * two. A dual-mode device with mode 0 or 1 and biometrics not yet marked invalidated gets the
     * biometric popup. Anything else goes to signing or beginFlow.
     */
    private void startFlow(boolean pUseReadyAsFirstStep) throws CodedException {
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        boolean noBiometricsYet = AuthPolicy.getMode() == 0;
        boolean replaceBiometrics = AuthPolicy.getMode() == 1;
        if (device == null) {
            startStep(false);
        } else if (!device.isDualMode()) {
            startStep(AuthPolicy.isRenewable() && device.isTypeTwo());
        } else if (!AuthPolicy.isBiometricInvalidated() && (noBiometricsYet || replaceBiometrics)) {
            this.stateCode = 801;

            // The invalidated mark is saved before the popup is shown, so the popup is not raised
            // again by the next startFlow.
            AbstractStorageManager.getInstance().getState().setBiometricInvalidated(true);
            AbstractStorageManager.getInstance().saveStorage();

            // The popup's answer goes by stateCode, not by a start-up screen state (45) still set.
            this.screen.onProgress(0);
            this.screen.onRequest(PopupFactory.biometricActivationPopup(noBiometricsYet));
        } else {
            // A direct start of signing needs all of these: no multi-device activation, no binding
            // entry, a selected record and a stored signing setting of "ALWAYS". The return skips
            // beginFlow.
            if (!AuthPolicy.isMultiDeviceActivation()) {
                if (!AuthPolicy.hasBindingEntry()) {
                    if (this.selectedRecord != null) {
                        if ("ALWAYS".equals(this.selectedRecord.getTds())) {
                            int index = ConfigurationManager.getActiveConfig().getApplicationList()
                                .getIndex();
                            TransactionDataSigning activation = (TransactionDataSigning) ConfigurationManager
                                .getActiveConfig().getApplicationList()
                                .getItems()
                                .get(index);
                            setCurrentStep(new ValidationState(activation, this.screen));
                            this.getCurrentStep().start();
                            return;
                        }
                    }
                }
            }
            beginFlow(pUseReadyAsFirstStep);
        }
    }

    /**
     * Codes are read as follows: 0 leaves, 8 signs, 9 opens settings and 20 raises a popup. The
     * ranges carry an index: 500-599 start an OtpMessageHandler at pCode - 500 (503 gives 3),
     * 100-199 start a DataFieldStep at pCode - 100, and 600-699 open the list screen of
     * application item pCode - 600.
     */
    private void handleFlowCode(int pCode) throws CodedException {
        if (pCode == 0) {
            // In restricted mode, leaving returns to the instance list with no selection instead
            // of closing the view.
            if (AuthPolicy.isRestricted()) {
                setSelectedRecord(null);
                this.screen.onCompletion(DialogFactory.instanceListScreen());
            } else {
                this.screen.closeView();
            }
        } else if (pCode == 8) {
            ApplicationList tdsList = ConfigurationManager.getActiveConfig().getApplicationList();
            int index = tdsList.getIndex();
            TransactionDataSigning activation = (TransactionDataSigning) tdsList.getItems()
                .get(index);
            // A signing item needs a ready first device; otherwise the flow stops with an
            // integration error before any popup is shown.
            if (activation.isSigning()) {
                if (!AuthPolicy.hasReadyFirstDevice()) {
                    throw new CodedException(
                        "Integration issue: secure channel is not enabled on this device");
                }
            }

            // Ask once whether transactions should be signed
            if (!tdsStarted && this.selectedRecord != null
                && this.selectedRecord.getTds().equals("LATER")
                && activation.isRejected()) {
                tdsStarted = true;
                this.stateCode = 8;
                this.screen.onRequest(PopupFactory.tdsChoicePopup());
            } else {
                this.currentStep = new ValidationState(activation, this.screen);
                this.getCurrentStep().start();
            }
        } else if (pCode >= 500
            && pCode < 600) {
            this.currentStep = new OtpMessageHandler(this.screen, pCode
                - 500);
            getCurrentStep().start();
        } else if (pCode == 9) {
            this.screen.onCompletion(DialogFactory.settingsScreen());
        } else if (pCode == 20) {
            this.stateCode = 20;
            this.screen.onRequest(PopupFactory.dpplusEnablePopup());
        } else if (pCode >= 100
            && pCode < 200) {
            this.currentStep = new DataFieldStep(this.screen, pCode
                - 100);
            getCurrentStep().start();
        } else if (pCode >= 600
            && pCode < 700) {
            ApplicationList appList = ConfigurationManager.getActiveConfig().getApplicationList();
            StartupScreen screenConfig = (StartupScreen) appList.getItems()
                .get(pCode - 600);
            this.screen.onCompletion(DialogFactory.listScreen(screenConfig, 42));
        }
    }

    /**
     * Goes through goToStart, so the start screen may be skipped in favour of startFlow(true).
     */
    private void returnToStart() throws CodedException {
        goToStart();
    }

    /**
     * Settings screen codes. Fixed codes open screens or steps; 700-799 open the list screen of
     * settings entry pCode - 700, for example 702 opens entry 2.
     */
    private void handleStepCode(int pCode) throws CodedException {
        if (pCode == 0) {
            goToStart();
        } else if (pCode == 11) {
            this.screen.onCompletion(DialogFactory.providerInfoScreen());
        } else if (pCode == 12) {
            // With a ready first device, info for every record is listed; otherwise
            // PasswordManager supplies a single device entry.
            List<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();
            if (AuthPolicy.hasReadyFirstDevice()) {
                List<ActivationState> containers =
                    AbstractStorageManager.getInstance().getState().getInstances();
                for (int i = 0; i < containers.size(); i++) {
                    devices.add(PasswordManager.buildDeviceInfo(containers.get(i)));
                }
            } else {
                devices.add(PasswordManager.getDeviceInfo());
            }
            this.screen.onCompletion(DialogFactory.instanceInfoScreen(devices));
        } else if (pCode == 13) {
            this.screen.onCompletion(DialogFactory.changePasswordScreen());
        } else if (pCode == 15) {
            this.screen.onCompletion(DialogFactory.serverTimeScreen());
        } else if (pCode == 14) {
            // Code 14 starts an activation that reuses the session and remembers the current
            // record as previousRecord; the selection itself is kept.
            ActivationStepHandler activationHandler = new ActivationStepHandler(this.screen);
            activationHandler.previousRecord = getInstance().getSelectedRecord();
            activationHandler.reuseSession = true;
            this.currentStep = activationHandler;
            getCurrentStep().start();
        } else if (pCode == 800) {
            // stateCode 800 makes handleUserAction and handleRetryCode return to settings
            // afterwards. In use, biometrics are offered for removal; otherwise they are marked
            // invalidated, saved and offered for activation, with the popup flag true when the
            // mode is 0.
            this.stateCode = 800;
            if (AuthPolicy.isBiometricUsed()) {
                this.screen.onRequest(PopupFactory.biometricDeactivationPopup(AuthPolicy
                    .getMode() == 0));

            } else {
                AbstractStorageManager.getInstance().getState().setBiometricInvalidated(true);
                AbstractStorageManager.getInstance().saveStorage();

                this.screen.onRequest(PopupFactory.biometricActivationPopup(AuthPolicy
                    .getMode() == 0));
            }
        } else if (pCode == 19) {
            currentStep = new BiometricActivation(this.screen);
            getCurrentStep().start();
        } else if (pCode == 26) {
            currentStep = new InstanceRenameStep(this.screen);
            getCurrentStep().start();
        } else if (pCode == 25) {
            if (AuthPolicy.isMultiDeviceActivation()) {
                ActivationController mdaHandler = new ActivationController(this.screen);
                mdaHandler.previousRecord = getInstance().getSelectedRecord();
                currentStep = mdaHandler;
            } else {
                ActivationStepHandler activationHandler = new ActivationStepHandler(this.screen);
                activationHandler.previousRecord = getInstance().getSelectedRecord();
                this.currentStep = activationHandler;
            }
            // The added instance gets a record of its own (as code 25 of the instance list); the
            // previousRecord brings the current one back afterwards.
            this.selectedRecord = null;
            getCurrentStep().start();
        } else if (pCode == 27) {
            currentStep = new InstanceDeleteStep(this.screen);
            getCurrentStep().start();
        } else if (pCode >= 700
            && pCode < 800) {
            StartupScreen screenConfig = (StartupScreen) ConfigurationManager.getActiveConfig()
                .getSettingsScreen().getEntries()
                .get(pCode - 700);
            this.screen.onCompletion(DialogFactory.listScreen(screenConfig, 43));
        } else if (pCode == 16) {
            showServerTimeWait();
        } else if (pCode == 400) {
            this.screen.onCompletion(DialogFactory.languageScreen());
        }
    }

    /**
     * Any non-zero code changes the password using the screen's messages 0, 1 and 14. If
     * changePassword throws, the settings screen is not reached and dispatchAction shows the
     * error.
     */
    private void handleResultCode(int pCode) throws CodedException {
        if (pCode != 0) {
            PasswordManager.changePassword(this.screen.getMessageForCode(0),
                this.screen.getMessageForCode(1),
                this.screen.getMessageForCode(14));
        }
        this.screen.onCompletion(DialogFactory.settingsScreen());
    }

    /**
     * sendNotApplicable, sendUnavailable, sendUnsupported and sendSuccess all return to the
     * settings screen.
     */
    private void sendNotApplicable() {
        this.screen.onCompletion(DialogFactory.settingsScreen());
    }

    /**
     * Code 0 closes the view. Any other code marks the biometric status as set and saves it before
     * continueWithSelection, the same steps resumeFromBackup needs before it stops showing the
     * license screen.
     */
    private void handleTimeoutCode(int pCode) throws CodedException {
        if (pCode == 0) {
            this.screen.closeView();
        } else {
            AbstractStorageManager.getInstance().getState().setBiometricStatusSet(true);
            AbstractStorageManager.getInstance().saveStorage();
            continueWithSelection();
        }
    }

    private void sendUnavailable() {
        this.screen.onCompletion(DialogFactory.settingsScreen());
    }

    private void sendUnsupported() {
        this.screen.onCompletion(DialogFactory.settingsScreen());
    }

    private void handleCheckResult(int pCode) throws CodedException {
        if (pCode != 0) {
            // Message 10 must be a decimal integer for Long.parseLong; a zero code skips the
            // synchronization and only returns to settings.
            long synchronizationTime = Long.parseLong(this.screen.getMessageForCode(10));
            PasswordManager.synchronizeTime(synchronizationTime);
        }
        this.screen.onCompletion(DialogFactory.settingsScreen());
    }

    /**
     * Code 0 returns to settings. Codes from 400 take a configuration record, so 401 uses the
     * second record, and its first element is stored as the language. Configurations are reloaded
     * before settings is shown again, so the new language takes effect.
     */
    private void handleSelectionCode(int pCode) throws CodedException {
        if (pCode == 0) {
            this.screen.onCompletion(DialogFactory.settingsScreen());
        } else {
            // Codes from 400 on select a record by its index
            String profileName =
                ConfigurationManager.getInstance().getRecords()
                    .get(pCode - 400)[0];
            AbstractStorageManager.getInstance().getState().setLanguage(profileName);
            AbstractStorageManager.getInstance().saveStorage();
            ConfigurationManager.getInstance().loadConfigs();
            this.screen.onCompletion(DialogFactory.settingsScreen());
        }
    }

    /**
     * Code 0 cancels the password prompt: from settings (stateCode 800) it returns there,
     * otherwise the flow goes on with startFlow(true). Any other code enrolls biometrics with
     * message 2 as the password.
     */
    private void handleRetryCode(int pCode) throws CodedException {
        if (pCode == 0) {
            if (this.stateCode == 800) {
                this.screen.onCompletion(DialogFactory.settingsScreen());
            } else {
                startFlow(true);
            }
        } else {
            authenticateBiometric(this.screen.getMessageForCode(2));
        }
    }

    /**
     * Asks for a biometric check with fingerprint texts for mode 0 and face texts otherwise.
     * Result key 1 fails with the returned text, or the configured failure text when that is
     * empty. Key 2 ends in continueFlow, and any other key removes biometric data and returns to
     * settings.
     */
    private void runBiometricAuth() throws CodedException {
        try {
            String message;
            String errorMessage;
            String cancellation;
            if (AuthPolicy.getMode() == 0) {
                ActivationBase biometricConfig =
                    ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFingerprintScreen();
                message = biometricConfig.getMessage(
                    "BiometricFingerprintRecognitionDescriptionMessage").getText();
                errorMessage = biometricConfig.getError(
                    "BiometricFingerprintRecognitionAuthenticationFailed").getText();
                cancellation =
                    biometricConfig.getLabel("Cancel").getText();
            } else {
                ActivationBase biometricConfig =
                    ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFaceScreen();
                message = biometricConfig
                    .getMessage("BiometricFaceRecognitionDescriptionMessage")
                    .getText();
                errorMessage = biometricConfig.getError(
                    "BiometricFaceRecognitionAuthenticationFailed").getText();
                cancellation =
                    biometricConfig.getLabel("Cancel").getText();
            }

            Map.Entry<Integer, String> result =
                AbstractBiometricManager.getInstance().verifyBiometric(message,
                    AuthPolicy.getMode(), cancellation, errorMessage);

            if (result.getKey().intValue() == 1) {
                if (StringUtils.isEmpty(result.getValue())) {
                    throw new CodedException(errorMessage);
                } else {
                    throw new CodedException(result.getValue());
                }
            } else if (result.getKey().intValue() == 2) {
                throw new ProcessException();
            }

            // Clear biometric data
            if (AuthPolicy.hasReadyFirstDevice()) { // clean up all containers
                List<ActivationState> containers =
                    AbstractStorageManager.getInstance().getState().getInstances();
                for (int i = containers.size() - 1; i >= 0; i--) {
                    containers.get(i).setBiometricEnabled(false);
                    DigipassDevice device = AbstractStorageManager.createDevice(containers.get(i));
                    AbstractBiometricManager.getInstance().removeBiometric(device.getName());
                }
            } else {
                DigipassDevice device = AbstractStorageManager.getActiveDevice();
                AbstractBiometricManager.getInstance().removeBiometric(device.getName());
                this.selectedRecord.setBiometricEnabled(false);
            }
            // The secure session is dropped and storage saved only after a successful removal; the
            // failure paths above leave both untouched.
            SecureSessionStore.clear();
            AbstractStorageManager.getInstance().saveStorage();

            this.screen.onCompletion(DialogFactory.settingsScreen());
        } catch (ProcessException e) {
            continueFlow();
        }
    }

    /**
     * An empty password is rejected only when a password is required. The character rules are
     * checked for every password, empty ones included, and their errors come from errorTexts.
     */
    private void validatePassword(String password,
        ActivationBase errorTexts) throws CodedException {
        if (StringUtils.isEmpty(password)) {
            if (AuthPolicy.isPasswordRequired()) {
                throw new CodedException(errorTexts.getError("PasswordEmpty")
                    .getText());
            }
        }

        PasswordManager.checkPasswordRules(password, "PasswordCharactersNotAlphanumeric",
            "PasswordCharactersNotNumeric", errorTexts);
    }

    /**
     * Enrolls biometrics. The password is validated and verified (on all devices or on the active
     * one) before the biometric prompt, and then stored under each device name. Result key 1
     * throws the returned or configured failure text, and key 2 ends in continueFlow without
     * saving.
     */
    private void authenticateBiometric(String pPassword) throws CodedException {

        try {
            boolean legacy = AuthPolicy.getMode() == 0;
            ActivationBase errorTexts;
            if (legacy) {
                errorTexts =
                    ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFingerprintScreen();
            } else {
                errorTexts =
                    ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFaceScreen();
            }

            validatePassword(pPassword, errorTexts);

            String enrollMessage;
            String errorMessage;
            if (legacy) {
                enrollMessage =
                    errorTexts.getMessage(
                        "BiometricFingerprintRecognitionDescriptionMessage").getText();
                errorMessage =
                    errorTexts.getError(
                        "BiometricFingerprintRecognitionAuthenticationFailed").getText();
            } else {
                enrollMessage =
                    errorTexts.getMessage("BiometricFaceRecognitionDescriptionMessage")
                        .getText();
                errorMessage =
                    errorTexts.getError("BiometricFaceRecognitionAuthenticationFailed")
                        .getText();
            }

            validatePassword(pPassword, errorTexts);

            if (AuthPolicy.hasReadyFirstDevice()) {
                // The password must verify on every device before any biometric prompt, so a wrong
                // password never reaches enrollment.
                PasswordManager.verifyPasswordOnAllDevices(pPassword, errorTexts, true);
                Map.Entry<Integer, String> result =
                    AbstractBiometricManager.getInstance().verifyBiometric(enrollMessage,
                        AuthPolicy.getMode(), errorTexts.getLabel("Cancel").getText(),
                        errorMessage);

                if (result.getKey().intValue() == 1) {
                    if (StringUtils.isEmpty(result.getValue())) {
                        throw new CodedException(errorMessage);
                    } else {
                        throw new CodedException(result.getValue());
                    }
                } else if (result.getKey().intValue() == 2) {
                    throw new ProcessException();
                }

                // Store biometric data for all containers
                List<ActivationState> containers =
                    AbstractStorageManager.getInstance().getState().getInstances();
                // The same password is stored under every record's device name, and each record is
                // flagged as using biometrics.
                for (int i = containers.size() - 1; i >= 0; i--) {
                    containers.get(i).setBiometricEnabled(true);
                    DigipassDevice device = AbstractStorageManager.createDevice(containers.get(i));
                    AbstractBiometricManager.getInstance().storeBiometric(pPassword,
                        device.getName());
                }
            } else {
                // Store biometric data for the active device
                DigipassDevice device = AbstractStorageManager.getActiveDevice();
                // The single-device path verifies against the active device, and afterwards flags
                // only the selected record, which must not be null.
                PasswordManager.verifyPassword(pPassword, errorTexts);

                Map.Entry<Integer, String> result =
                    AbstractBiometricManager.getInstance().verifyBiometric(enrollMessage,
                        AuthPolicy.getMode(), errorTexts.getLabel("Cancel").getText(),
                        errorMessage);

                if (result.getKey().intValue() == 1) {
                    if (StringUtils.isEmpty(result.getValue())) {
                        throw new CodedException(errorMessage);
                    } else {
                        throw new CodedException(result.getValue());
                    }
                } else if (result.getKey().intValue() == 2) {
                    throw new ProcessException();
                }

                AbstractBiometricManager.getInstance().storeBiometric(pPassword, device.getName());
                this.selectedRecord.setBiometricEnabled(true);
            }

            SecureSessionStore.clear();
            AbstractStorageManager.getInstance().saveStorage();

            // Enrollment started from settings (stateCode 800) returns there; from the startup
            // popup it continues with startFlow(true).
            if (this.stateCode == 800) {
                this.screen.onCompletion(DialogFactory.settingsScreen());
            } else {
                startFlow(true); // pUseReadyAsFirstStep
            }
        } catch (ProcessException e) {
            continueFlow();
        }
    }

    public void sendPendingMessage() {
        this.screen.onCompletion(DialogFactory.instanceListScreen());
    }

    /**
     * restartSession and retryAction both call beginFlow(false), which always shows the start
     * screen; restartSession refreshes the notifier first.
     */
    public void restartSession() throws CodedException {
        Notifier.refresh();
        beginFlow(false); // pUseReadyAsFirstStep
    }

    public abstract void handleResponse(MessageTemplate response)
        throws CodedException;

    public void retryAction() throws CodedException {
        beginFlow(false); // pUseReadyAsFirstStep
    }

    // /////// Screen navigation

    public void beginFlow(boolean useReadyAsFirstStep) throws CodedException {

        // The remembered application index is used only when asked to and when findSelectedIndex
        // finds a valid match. The item's type picks the step: ActionConfig gives a data-field
        // step, SecureTransaction gives an OTP message step, and anything else is signing.
        int index = findSelectedIndex();
        if (useReadyAsFirstStep && index != -1) {
            Object item =
                ConfigurationManager.getActiveConfig().getApplicationList().getItems().get(index);
            if (item instanceof ActionConfig) {
                this.currentStep = new DataFieldStep(this.screen, index);
                getCurrentStep().start();
            } else if (item instanceof SecureTransaction) {
                this.currentStep = new OtpMessageHandler(this.screen, index);
                getCurrentStep().start();
            } else { // TDS
                // Signing marks tdsStarted so the choice popup is not raised again, shows the
                // start screen first, and then builds and starts the ValidationState on a new
                // thread, which writes currentStep from there.
                tdsStarted = true;
                goToStart();
                // Starts the transaction signing step on a separate thread
                new Thread() {

                    @Override
                    public void run() {
                        TransactionDataSigning activation = (TransactionDataSigning) ConfigurationManager
                            .getActiveConfig().getApplicationList()
                            .getItems()
                            .get(ConfigurationManager.getActiveConfig().getApplicationList().getIndex());
                        FlowManager.this.currentStep =
                            new ValidationState(activation, FlowManager.this.screen);
                        FlowManager.this
                            .getCurrentStep().start();
                    }

                }.start();
            }
        } else {
            // The start screen is shown with pManual false, which skips the automatic startFlow
            // check.
            showStartScreen(false);
        }
    }

    public void goToStart() throws CodedException {
        showStartScreen(true);
    }

    /**
     * A manual return to the start skips the main screen and runs startFlow(true) when a matching
     * entry exists with no multiple slots, no matching slot, multi-device off and no start screen
     * required. With no screen attached nothing is shown.
     */
    public void showStartScreen(boolean pManual) throws CodedException {
        if (pManual) {
            if (AuthPolicy.hasMatchingEntry()) {
                if (!AuthPolicy.hasMultipleSlots()
                    && !AuthPolicy.hasMatchingSlot()
                    && !AuthPolicy.isMultiDeviceEnabled()
                    && !AuthPolicy.requiresStartScreen()) {
                    startFlow(true); // pUseReadyAsFirstStep

                    return;
                }
            }
        }
        if (this.screen == null) {
            return;
        }
        this.screen.onCompletion(DialogFactory.mainScreen());
    }

    /**
     * Multi-device setups always use an ActivationController, and pReturn is ignored there.
     * Otherwise pReturn makes the handler reuse the session.
     */
    public void startStep(boolean pReturn) {
        if (AuthPolicy.isMultiDeviceActivation()) {
            this.currentStep = new ActivationController(this.screen);
        } else {
            this.currentStep = new ActivationStepHandler(this.screen);
            if (pReturn) {
                ((ActivationStepHandler) this.currentStep).reuseSession =
                    true;
            }
        }
        getCurrentStep().start();
    }

    public void sendSuccess() {
        this.screen.onCompletion(DialogFactory.settingsScreen());
    }

    /**
     * Attaching the screen clears any current step, and then a controller is given the section
     * whose title matches; when several match the last one wins, and when none matches
     * activationInfo is left unset. The controller then activates at pSectionIndex with the given
     * secrets.
     */
    public void startSigning(
        ActivationMessage activationSecrets, String containerTitle,
        OperationListener pScreen, int pSectionIndex) {
        attachScreen(pScreen);
        ActivationController mdaHandler = new ActivationController(
            this.screen);
        for (ActivationSection section : ConfigurationManager.getActiveConfig().getActivationDefinition().getSections()) {
            if (section.getTitle().equals(containerTitle)) {
                mdaHandler.activationInfo = section;
            }
        }
        setCurrentStep(mdaHandler);
        ((ActivationController) FlowManager.getInstance().getCurrentStep()).activateAt(
            pSectionIndex,
            activationSecrets);
    }

    public void startSelectedRecord(ActivationState pContainer, OperationListener pScreen)
        throws CodedException {
        attachScreen(pScreen);
        // With at most one record and no container to select, the view just closes.
        if (AbstractStorageManager.getInstance().getState().getInstances().size() <= 1 && pContainer == null) {
            this.screen.closeView();
        } else {
            DigipassDevice device = AbstractStorageManager.getActiveDevice();
            // When the active device is missing or of type zero, the selected record is removed
            // and storage saved before the selection is cleared.
            if (device == null || device.isTypeZero()) {
                AbstractStorageManager.getInstance().getState()
                    .removeInstance(FlowManager.getInstance().getSelectedRecord());
                AbstractStorageManager.getInstance().saveStorage();
            }
            setSelectedRecord(null);
            // A given container becomes the selection and settings is shown. Otherwise the
            // ready-first-device case restarts through beginFlow, the multi-device case shows the
            // pending instance list unless the screen is already in state 25, and every other case
            // closes the view.
            if (pContainer != null) {
                setSelectedRecord(pContainer);
                sendSuccess();
            } else if (AuthPolicy.hasReadyFirstDevice()) {
                retryAction();
            } else if (AuthPolicy.isMultiDeviceEnabled() && getScreen().getState() != 25) {
                sendPendingMessage();
            } else {
                this.screen.closeView();
            }
        }
    }

    public void startTimeoutThread() {
        try {
            // Lets the handler below catch a CodedException thrown without declaration
            if (false) {
                throw (CodedException) null;
            }
            // At most one idle thread runs, and only when authentication is possible;
            // dispatchAction stops it on every action.
            if (AuthPolicy.canAuthenticate()) {
                if (this.timeoutThread == null) {
                    this.timeoutThread = new TimeoutThread();
                    this.timeoutThread.start();
                }
            }
        } catch (CodedException e) {
            this.screen.onResponse(PopupFactory.messageFromItem(e));
        }
    }

    public void stopTimeoutThread() {
        // Stopping goes through the overridden interrupt, which only sets the stop flag; the field
        // is nulled at once, so a later startTimeoutThread can create a fresh thread.
        if (this.timeoutThread != null) {
            this.timeoutThread.interrupt();
            this.timeoutThread = null;
        }
    }

    /**
     * Finds the application item whose name, or title for signing items, equals the list's
     * remembered name. The first match that also passes its validity check wins, and an empty name
     * or no valid match gives -1. For example, name "X" with items [ActionConfig "X" not valid,
     * TDS titled "X" valid] gives 1, because an invalid match does not stop the search.
     */
    private static int findSelectedIndex() {
        List<Object> items =
            ConfigurationManager.getActiveConfig().getApplicationList().getItems();
        int index = -1;
        String previousName = ConfigurationManager.getActiveConfig().getApplicationList()
            .getName();
        if (!StringUtils.isEmpty(previousName)) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof ActionConfig) {
                    ActionConfig config = (ActionConfig) item;
                    if (previousName.equals(config.getName())) {
                        if (AuthPolicy.isActionValid(config)) {
                            index = i;
                            break;
                        }
                    }
                } else if (item instanceof TransactionDataSigning) {
                    TransactionDataSigning tdsConfig = (TransactionDataSigning) item;
                    if (previousName.equals(tdsConfig.getTitle())) {
                        if (AuthPolicy.isFieldValid(tdsConfig)) {
                            index = i;
                            break;
                        }
                    }
                } else if (item instanceof SecureTransaction) {
                    if (previousName.equals(((SecureTransaction) item).getName())) {
                        if (AuthPolicy.hasBindingEntry()) {
                            index = i;
                            break;
                        }
                    }
                }
            }
        }
        return index;
    }

    // /////// Accessors

    public void attachScreen(OperationListener pListener) {
        // Dropping the step makes getScreen and setScreen use this field again.
        this.screen = pListener;
        this.currentStep = null;
    }

    public StepBase getCurrentStep() {
        return this.currentStep;
    }

    public void setCurrentStep(StepBase pStep) {
        this.currentStep = pStep;
    }

    // /////// Utilities

    private void showServerTimeWait() {
        // The wait message text is read from the online sync screen configuration and passed with
        // its key to the task.
        MessageTask task = new MessageTask(this.screen);
        String message = ConfigurationManager.getActiveConfig().getSettingsScreen().getOnlineSyncScreen()
            .getMessage("GetServerTimeWaitMessage").getText();
        task.execute(MessageTask.class.getName(), message, "GetServerTimeWaitMessage");
    }

    public ActivationState getSelectedRecord() {
        return this.selectedRecord;
    }

    public long getTimeShift() {
        // No selection counts as not the default instance, so the time shift is stored under the
        // general slot, not the post-activation one.
        boolean defaultInstance =
            this.selectedRecord == null ? false : this.selectedRecord.isDefaultInstance();
        return AbstractStorageManager.getInstance().getState().getTimestamp(defaultInstance);
    }

    public void setTimeShift(long pTimeShift) {
        boolean defaultInstance =
            this.selectedRecord == null ? false : this.selectedRecord.isDefaultInstance();
        // The cast keeps the low 32 bits, so a shift outside the int range wraps: 2147483648 is
        // stored as -2147483648.
        AbstractStorageManager.getInstance().getState().setTimestamp((int) pTimeShift, defaultInstance);
    }

    public void setSelectedRecord(ActivationState pContainer) {
        this.selectedRecord = pContainer;
    }

    public abstract boolean isLocked();

    /**
     * The first call fetches and caches the status; later calls reuse it until checkSecurityState
     * refetches it.
     */
    public byte getRootStatus() throws CodedException {
        if (this.rootStatus == -1) {
            this.rootStatus = fetchRootStatus();
        }
        return this.rootStatus;
    }

    public abstract byte fetchRootStatus() throws CodedException;

    public abstract String getDefaultPostd();

    public abstract String getDefaultPause();

    public abstract String getPlatformName();

    public abstract void onStart();

    public abstract void saveState();

    public abstract void clearState();

    public abstract boolean isActive();

    public String getVersion() {
        return "4.14.4";
    }

    /**
     * Ends a session by clearing all contexts as well, unlike clearSession(false).
     */
    public void endSession() {
        clearSession(true);
    }

    public void clearSession(boolean isClearContext) {
        // The context is cleared before the backup below is written, so the backup survives either
        // mode. A true argument wipes all context, including earlier backups and notification
        // data. A false argument keeps everything that clearContexts leaves.
        if (isClearContext) {
            ContextDataManager.clearAllContexts();
        } else {
            ContextDataManager.clearContexts();
        }

        ActivationProfile config =
            ConfigurationManager.getActiveConfig();
        // A backup is written only when geolocation is enabled, the current step is a
        // DataFieldStep whose view is in state 6, and that step requires data fields.
        // resumeFromBackup reads the three values back from the SIGNATURE_BACKUP step.
        if (config != null) {
            if (config.getAppSettings().getGeolocationEnabled()) {
                if (getCurrentStep() instanceof DataFieldStep) {
                    if (this.currentStep.getView().getState() == 6) {
                        try {
                            // Lets the handler below catch a CodedException thrown without declaration
                            if (false) {
                                throw (CodedException) null;
                            }
                            // Back up the data fields step so that it can be resumed
                            if (((DataFieldStep) this.currentStep)
                                .requiresDataFields()) {
                                String serial =
                                    AbstractStorageManager.getActiveDevice().getName();
                                String[] fieldValues =
                                    ((DataFieldStep) this.currentStep)
                                        .createFieldValues();
                                // Stored as a decimal string, which resumeFromBackup turns back
                                // into an int with Integer.parseInt.
                                String index =
                                    "" + ((DataFieldStep) this.currentStep).getInstanceIndex();
                                ContextDataManager.addPersistentContextWithStep(serial,
                                    ContextDataManager.Type.SERIAL_NUMBER,
                                    ContextDataManager.Origin.UNDEFINED,
                                    ContextDataManager.FlowStep.SIGNATURE_BACKUP);
                                ContextDataManager.addPersistentContextWithStep(fieldValues,
                                    ContextDataManager.Type.DATA_FIELDS,
                                    ContextDataManager.Origin.UNDEFINED,
                                    ContextDataManager.FlowStep.SIGNATURE_BACKUP);
                                ContextDataManager.addPersistentContextWithStep(index,
                                    ContextDataManager.Type.ACTION_INDEX,
                                    ContextDataManager.Origin.UNDEFINED,
                                    ContextDataManager.FlowStep.SIGNATURE_BACKUP);
                            }
                        } catch (CodedException pE) {
                            // The error goes to the screen that is still attached; the screen is
                            // nulled only at the end of this method.
                            this.screen.onResponse(new ErrorState(pE));
                        }
                    }
                }
            }
        }

        // Teardown runs after the backup: background tasks are cancelled, the subclass clears its
        // state, the secure session and both timers stop, and the signing popup flag is reset so
        // the next session can ask again. stateCode and rootStatus are kept.
        BackgroundTask.cancelAll();
        clearState();
        SecureSessionStore.clear();
        SecureSessionStore.stopTimeout();
        stopTimeoutThread();
        FlowManager.tdsStarted = false;
        this.selectedRecord = null;
        this.currentStep = null;
        this.screen = null;
    }

    /**
     * When set, screens keep values handed in from outside and show entries they would otherwise
     * hide; no flow sets it, so it stays false.
     */
    private boolean browseSkipped = false;

    public boolean isBrowseSkipped() {
        return browseSkipped;
    }

    /**
     * True while no acquired geolocation status is in the context; checkSecurityState uses it to
     * decide whether to refresh the location.
     */
    public boolean isGeolocationPending() {
        return ContextDataManager
            .getContext(
                ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED) == null;
    }

    /**
     * Idle timer that polls once a second. When the configured lock timeout passes without
     * touch(), it calls performAction(0) on its own thread, unless a stop was requested.
     */
    private class TimeoutThread extends Thread {
        private volatile long lastActivity;

        private volatile boolean stopRequested = false;

        @Override
        public void run() {
            try {
                if (ConfigurationManager.getActiveConfig() != null) {
                    int timeout =
                        ConfigurationManager.getActiveConfig().getAppSettings().getLockSettings()
                            .getLockTimeout();
                    // Activity is timed from the thread's start. When there is no active
                    // configuration the loop is skipped and performAction(0) runs at once.
                    this.lastActivity = System.currentTimeMillis();
                    SecureSessionStore.restartTimeout();
                    // Elapsed milliseconds are divided by 1000 with integer division, so with a
                    // timeout of 300 the loop still runs at 299999 ms and ends at 300000 ms.
                    while (!this.stopRequested
                        && (System.currentTimeMillis() - this.lastActivity) / 1000 < timeout) {
                        this.sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                // An interruption without a stop request counts as a timeout and sends the same
                // code 0.
                if (!this.stopRequested) {
                    performAction(0);
                    return;
                }
            }
            if (!this.stopRequested) {
                // The dispatch this starts calls stopTimeoutThread, which sets the stop flag and
                // nulls the manager's reference to this thread.
                FlowManager.this.performAction(0);
            }
        }

        @Override
        public void interrupt() {
            // Only the flag is set, so a sleeping thread is not woken; it leaves the loop at its
            // next one-second check and ends without calling performAction.
            this.stopRequested = true;
        }

        public void touch() {
            // Each touch pushes the deadline a full timeout into the future and also restarts the
            // secure session timeout.
            this.lastActivity = System.currentTimeMillis();
            SecureSessionStore.restartTimeout();
        }
    }

}
