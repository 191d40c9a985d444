/*
 * Drives one step of a flow that reads an activation message for a configured secure-transaction
 * application and turns it into a deactivation, a signing request or an OTP result. The entry
 * point is start, which either calls ensureLocation or execute; execute shows the info screen or,
 * once setInputMessage has switched on transaction mode, runs runTransaction at once. Later screen
 * events return through handleCode, which dispatches on the view state to runTransaction,
 * runSecureChannel or runAuthentication, and through onResultCode and verifyPreconditions. The
 * fields waitingValidation, transactionMode and passwordError carry state between these callbacks.
 * Errors end either in a popup or, in transaction mode, in AutoLaunchHandler.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.messages.parsing.CredentialImageParser;
import com.cyvevex.messages.parsing.TransactionData;
import com.cyvevex.b.errors.OtpException;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationSection;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.RandomSource;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchHandler;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.task.ConfirmationTask;

import java.util.List;

/**
 * view and endStep are not declared here and come from StepBase, whose hooks start, execute,
 * handleCode, verifyPreconditions and onResultCode are overridden below.
 */
public class OtpMessageHandler extends StepBase {

    // Logic variables.
    private boolean waitingValidation = false;
    /**
     * Set only by setInputMessage and never cleared here; when true, runTransaction parses
     * inputMessage instead of the view's text, and results and most errors go to AutoLaunchHandler
     * instead of popups.
     */
    private boolean transactionMode;
    /**
     * Set by runSecureChannel when a password-related code is caught, so that handleCode shows a
     * popup even in transaction mode; handleCode resets it after use.
     */
    private boolean passwordError;
    /**
     * The message text that runTransaction parses in transaction mode; it stays null until
     * setInputMessage is called.
     */
    private String inputMessage;

    /**
     * Supplies every text, button label and error template shown by this step.
     */
    private SecureTransaction selectedApplication;

    public OtpMessageHandler(OperationListener listener, int applicationIndex) {
        super(listener);
        // An applicationIndex outside the configured list throws, and an item that is not a
        // SecureTransaction fails the cast.
        selectedApplication = (SecureTransaction)ConfigurationManager.getActiveConfig().getApplicationList().getItems().get(applicationIndex);
    }

    @Override
    public void start() {
        // Only a confirmed application with credit available goes through ensureLocation; any
        // other case runs execute at once.
        if (AuthPolicy.hasCredit() && selectedApplication.isConfirmed()) {
            ensureLocation();
        } else {
            execute();
        }
    }

    @Override
    protected void execute() {
        try {
            // Clears the record chosen on an earlier pass, because selectLicense sets it again for
            // each message.
            FlowManager.getInstance().setSelectedRecord(null);

            // runTransaction is given 17, which is nonzero, so it parses inputMessage instead of
            // returning to start.
            if (!transactionMode)
                view.onCompletion(DialogFactory.secureTransactionInfoScreen(selectedApplication));
            else
                runTransaction(17);
        } catch (CodedException codedException) {
            // The CameraPermissionRequired code gets the popup variant with true and leaves the
            // step open; every other code shows a plain popup and ends the step.
            if (!transactionMode)
                if (!"CameraPermissionRequired".equals(codedException.getCode())) {
                    view.onResponse(PopupFactory.messageFromItem(codedException));
                    endStep();
                } else {
                    view.onResponse(PopupFactory.messageFromItem(codedException, true));
                }
            else {
                // The step is closed before the auto-launch side reports the error.
                endStep();
                AutoLaunchHandler.getInstance().handleError(codedException);
            }
        }
    }

    /**
     * execute reads transactionMode, so this has to be called before start for the message to be
     * used.
     */
    public void setInputMessage(String inputMessage) {
        this.transactionMode = true;
        this.inputMessage = inputMessage;
    }

    @Override
    public void handleCode(int code) {
        try {
            // States other than 38, 39 and 40 fall through the switch with no action.
            switch (view.getState()) {
                case 38:
                    runTransaction(code);
                    break;
                case 39:
                    runSecureChannel(code);
                    break;
                case 40:
                    runAuthentication(code);
                    break;
            }
        // Display an error popup.
        } catch (CodedException codedException) {
            // A password error still shows a popup in transaction mode so the input can be
            // retried; passwordError is reset so that the next error takes the normal route.
            if (!transactionMode || passwordError) {
                passwordError = false;

                // The popup is shown through FlowManager's current screen and is skipped when the
                // manager or its screen is null.
                if (FlowManager.getInstance() != null && FlowManager.getInstance().getScreen() != null)
                    FlowManager.getInstance().getScreen().onResponse(PopupFactory.messageFromItem(codedException));
            } else {
                endStep();
                AutoLaunchHandler.getInstance().handleError(codedException);
            }
        }
    }

    @Override
    public void verifyPreconditions() {
        try {
            // waitingValidation is set by deliverOtp when a ConfirmationTask starts; the next
            // check after that ends the step and returns to start.
            if (waitingValidation) {
                endStep();
                FlowManager.getInstance().goToStart();
            } else if (!FlowManager.getInstance().finished) {
                // In state 39, the first stored activation is checked: when its device isTypeTwo,
                // every activation is cleared and saved before the view finishes. get(0) throws
                // when no activation is stored.
                if (view.getState() == 39) {
                    if (AbstractStorageManager.createDevice(
                                AbstractStorageManager.getInstance().getState().getActivations().get(0)).isTypeTwo()) {
                        AbstractStorageManager.getInstance().getState().getActivations().clear();
                        AbstractStorageManager.getInstance().saveStorage();
                        view.onFinish();
                    }
                } else if (view.getState() == 38) {
                    // State 38 shows the info screen again.
                    view.onCompletion(DialogFactory.secureTransactionInfoScreen(selectedApplication));
                }
            }
        } catch (CodedException codedException) {
            view.onResponse(PopupFactory.messageFromItem(codedException));
        }
    }

    @Override
    public void onResultCode(int code) {
        try {
            // Results that arrive after the flow has finished, or while the view is in another
            // state, are ignored.
            if (!FlowManager.getInstance().finished && view.getState() == 38) {
                // Result 17 (Yes to the deactivation popup) removes the selected instance and saves.
                // Any other result only retries the action.
                if (code == 17) {
                    // Removes the record that selectLicense chose in validateDeactivateMessage,
                    // then clears the selection.
                    AbstractStorageManager.getInstance().getState().removeInstance(FlowManager.getInstance().getSelectedRecord());
                    AbstractStorageManager.getInstance().saveStorage();
                    FlowManager.getInstance().setSelectedRecord(null);

                    // With activations left, the action is retried; with none left, the flow
                    // restarts its step through startStep(false).
                    if (AbstractStorageManager.getInstance().getState().getActivations().size() > 0) {
                        endStep();
                        FlowManager.getInstance().retryAction();
                    } else {
                        endStep();
                        FlowManager.getInstance().startStep(false);
                    }
                } else {
                    endStep();
                    FlowManager.getInstance().retryAction();
                }
            }
        } catch (CodedException codedException) {
            view.onResponse(PopupFactory.messageFromItem(codedException));
        }
    }

    /**
     * Process the action of transaction.
     */
    private void runTransaction(int code) throws CodedException {
        // Code 0 cancels back to start; any other code parses a message.
        if (code == 0) {
            endStep();
            FlowManager.getInstance().goToStart();
        } else {
            // Check the message.
            MessageResponse result = DigipassSdk.parseResponse(transactionMode ? inputMessage : view.getMessageForCode(12));
            // A nonzero return code from parseResponse is turned by the password manager into an
            // error result with type byte 3 and thrown.
            if (result.getReturnCode() != 0) {
                throw new CodedException(PasswordManager.createErrorResultForStatus(selectedApplication, result.getReturnCode(), (byte)3));
            } else {
                ActivationMessage message = result.getMessage();

                // In transaction mode only message.kind value 3 is accepted, and other values are
                // rejected before the switch.
                if (transactionMode && message.kind != 3) {
                    throw new CodedException("TransactionMessageNotValid", selectedApplication.getErrorTemplate("TransactionMessageNotValid").getText());
                }

                // 2 validates a deactivate message, 3 continues in handleTransactionMessage and 0 starts signing.
                // Any other value is rejected.
                switch (message.kind) {
                    case 2:
                        validateDeactivateMessage(message);
                        view.onRequest(PopupFactory.deactivationPopup(selectedApplication));
                        break;
                    case 3:
                        handleTransactionMessage(message);

                        break;
                    case 0:
                        // The description of the active activation definition names the section to
                        // look up; a null description rejects the message.
                        String selectedName = ConfigurationManager.getActiveConfig().getActivationDefinition().getDescription();

                        if (selectedName == null)
                            throw new CodedException("TransactionMessageNotValid",
                                    selectedApplication.getErrorTemplate("TransactionMessageNotValid").getText());

                        boolean isRTM = false;

                        // Titles are compared in lower case. The cast to MultiDeviceActivation is
                        // evaluated only for the section whose title matches, and an image-flagged
                        // license there rejects the message with the image error.
                        for (ActivationSection activation : ConfigurationManager.getActiveConfig().getActivationDefinition().getSections()) {
                            if (activation.getTitle().toLowerCase().equals(selectedName.toLowerCase())
                                    && ((MultiDeviceActivation) activation).getLicenseActivation().isImageFlagged()) {
                                isRTM = true;
                                break;
                            }
                        }

                        if (isRTM)
                            throw new CodedException("TransactionMessageImageNotValid",
                                    selectedApplication.getErrorTemplate("TransactionMessageImageNotValid").getText());

                        // The position of the selected application in the configured list is
                        // passed to startSigning along with the section name.
                        int transactionIndex = ConfigurationManager.getActiveConfig().getApplicationList().getItems().indexOf(selectedApplication);
                        FlowManager.getInstance().startSigning(message, selectedName, view, transactionIndex);

                        break;
                    default:
                        throw new CodedException("TransactionMessageNotValid",
                                selectedApplication.getErrorTemplate("TransactionMessageNotValid").getText());
                }
            }
        }
    }

    /**
     * Process the action of secure channel.
     */
    private void runSecureChannel(int code) throws CodedException {
        // Code 0 cancels: in transaction mode AutoLaunchHandler is told, otherwise the flow
        // returns to start.
        if (code == 0) {
            endStep();

            if (transactionMode)
                AutoLaunchHandler.getInstance().sendCancel();
            else
                FlowManager.getInstance().goToStart();
        } else {
            try {
                // Reads the message that finishSecureChannel stored before the data screen was
                // shown, so this path follows that screen.
                ActivationMessage message = (ActivationMessage) ContextDataManager.getPersistentContext(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
                TransactionData binary = MessageHelper.buildTransaction(message, selectedApplication);

                // The view's text for code 2 is the input, and authenticateAndGenerate replaces it
                // with biometric data when biometrics are used and no session is active;
                // isConfirmed is passed as the overdraft flag.
                CredentialPair pair = MessageHelper.authenticateAndGenerate(view.getMessageForCode(2),
                        selectedApplication, message, binary.getApplicationIndex(), selectedApplication.isConfirmed());

                if (transactionMode) {
                    endStep();

                    String response = pair.getFirst();

                    AutoLaunchHandler.getInstance().sendOtp(response);
                } else {
                    deliverOtp(message, binary, pair);
                }
            } catch (CodedException codedException) {
                // The five password codes set passwordError so that handleCode answers with a
                // popup, and every CodedException is rethrown.
                if ("PasswordEmpty".equals(codedException.getCode())
                        || "PasswordCharactersNotAlphanumeric".equals(codedException.getCode())
                        || "PasswordCharactersNotNumeric".equals(codedException.getCode())
                        || "PasswordTooShort".equals(codedException.getCode())
                        || "PasswordWrong".equals(codedException.getCode()))
                    passwordError = true;

                throw codedException;
            } catch (ProcessException processException) {
                // A ProcessException from the biometric check reruns verifyPreconditions instead
                // of reporting an error.
                verifyPreconditions();
            }
        }
    }

    /**
     * Process the action of password authentication.
     */
    private void runAuthentication(int code) throws CodedException {
        // Code 29 ends the step and shows the start screen, and is checked before transaction
        // mode.
        if (code == 29) {
            endStep();
            FlowManager.getInstance().showStartScreen(false);
        } else if (transactionMode) {
            endStep();

            // In transaction mode code 0 sends a cancel and any other code sends an empty OTP.
            if (code == 0)
                AutoLaunchHandler.getInstance().sendCancel();
            else
                AutoLaunchHandler.getInstance().sendOtp("");

        } else if (AuthPolicy.isOnlyOneSlotAvailable() && AuthPolicy.hasMatchingEntry()) {
            // Outside transaction mode the view finishes only when one slot is available and it
            // has a matching entry; otherwise the flow returns to start.
            view.onFinish();
        } else {
            endStep();
            FlowManager.getInstance().goToStart();
        }
    }

    /**
     * Parse a deactivate message.
     * Return the corresponding kind.
     */
    private int parseDeactivateMessage(String message) throws CodedException {
        try {
            // The slot read from the message is returned, and parse failures become
            // DeactivateMessageNotValid.
            return CredentialImageParser.parseSlot(message).getSlot();
        } catch (OtpException exception) {
            throw new CodedException("DeactivateMessageNotValid",
                    selectedApplication.getErrorTemplate("DeactivateMessageNotValid").getText());
        }
    }

    /**
     * Checks a transaction message, then signs it or delivers it.
     */
    private void handleTransactionMessage(ActivationMessage message) throws CodedException {
        // Check that the device exists.
        selectLicense(message.identifier, (byte)3);

        // Check that the message is correct.
        TransactionData binary = MessageHelper.buildTransaction(message, selectedApplication);

        // Make sure that the slot being used is compatible with the current transaction
        DeviceInfoResponse.SdkApplication application = AbstractStorageManager.getActiveDevice().findSlot(binary.getApplicationIndex());
        // The slot for the message's application index must have a valid layout. Confirmed
        // applications also require application.isVisible().
        if (!RandomSource.isValidLayout(application) ||
                (selectedApplication.isConfirmed() && !application.isVisible())) {
            throw new CodedException("TransactionMessageCryptoApplicationIndexIncorrect",
                    selectedApplication.getErrorTemplate("TransactionMessageCryptoApplicationIndexIncorrect").getText());
        }

        // Signed messages go to finishSecureChannel, which shows the data screen first, when a
        // password is required or when the message is a challenge with a counter; other signed
        // messages generate the OTP at once. For example, a signed challenge without a counter and
        // no password required goes to checkOtpRequest. Unsigned messages are delivered without a
        // pair.
        if (binary.isSigned())
            if (AuthPolicy.isPasswordRequired())
                finishSecureChannel(message, binary);
            else {
                if (binary.isChallenge()) {
                    if (binary.isCounter())
                        finishSecureChannel(message, binary);
                    else
                        checkOtpRequest(message, binary);
                } else
                    checkOtpRequest(message, binary);
            }
        else
            deliverOtp(message, binary, null);
    }

    /**
     * Store the secure channel message and display the message screen.
     */
    private void finishSecureChannel(ActivationMessage message, TransactionData binary) {
        // The message is stored so that runSecureChannel can read it back, and the timeout thread
        // starts before the screen is shown.
        ContextDataManager.addPersistentContext(message, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
        FlowManager.getInstance().startTimeoutThread();
        view.onCompletion(DialogFactory.displayDataScreen(selectedApplication, binary));
    }

    /**
     * Generate the OTP from the password input, then send it or deliver it.
     */
    private void checkOtpRequest(ActivationMessage message, TransactionData binary) throws CodedException {
        try {
            // With no view, nothing is generated or sent.
            if (view == null) {
                return;
            }

            // Password errors here are not flagged, so in transaction mode they end the step and
            // reach AutoLaunchHandler through handleCode or execute.
            CredentialPair pair = MessageHelper.authenticateAndGenerate(
                    view.getMessageForCode(2), selectedApplication, message, binary.getApplicationIndex(),
                    selectedApplication.isConfirmed());

            // For the AutoLaunch case, send the OTP.
            if (transactionMode) {
                AutoLaunchHandler.getInstance().sendOtp(pair.getFirst());
            } else {
                deliverOtp(message, binary, pair);
            }
        } catch (ProcessException processException) {
            verifyPreconditions();
        }
    }

    /**
     * Create the summary message from the result of the processed transaction.
     */
    private MessageTemplate buildTemplate(ActivationMessage message, CredentialPair pair) {
        // Fills the two placeholders of the configured template with the raw message text and the
        // first value of the pair.
        MessageTemplate values = selectedApplication.getConfig().copy();
        TextUtils2.replaceInValues(values, "%_SecureChannelMessage_%", message.raw);
        TextUtils2.replaceInValues(values, "%_OTP_%", pair.getFirst());

        return values;
    }

    /**
     * Build the summary message with the result of the transaction.
     * In case of waiting for validation, a loading view is displayed.
     */
    private void deliverOtp(ActivationMessage message, TransactionData binary, CredentialPair pair) throws CodedException {
        // buildTemplate reads the pair, so this branch is only reached for signed messages.
        // handleTransactionMessage passes a null pair only for unsigned ones.
        if (!binary.isSigned() || !selectedApplication.isPending())
            view.onCompletion(DialogFactory.resultMessageScreen(selectedApplication, binary, pair, transactionMode));
        else {
            MessageTemplate templateValues = buildTemplate(message, pair);

            if (selectedApplication.isPending()) {
                // Makes the next verifyPreconditions end the step and return to start instead of
                // checking the view state.
                waitingValidation = true;
                ConfirmationTask task = new ConfirmationTask(view, selectedApplication, templateValues);

                String waitMessage = selectedApplication.getText("InternalValidationWaitMessage").getText();
                // The wait text is looked up under the same key that is passed to the task.
                task.execute(ConfirmationTask.class.getName(), waitMessage, "InternalValidationWaitMessage");
            } else {
                FlowManager.getInstance().processAction(templateValues);
                endStep();
            }
        }
    }

    /**
     * Validate a deactivate message.
     */
    private void validateDeactivateMessage(ActivationMessage message) throws CodedException {
        // Check that the device exists.
        selectLicense(message.identifier, (byte)2);

        // Throws an exception if the message is incorrect.
        int kind = parseDeactivateMessage(MessageHelper.resolveMessage(message, selectedApplication));

        // The slot parsed from the message must equal the sequence number of the active device.
        if (kind != AbstractStorageManager.getActiveDevice().getSequenceNumber()) {
            throw new CodedException("DeactivateMessageInstanceIncorrect",
                    selectedApplication.getErrorTemplate("DeactivateMessageInstanceIncorrect").getText());
        }
    }

    /**
     * Select the correct license of the transaction message.
     * Throw an exception when there is no license with this name, otherwise hand the matching state to the flow manager.
     */
    private void selectLicense(String name, byte type) throws CodedException {
        List<ActivationState> activations = AbstractStorageManager.getInstance().getState().getActivations();
        ActivationState state = null;

        // The loop stops at the first state whose device name equals name exactly, since compareTo
        // is case-sensitive; states whose device is null are skipped.
        for (int i = 0; i < activations.size() && state == null; i++) {
            ActivationState tmpState = activations.get(i);
            DigipassDevice device = AbstractStorageManager.createDevice(tmpState);

            if (device != null && name.compareTo(device.getName()) == 0) {
                state = tmpState;
            }
        }

        if (state == null) {
            // Type 3 comes from transaction messages and gets the transaction error; any other
            // type, such as 2 from deactivation, gets the deactivate error.
            if (type == 3) {
                throw new CodedException("TransactionMessageLicenseIncorrect",
                        selectedApplication.getErrorTemplate("TransactionMessageLicenseIncorrect").getText());
            } else {
                throw new CodedException("DeactivateMessageLicenseIncorrect",
                        selectedApplication.getErrorTemplate("DeactivateMessageLicenseIncorrect").getText());
            }
        }

        // The chosen state becomes the flow's selected record, which onResultCode removes when a
        // deactivation is confirmed with 17.
        FlowManager.getInstance().setSelectedRecord(state);
    }
}
