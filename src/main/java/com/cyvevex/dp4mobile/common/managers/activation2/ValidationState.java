/*
 * Drives transaction signing. It optionally runs a biometric check, then starts a
 * TransactionListTask to load pending transactions, lets the user pick one, and signs or rejects
 * it. A signed response is then checked by a TransactionValidationTask or handed to the
 * FlowManager as an OTP message. Screen replies arrive through handleStepCode keyed on
 * view.getState(), and verifyPreconditions uses the same ids to decide whether to reshow the list,
 * defer to the base class or return to start. The list, the selected transaction and the response
 * live in ContextDataManager persistent context between steps. Four static flags are shared by all
 * instances.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.messages.parsing.TransactionData;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.Notifier;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;
import com.cyvevex.dp4mobile.common.managers.TdsMessages;
import com.cyvevex.dp4mobile.common.managers.task.TransactionListTask;
import com.cyvevex.dp4mobile.common.managers.task.TransactionValidationTask;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.richtext.StyledText;
import com.cyvevex.dp4mobile.common.richtext.TextRun;

import java.util.List;
import java.util.Map;

public class ValidationState extends ActionFlow {

    /**
     * Static and never assigned here, so only outside code sets it. When true, verifyPreconditions
     * does not reshow the list on screen 20 or in the final branch for screens 8, 39 and 13.
     */
    public static boolean suppressListing;
    /**
     * True while a signature is being produced, so that verifyPreconditions defers to the base
     * class instead of reshowing the list. It is cleared after signing, on any CodedException in
     * handleStepCode, and after a cancelled prompt.
     */
    public static boolean signingInProgress;
    /**
     * When set, verifyPreconditions reshows the list for screens 8, 39 and 13 ahead of every other
     * check. Its finally block clears the flag after each call.
     */
    public static boolean listingRequested;
    /**
     * On screen 7, makes verifyPreconditions end the step and return to start instead of deferring
     * to the base class.
     */
    public static boolean cancelOnReturn;
    private final TransactionDataSigning signing;

    public ValidationState(TransactionDataSigning signing,
                           OperationListener listener) {
        super(listener);
        // Holds the signing configuration, which supplies the texts, settings, indices and counts
        // for every step below.
        this.signing = signing;
        // Statics outlive instances, so these three are reset for each new flow; suppressListing
        // keeps its value.
        cancelOnReturn = false;
        signingInProgress = false;
        listingRequested = false;
    }

    @Override
    public void start() {
        // With credit and a reviewed or auto-checked configuration, ensureLocation runs first;
        // otherwise execute runs at once.
        if (AuthPolicy.hasCredit() && (signing.isReviewed() || signing.isAutoCheck())) {
            ensureLocation();
        } else {
            execute();
        }
    }

    @Override
    protected void execute() {
        try {
            // With the Notifier enabled, device selection is skipped entirely.
            if (Notifier.isEnabled()) {
                proceed();
            } else {
                // Only with more than one device (for example 2), multi-device enabled and a ready
                // first device does the user pick an instance first.
                if (AuthPolicy.hasReadyFirstDevice() &&
                        AuthPolicy.isMultiDeviceEnabled() &&
                        AuthPolicy.countDevices() > 1) {
                    view.onCompletion(DialogFactory.instanceListScreen());
                } else {
                    if (AuthPolicy.hasReadyFirstDevice()) {
                        // Otherwise the first stored instance becomes the selected record when
                        // ready; with no ready first device nothing is selected and proceed still
                        // runs.
                        FlowManager.getInstance().setSelectedRecord(AbstractStorageManager.getInstance().getState().getInstances().get(0));
                    }
                    proceed();
                }
            }
        } catch (CodedException ce) {
            // Any CodedException from proceed is shown and the step is ended.
            view.onResponse(PopupFactory.messageFromItem(ce));
            endStep();
        }
    }

    @Override
    protected void proceed() throws CodedException {
        if (AuthPolicy.isPasswordRequired()) {
            view.onCompletion(DialogFactory.confirmationScreen(signing));
        } else {
            try {
                // Null biometric data is passed; fetchTransactionList replaces it when a prompt
                // runs. A cancelled prompt leads to verifyPreconditions on the screen currently
                // shown.
                fetchTransactionList(null);
            } catch (ProcessException e) {
                verifyPreconditions();
            }

        }
    }

    @Override
    public void handleStepCode(int key) {
        try {
            // Dispatch on the id of the screen currently shown
            switch (view.getState()) {
                // Screen ids 8 and 39 share one handler. A ProcessException here comes from a
                // cancelled biometric prompt and is routed to verifyPreconditions while
                // signingInProgress is still set; the flag is cleared after it, as after an error.
                case 8:
                case 39:
                    try {
                        handleSigningCode(key);
                    } catch (ProcessException e) {
                        verifyPreconditions();
                        signingInProgress = false;
                    }
                    break;
                case 13:
                    handleTransactionCode(key);
                    break;
                case 20:
                    handleResponseCode(key);
                    break;
                case 7:
                    handlePinEntry(key);
                    break;
            }
        } catch (CodedException ce) {
            // The flag is cleared so a later back action no longer defers to the base class; the
            // step itself stays open.
            signingInProgress = false;
            view.onResponse(PopupFactory.messageFromItem(ce));
        }
    }

    @Override
    protected void confirm() throws CodedException {
        // Confirming ends the step and returns the flow to its start.
        endStep();
        FlowManager.getInstance().goToStart();
    }

    @Override
    public void onResultCode(int key) {
    }

    @Override
    public void verifyPreconditions() {
        try {
            // Nothing happens once the FlowManager reports finished; otherwise the action depends
            // on the screen shown.
            if (!FlowManager.getInstance().finished) {
                switch (view.getState()) {
                    case 1:
                        if (!FlowManager.getInstance().finished) {
                            endStep();
                        }
                        break;
                    case 0:
                        endStep();
                        FlowManager.getInstance().goToStart();
                        break;
                    case 8:
                    case 39:
                    case 13:
                        // Order matters: a pending list request wins, then visible settings or an
                        // ongoing signature defer to the base class, then the list is reshown
                        // unless suppressed. With no ready device the step ends and the flow
                        // advances instead.
                        if (listingRequested) {
                            showTransactionList();
                        } else if (signing.getSettings().isVisible() || signingInProgress) {
                            super.verifyPreconditions();
                        } else {
                            if (!suppressListing) {
                                if (!AuthPolicy.hasReadyDevice()) {
                                    endStep();
                                    FlowManager.getInstance().advanceFlow();
                                } else {
                                    showTransactionList();
                                }
                            }
                        }
                        break;
                    case 20:
                        // From the response screen, the list is reshown unless suppressed.
                        if (!suppressListing) {
                            showTransactionList();
                        }
                        break;
                    case 7:
                        if (cancelOnReturn) {
                            endStep();
                            FlowManager.getInstance().goToStart();
                        } else {
                            super.verifyPreconditions();
                        }
                        break;
                }
            }
        } catch (CodedException ce) {
            view.onResponse(PopupFactory.messageFromItem(ce));
        } finally {
            // Runs even after a CodedException, so a list request applies to one call only.
            listingRequested = false;
        }
    }

    private void showTransactionList() {
        // A null or empty list ends the step and returns to start instead of opening an empty list
        // screen.
        List<StyledText> list = (List<StyledText>) ContextDataManager.getPersistentContext(ContextDataManager.Type.TRANSACTION_LIST);
        if (list != null && !list.isEmpty()) {
            view.onCompletion(DialogFactory.tdsListScreen(signing, list));
        } else {
            endStep();
            try {
                FlowManager.getInstance().goToStart();
            } catch (CodedException ce) {
                // The step is already ended, so a failing goToStart only shows a popup.
                view.onResponse(PopupFactory.messageFromItem(ce));
            }
        }
    }

    private void handlePinEntry(int key) throws CodedException {
        // Key 0 cancels to start. Otherwise the message for code 2 is passed as biometric data,
        // which only stays in use when fetchTransactionList runs no prompt.
        if (key == 0) {
            endStep();
            FlowManager.getInstance().goToStart();
        } else {
            try {
                fetchTransactionList(view.getMessageForCode(2));
            } catch (ProcessException e) {
                verifyPreconditions();
            }
        }
    }


    private void handleSigningCode(int key) throws CodedException, ProcessException {
        // Read before branching because both the reject path and the signing paths need this
        // entry.
        StyledText selected = (StyledText) ContextDataManager.getPersistentContext(ContextDataManager.Type.SELECTED_TRANSACTION);
        if (key == 0) {
            List<StyledText> transactionList = (List<StyledText>) ContextDataManager.getPersistentContext(ContextDataManager.Type.TRANSACTION_LIST);
            // With a single transaction, going back returns to start; with several, the list is
            // shown again.
            if (transactionList.size() == 1) {
                endStep();
                FlowManager.getInstance().goToStart();
            } else {
                view.onCompletion(DialogFactory.tdsListScreen(signing, transactionList));
            }
        } else if (key == 31) {
            // Key 31 rejects the selected transaction by its label.
            rejectTransaction(selected.getLabel());
        } else if (signing.isSigning()) {
            signingInProgress = true;
            ActivationMessage message = DigipassSdk.parseResponse(selected.getFooter()).getMessage();
            signTransaction(message, MessageHelper.buildTransaction(message, signing).getApplicationIndex());
            signingInProgress = false;
        } else {
            // The array is sized by the selected slot's data field count. Run indices are 1-based,
            // so a run with index 3 fills indices[2]; runs with index 0 are skipped and unfilled
            // entries stay null.
            String[] indices = new String[AbstractStorageManager.getActiveDevice().findSlot(signing.getSelectedIndex()).getDataFieldCount()];
            for (TextRun textRun : selected.getRuns()) {
                if (textRun.getIndex() > 0) {
                    indices[textRun.getIndex() - 1] = textRun.getText();
                }
            }
            String biometricData;
            // The flag is set before the biometric prompt, so a cancel (result 2) leaves it set
            // when handleStepCode routes the ProcessException to verifyPreconditions.
            signingInProgress = true;
            if (AuthPolicy.isBiometricUsed() && !SecureSessionStore.isActive()) {
                DigipassDevice device = AbstractStorageManager.getActiveDevice();
                String biometricMessage;
                String errorMessage;
                if (AuthPolicy.getMode() == 0) {
                    biometricMessage = signing.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                    errorMessage = signing.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                } else {
                    biometricMessage = signing.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                    errorMessage = signing.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                }
                Map.Entry<Integer, String> result = AbstractBiometricManager.getInstance().verifyBiometric(biometricMessage, AuthPolicy.getMode(), signing.getButton("Cancel").getText(), errorMessage);
                // Result 1 is a failed check. When StringUtils.isEmpty holds for the returned text, the
                // localized errorMessage is shown instead. Any result other than 1 or 2 lets
                // signing continue.
                if (result.getKey() == 1) {
                    if (StringUtils.isEmpty(result.getValue())) {
                        throw new CodedException(errorMessage);
                    } else {
                        throw new CodedException(result.getValue());
                    }
                } else if (result.getKey() == 2) {
                    throw new ProcessException();
                }
                // After a passed check, the data is kept in SecureSessionStore; prompts in this
                // class run only while no session is active.
                biometricData = AbstractBiometricManager.getInstance().getBiometricData(device.getName());
                SecureSessionStore.store(biometricData);
            } else {
                // Without a prompt, the message for code 2 serves as the secret.
                biometricData = view.getMessageForCode(2);
            }
            CredentialPair pair = PasswordManager.generateChallengeResponse(signing, signing.getSelectedIndex(), biometricData, indices, signing.isReviewed());
            // The flag is cleared before the next screen or task starts, since the signature now
            // exists.
            signingInProgress = false;
            // With visible settings, the pair replaces any earlier RESPONSE so handleResponseCode
            // can read it after the user confirms. Otherwise validation continues at once with the
            // first value.
            if (signing.getSettings().isVisible()) {
                ContextDataManager.removePersistentContext(ContextDataManager.Type.RESPONSE);
                ContextDataManager.addPersistentContext(pair, ContextDataManager.Type.RESPONSE);
                view.onCompletion(DialogFactory.tdsResponseScreen(signing, pair));
            } else {
                continueTransactionValidation(pair.getFirst(), selected.getLabel());
            }
        }
    }

    private void handleTransactionCode(int key) throws CodedException {
        if (key == 0) {
            endStep();
            FlowManager.getInstance().goToStart();
        } else {
            List<StyledText> transactionList = (List<StyledText>) ContextDataManager.getPersistentContext(ContextDataManager.Type.TRANSACTION_LIST);
            // List entries are numbered from 200
            StyledText selected = transactionList.get(key - 200);
            // The pick replaces any earlier SELECTED_TRANSACTION, which signing, response handling
            // and signTransaction read later; for example, key 202 selects index 2.
            ContextDataManager.removePersistentContext(ContextDataManager.Type.SELECTED_TRANSACTION);
            ContextDataManager.addPersistentContext(selected, ContextDataManager.Type.SELECTED_TRANSACTION);
            selectTransaction(selected);
        }
    }

    private void handleResponseCode(int key) throws CodedException {
        // Key 10 validates using the stored RESPONSE pair and selected label; any other key
        // returns to start.
        if (key == 10) {
            CredentialPair pair = (CredentialPair) ContextDataManager.getPersistentContext(ContextDataManager.Type.RESPONSE);
            StyledText selected = (StyledText) ContextDataManager.getPersistentContext(ContextDataManager.Type.SELECTED_TRANSACTION);
            continueTransactionValidation(pair.getFirst(), selected.getLabel());
        } else {
            endStep();
            FlowManager.getInstance().goToStart();
        }
    }

    private void fetchTransactionList(String biometricData) throws CodedException, ProcessException {
        // Same prompt rules as in handleSigningCode: key 1 fails, key 2 cancels through
        // ProcessException, and anything else continues.
        if (AuthPolicy.isBiometricUsed() && !SecureSessionStore.isActive()) {
            DigipassDevice device = AbstractStorageManager.getActiveDevice();
            String biometricMessage;
            String errorMessage;
            if (AuthPolicy.getMode() == 0) {
                biometricMessage = signing.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                errorMessage = signing.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            } else {
                biometricMessage = signing.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                errorMessage = signing.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
            }
            Map.Entry<Integer, String> result = AbstractBiometricManager.getInstance().verifyBiometric(biometricMessage, AuthPolicy.getMode(), signing.getButton("Cancel").getText(), errorMessage);
            if (result.getKey() == 1) {
                if (StringUtils.isEmpty(result.getValue())) {
                    // Only on screen 0 with an empty failure text is view.onProgress(31) called
                    // before the error is thrown.
                    if (view.getState() == 0) {
                        view.onProgress(31);
                    }
                    throw new CodedException(errorMessage);
                } else {
                    throw new CodedException(result.getValue());
                }
            } else if (result.getKey() == 2) {
                throw new ProcessException();
            }
            biometricData = AbstractBiometricManager.getInstance().getBiometricData(device.getName());
            SecureSessionStore.store(biometricData);
        }
        // The challenge uses the pending count with no data fields and the auto-check flag; only
        // the first value of the pair goes to the list task.
        CredentialPair pair = PasswordManager.generateChallengeResponse(signing, signing.getPendingCount(), biometricData, null, signing.isAutoCheck());
        final TransactionListTask task = new TransactionListTask(signing, view, pair.getFirst());
        String message = signing.getMessage("GetTDSListWaitMessage").getText();
        // The task's class name and the message key accompany the localized wait text.
        task.execute(TransactionListTask.class.getName(), message, "GetTDSListWaitMessage");
    }

    public void selectTransaction(StyledText selected) throws CodedException {
        // Outside signing mode, the detail screen always opens and the timeout thread is started
        // first.
        if (signing.isSigning()) {
            ActivationMessage message = DigipassSdk.parseResponse(selected.getFooter()).getMessage();
            TransactionData transactionData = MessageHelper.buildTransaction(message, signing);
            // Signing happens directly, without a detail screen, only when the device is unusable,
            // transactionData.isReviewRequired() is false and nothing is loading.
            if (!AuthPolicy.isPasswordRequired() && !transactionData.isReviewRequired()) {
                // With no password and no review required, a loading configuration still shows the
                // data screen; otherwise signing runs directly with the transaction's application
                // index.
                if (signing.isLoading()) {
                    view.onCompletion(DialogFactory.displayDataScreen(signing, transactionData));
                } else {
                    signTransaction(message, transactionData.getApplicationIndex());
                }
            } else {
                // The timeout thread starts before the data screen is shown for review.
                FlowManager.getInstance().startTimeoutThread();
                view.onCompletion(DialogFactory.displayDataScreen(signing, transactionData));
            }
        } else {
            FlowManager.getInstance().startTimeoutThread();
            view.onCompletion(DialogFactory.tdsDetailScreen(signing, selected));
        }
    }

    private void signTransaction(final ActivationMessage message, final int selected) throws CodedException {
        try {
            StyledText transaction = (StyledText) ContextDataManager.getPersistentContext(ContextDataManager.Type.SELECTED_TRANSACTION);
            // The message for code 2 and the reviewed flag feed the signature; a cancellation
            // there goes to verifyPreconditions instead of propagating.
            CredentialPair pair = MessageHelper.authenticateAndGenerate(view.getMessageForCode(2), signing, message, selected, signing.isReviewed());
            continueTransactionValidation(pair.getFirst(), transaction.getLabel());
        } catch (ProcessException e) {
            verifyPreconditions();
        }
    }

    private void continueTransactionValidation(String response, String label) throws CodedException {
        // Dropping the list means a later showTransactionList ends the step and returns to start
        // instead of showing stale entries.
        ContextDataManager.removePersistentContext(ContextDataManager.Type.TRANSACTION_LIST);
        // When validation is required, a background task checks the response; otherwise the step
        // ends and an OTP message goes to the FlowManager.
        if (signing.getSettings().isRequired()) {
            final TransactionValidationTask task = new TransactionValidationTask(signing, view, response, label);
            String message = signing.getMessage("TransactionValidationtWaitMessage").getText();
            task.execute(TransactionValidationTask.class.getName(), message, "TransactionValidationtWaitMessage");
        } else {
            endStep();
            FlowManager.getInstance().processAction(TdsMessages.buildOtpTransactionMessage(signing, response, label));
        }
    }

    private void rejectTransaction(String label) {
        // The list is dropped for the same reason as after signing; this task is built with the
        // label only and carries no response.
        ContextDataManager.removePersistentContext(ContextDataManager.Type.TRANSACTION_LIST);
        final TransactionValidationTask task = new TransactionValidationTask(signing, view, label);
        String message = signing.getMessage("TransactionRejectionWaitMessage").getText();
        task.execute(TransactionValidationTask.class.getName(), message, "TransactionRejectionWaitMessage");
    }
}
