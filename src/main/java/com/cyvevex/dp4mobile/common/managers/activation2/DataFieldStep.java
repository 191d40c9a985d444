/*
 * Runs one configured action through data-field entry, response generation and confirmation. The
 * constructor binds the step to one entry of the active configuration's application list. From
 * there, start either calls ensureLocation or goes straight to execute, which reopens a saved
 * signature, continues through the inherited flow, or hands the message template to FlowManager
 * without any field entry. Each handleStepCode call is routed by the view's state number. Field
 * values from autolaunch, the scanner or the view are length-checked, optionally unlocked by
 * biometrics, turned into a CredentialPair, and then shown or sent for validation. Values pass
 * between calls through ContextDataManager's persistent contexts, and every exit path calls
 * endStep.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.ServerResponseParser;
import com.cyvevex.dp4mobile.common.managers.task.ConfirmationTask;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.FieldSlot;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.LengthRange;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import java.util.Hashtable;
import java.util.Map;

public class DataFieldStep extends ActionFlow
{

    /**
     * Set to true only when requestValidation starts an internal ConfirmationTask; while it is
     * true, verifyPreconditions ends the step and returns to start, whatever the view state is.
     */
    private boolean validationPending;
    /**
     * Set to true only when the biometric prompt reports state 2. In view state 0,
     * verifyPreconditions then passes false to showStartScreen instead of true.
     */
    private boolean cancelled;
    /**
     * The ActionConfig this step works on; nearly every method reads it, so bindInstance must run
     * in the constructor before any other call.
     */
    private ActionConfig config;
    /**
     * Position of this step's action in the active configuration's application list;
     * getInstanceIndex exposes it.
     */
    private int instanceIndex;

    public DataFieldStep(OperationListener view, int instanceIndex)
    {
        super(view);
        this.validationPending = false;
        this.cancelled = false;
        // Binding happens after the flags are reset. A list item at this index that is not an
        // ActionConfig makes the cast in bindInstance throw ClassCastException.
        this.bindInstance(view, instanceIndex);
    }

    /**
     * Reads the application list of whichever configuration is active at construction time, so a
     * later configuration change does not update config.
     */
    private void bindInstance(OperationListener view, int instanceIndex)
    {
        // Ensure the instance index is stored:
        this.instanceIndex = instanceIndex;
        // Ensure the active config is fetched:
        config = (ActionConfig) ConfigurationManager.getActiveConfig().getApplicationList().getItems().get(this.instanceIndex);
    }

    @Override
    public void start()
    {
        // ensureLocation is called only when the policy has credit and the action is visible; in
        // every other case the location step is skipped and execute runs directly.
        if (AuthPolicy.hasCredit() && config.isVisible())
        {
            ensureLocation();
        }
        else
        {
            execute();
        }
    }

    @Override
    protected void execute()
    {
        try
        {
            // Field entry happens only for mandatory actions or templates whose body contains the
            // user identifier code; any other action goes straight to processAction with its
            // template.
            if (config.isMandatory() || containsUserIdentifier(PasswordManager.getMessageTemplate(config)))
            {
                // Check if there is an incomplete signature. We shall proceed with that signature:
                String[] previousFieldValues;

                // A DATA_FIELDS context with origin UNDEFINED and flow step SIGNATURE_BACKUP marks
                // a signature left unfinished earlier; its values prefill the signing screen.
                if ((previousFieldValues = (String[]) ContextDataManager.findPersistentContext(
                        ContextDataManager.Type.DATA_FIELDS,
                        ContextDataManager.Origin.UNDEFINED,
                        ContextDataManager.FlowStep.SIGNATURE_BACKUP)) != null)
                {
                    view.onCompletion(DialogFactory.signingScreen(config, previousFieldValues, false));
                    // Used once: the values submitted from this screen are the ones a validation sends.
                    ContextDataManager.removePersistentContext(ContextDataManager.Type.DATA_FIELDS);
                }
                else
                {
                    super.execute();
                }
            }
            else
            {

                // endStep clears all persistent contexts before processAction, so this step's values
                // don't carry over into the next action.
                endStep();
                FlowManager.getInstance().processAction(PasswordManager.getMessageTemplate(config));
            }
        }
        catch (CodedException ex)
        {
            // A CodedException from either branch shows a popup and then ends the step, so no
            // half-built context stays behind.
            view.onResponse(PopupFactory.messageFromItem(ex));

            endStep();
        }
    }

    /**
     * Indicates whether the given message template refers to the user identifier.
     */
    protected static boolean containsUserIdentifier(MessageTemplate template)
    {
        // The template body is searched as a plain substring for each code; the search stops at
        // the first hit. For example, a body "Dear %_UserIdentifier_%" returns true, and a body
        // without the marker returns false.
        String[] defaultFieldCodes = {"%_UserIdentifier_%"};

        for (int index=0; index< defaultFieldCodes.length; index++)
        {
            String defaultFieldCode = defaultFieldCodes[index];

            if (template.getBody().indexOf(defaultFieldCode) != -1)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void proceed() throws CodedException
    {
        // A non-mandatory action skips every screen and only processes its message template.
        if (config.isMandatory())
        {
            // A first-slot rule shows the application info screen instead of collecting fields.
            if (AuthPolicy.hasFirstSlotRule(config))
            {
                view.onCompletion(DialogFactory.applicationInfoScreen(config));
            }
            else if (!AuthPolicy.isPasswordRequired() && !AuthPolicy.hasZeroSlotRule(config))
            {
                processSubmission(null);
            }
            else
            {
                // --------------------- //
                // Set the flow timeout: //
                // --------------------- //

                FlowManager.getInstance().startTimeoutThread();

                // ---------------------------- //
                // Build the scan/sign screen : //
                // ---------------------------- //

                String[] values = (String[]) ContextDataManager.getPersistentContextWithOrigin(
                        ContextDataManager.Type.DATA_FIELDS,
                        ContextDataManager.Origin.AUTOLAUNCH);

                // The screen is prefilled with autolaunch values when present; the boolean passed
                // is true exactly when such values exist.
                view.onCompletion(
                        DialogFactory.signingScreen(config, values, (values != null)));
            }
        }
        else
        {
            endStep();
            FlowManager.getInstance().processAction(PasswordManager.getMessageTemplate(config));
        }
    }


    @Override
    public void verifyPreconditions()
    {
        // Once FlowManager reports the flow finished, this method does nothing.
        if (!FlowManager.getInstance().finished)
        {
            // State 17 or a pending internal validation returns to the flow start; state 1 only
            // ends the step; state 0 shows the start screen; every other state defers to the
            // inherited check.
            if (view.getState() == 17 || validationPending)
            {
                endStep();
                try
                {
                    FlowManager.getInstance().goToStart();
                }
                catch (CodedException ex)
                {
                    view.onResponse(PopupFactory.messageFromItem(ex));
                }
            }
            else if (view.getState() == 1)
            {
                endStep();
            }
            else if (view.getState() == 0)
            {
                endStep();

                try
                {
                    // The argument is true unless the user cancelled the biometric prompt during
                    // this step.
                    FlowManager.getInstance().showStartScreen(!cancelled);
                }
                catch (CodedException ex)
                {
                    view.onResponse(PopupFactory.messageFromItem(ex));
                }
            }
            else
            {
                super.verifyPreconditions();
            }
        }
    }

    @Override
    public void handleStepCode(int code)
    {
        try
        {
            // State 6 is the selection screen, 17 carries scanned data and 18 is the response
            // screen. Codes arriving in any other state are ignored.
            int state = view.getState();

            switch (state)
            {
                case 6:
                    handleSelection(code);
                    break;

                case 17:
                    handleScannedDataFields(code);
                    break;

                case 18:
                    handleResponseScreen(code);
                    break;

                default:
                    break;
            }
        }
        catch (CodedException ex)
        {
            // A missing camera permission uses the two-argument popup variant with true; every
            // other error uses the default popup.
            if ("CameraPermissionRequired".equals(ex.getCode()))
            {
                view.onResponse(PopupFactory.messageFromItem(ex, true));
            }
            else
            {
                view.onResponse(PopupFactory.messageFromItem(ex));
            }
        }
    }

    @Override
    protected void confirm() throws CodedException
    {
        // Confirming ends the step and restarts the flow from its start.
        endStep();
        FlowManager.getInstance().goToStart();
    }

    /**
     * Handles the 'handleStepCode' call for state 6.
     *
     * @param code the action code.
     * @throws CodedException
     */
    private void handleSelection(int code) throws CodedException
    {
        // Code 0 backs out. The view is simply closed when there is a single slot, no first-slot
        // rule and a matching entry; otherwise the step ends and the flow restarts.
        if (code == 0)
        {
            if (!AuthPolicy.hasMultipleSlots() && !AuthPolicy.hasFirstSlotRule(config)
                    && AuthPolicy.hasMatchingEntry())
            {
                view.closeView();
            }
            else
            {
                endStep();
                FlowManager.getInstance().goToStart();
            }
        }
        else if (code == 9)
        {
            endStep();
            FlowManager.getInstance().sendSuccess();
        }
        else if (AuthPolicy.isBiometricUsed())
        {
            // With biometrics an empty response is passed. processSubmission replaces it with
            // stored biometric data only when no secure session is active; otherwise the empty
            // string is used.
            processSubmission("");
        }
        else
        {
            // Without biometrics, the response passed on is whatever the view returns for code 2.
            processSubmission(view.getMessageForCode(2));
        }
    }

    /**
     * Handles the 'handleStepCode' call for state 17.
     *
     * @param code the action code.
     * @throws CodedException
     */
    private void handleScannedDataFields(int code) throws CodedException
    {
        if (code == 0)
        {
            endStep();
            FlowManager.getInstance().goToStart();
        }
        // Otherwise, the data field values shall be fetched from the scanned code:
        else
        {
            String qrCode = view.getMessageForCode(12);
            // Code 12 holds the scanned payload and code 15 its size, which must parse as a
            // decimal integer.
            int dataSize = Integer.parseInt(view.getMessageForCode(15));
            DigipassDevice activeDevice = AbstractStorageManager.getActiveDevice();
            byte dataFieldCount = activeDevice.findSlot(config.getIndex()).getDataFieldCount();
            // The last argument is true only when the slot defines more than one data field.
            Hashtable<String, String> qrCodeFields = ServerResponseParser.parseQrCode(qrCode, dataSize, config, (dataFieldCount > 1));
            // The scan is validated before anything is stored, so an ImageInvalid error leaves no
            // SCANNER context behind.
            checkImageFields(qrCodeFields);

            // Initialize the string array:
            String[] values = new String[dataFieldCount];

            // Add each entry to the values array:
            for (int index = 0; index < dataFieldCount; index++)
            {
                // The array index is zero-based while the keys start at 1, so index 0 reads "DTF1"
                // and index 2 reads "DTF3". A key missing from the scan leaves that cell null.
                values[index] = qrCodeFields.get("DTF" + (index + 1));
            }

            // Persist the values with "SCANNER" origin:
            ContextDataManager.addPersistentContextWithOrigin(values, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.SCANNER);

            // Case: no signing screen is needed, the response is generated right away:
            if (!AuthPolicy.isPasswordRequired() && !config.isConfirmationRequired() && !AuthPolicy.hasZeroSlotRule(config))
            {
                processSubmission(null);
            }
            // Else, show the signing screen:
            else
            {
                FlowManager.getInstance().startTimeoutThread();
                view.onCompletion(DialogFactory.signingScreen(config, values, false));
            }
        }
    }

    /**
     * Handles the 'handleStepCode' call for state 18.
     *
     * @param code the action code.
     * @throws CodedException
     */
    private void handleResponseScreen(int code) throws CodedException
    {
        // Code 10 asks again for validation of the RESPONSE and DATA_FIELDS contexts;
        // processSubmission stores both only when retry is enabled.
        if (code == 10)
        {
            CredentialPair response = (CredentialPair) ContextDataManager.getPersistentContext(ContextDataManager.Type.RESPONSE);
            String[] dataFields = (String[]) ContextDataManager.getPersistentContext(ContextDataManager.Type.DATA_FIELDS);
            requestValidation(response.getFirst(), dataFields);
        }
        else if (code == 9)
        {
            endStep();
            FlowManager.getInstance().sendSuccess();
        }
        else if (code == 29)
        {
            // Code 29 ends the step and shows the start screen with false.
            endStep();
            FlowManager.getInstance().showStartScreen(false);
        }
        else
        {
            // only execute start if it was not configured
            if (AuthPolicy.isOnlyOneSlotAvailable()
                    && AuthPolicy.hasMatchingEntry()
                    && !AuthPolicy.isMultiDeviceEnabled()
                    && !AuthPolicy.hasSecondaryDevice())
            {
                view.closeView();
            }
            else
            {
                endStep();
                FlowManager.getInstance().goToStart();
            }
        }
    }

    /**
     * Checks the data field values against the slot definitions, authenticates the user if needed and generates the
     * response.
     *
     * @param response     the OTP response.
     * @throws CodedException
     */
    private void processSubmission(String response) throws CodedException
    {
        // Only ProcessException, which comes from a cancelled biometric prompt, is handled here;
        // CodedException validation and authentication errors propagate to the caller's handler.
        try
        {

            DigipassDevice activeDevice = AbstractStorageManager.getActiveDevice();
            // The device slot's field count drives both the filling loop and the length check.
            // When it is 0, userAnswers stays null and no field is checked.
            byte fieldDefinitionCount = activeDevice.findSlot(config.getIndex()).getDataFieldCount();

            String[] answersFromAutoLaunch = (String[]) ContextDataManager.getPersistentContextWithOrigin(
                    ContextDataManager.Type.DATA_FIELDS,
                    ContextDataManager.Origin.AUTOLAUNCH);

            // -------------------------- //
            // Interpret the data fields: //
            // -------------------------- //

            String[] userAnswers = null;

            if (fieldDefinitionCount > 0)
            {
                // Values supplied by autolaunch replace this array outright, so their cells are
                // used exactly as given.
                userAnswers = new String[fieldDefinitionCount];

                // Case: The data field answers have been provided by the implementing app:
                if (answersFromAutoLaunch != null)
                {
                    userAnswers = answersFromAutoLaunch;
                }
                // Else, fill in each cell:
                else
                {
                    String[] answersFromScanner = (String[]) ContextDataManager.getPersistentContextWithOrigin(
                            ContextDataManager.Type.DATA_FIELDS,
                            ContextDataManager.Origin.SCANNER);

                    // Each slot's getValue picks the source: 1 reads the scanned values, 0 reads
                    // the view, and any other value auto-fills the cell according to getLimit.
                    FieldSlot[] fieldSlots = config.getDataFields();

                    for (int index = 0; index < fieldDefinitionCount; index++)
                    {

                        // Case: the value comes from the scanned code:
                        if (fieldSlots[index].getValue() == 1)
                        {
                            // SCANNER values come from handleScannedDataFields. Only slots whose
                            // source is 1 read them.
                            userAnswers[index] = (String) answersFromScanner[index];
                        }
                        // Case: the value is entered by the user:
                        else if (fieldSlots[index].getValue() == 0)
                        {
                            // User input for a field is read from view code 100 plus its index, so
                            // the third field (index 2) reads code 102.
                            userAnswers[index] = view
                                    .getMessageForCode(100 + index);
                        }
                        // Otherwise, the value is filled in automatically:
                        else if (fieldSlots[index].getLimit() == 0)
                        {
                            userAnswers[index] = TextUtils2.replaceAll(FlowManager
                                    .getInstance().getVersion(), ".", "");
                        }
                        else if (fieldSlots[index].getLimit() == 2)
                        {
                            // The device serial number with its first three characters dropped;
                            // for example "ABC1234567" gives "1234567".
                            userAnswers[index] = activeDevice.getSerialNumber().substring(3);
                        }
                        else if (fieldSlots[index].getLimit() == 3)
                        {
                            // The sequence number is cast to int and written in decimal.
                            userAnswers[index] = "" + (int) activeDevice.getSequenceNumber();
                        }
                        else if (fieldSlots[index].getLimit() == 1)
                        {
                            // Only root status 2 gives "1"; every other status gives "0". Any
                            // auto-fill type not handled here leaves the cell null.
                            userAnswers[index] = FlowManager.getInstance()
                                    .getRootStatus() == 2 ? "1" : "0";
                        }

                    }
                }

                // Confront the user answers against the slot definitions:
                for (int index = 0; index < fieldDefinitionCount; index++)
                {
                    // Bounds come from LengthRange for this configuration, device and field. A
                    // null cell counts as length 0, so it fails any minimum above zero.
                    int minLength = LengthRange.getMinLengthOf(config, activeDevice, index);
                    int maxLength = LengthRange.getMaxLengthOf(config, activeDevice, index);

                    int actualLength = 0;
                    if (userAnswers[index] == null)
                    {
                        actualLength = 0;
                    }
                    else
                    {
                        actualLength = userAnswers[index].length();
                    }

                    // Case: A cell is too short, half-empty:
                    if (actualLength < minLength)
                    {
                        // The key is built from the one-based field number. Index 1 with a minimum
                        // of 4 gives the key "DataField2TooShort", whose text has %_MinLength_%
                        // replaced by "4".
                        String errorKey = "DataField{X}TooShort".replace("{X}", "" + (index + 1));
                        String errorMessage = config.getError(errorKey).getText().replace("%_MinLength_%", "" + minLength);
                        throw new CodedException(errorKey, errorMessage);
                    }
                    // Case: A cell is too long:
                    else if (actualLength > maxLength)
                    {
                        // A value that is too long reports the generic InternalError text, not a
                        // field-specific error.
                        String errorMessage = config.getError( "InternalError" ).getText();
                        throw new CodedException("InternalError", errorMessage);
                    }
                }
            }

            // --------------------------- //
            // Authenticate the user:      //
            // --------------------------- //

            if (AuthPolicy.isBiometricUsed() && !SecureSessionStore.isActive())
            {
                String failedDescription;
                String promptMessage;

                // Mode 0 selects the fingerprint prompt and failure texts; any other mode selects
                // the face texts.
                if (AuthPolicy.getMode() == 0)
                {
                    promptMessage = config.
                            getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                    failedDescription = config.getError("BiometricFingerprintRecognitionAuthenticationFailed")
                            .getText();
                }
                else
                {
                    promptMessage = config.
                            getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                    failedDescription = config.getError("BiometricFaceRecognitionAuthenticationFailed")
                            .getText();
                }

                Map.Entry<Integer, String> biometricState = AbstractBiometricManager.getInstance().
                        verifyBiometric(promptMessage, AuthPolicy.getMode(),
                                config.getLabel( "Cancel").getText(), failedDescription);

                // Key 1 is a failure: with an empty value it is reported under the fixed
                // fingerprint failure code, and otherwise the returned value becomes the exception
                // code. Key 2 becomes a ProcessException, which the catch block turns into the
                // cancelled path.
                if (biometricState.getKey().intValue() == 1)
                {
                    if (StringUtils.isEmpty(biometricState.getValue()))
                    {
                        throw new CodedException("BiometricFingerprintRecognitionAuthenticationFailed",
                                failedDescription);
                    }
                    else
                    {
                        throw new CodedException(biometricState.getValue());
                    }
                }
                else if (biometricState.getKey().intValue() == 2)
                {
                    throw new ProcessException();
                }

                // Any other key means success: biometric data read for this device's serial number
                // replaces the response passed in, and storing it lets later submissions skip the
                // prompt while the session stays active.
                response = AbstractBiometricManager.getInstance().getBiometricData(activeDevice.getSerialNumber());

                // Store the unlocked secret in memory:
                SecureSessionStore.store(response);
            }

            // The response, the checked answers (null when the slot has no fields) and the
            // action's visibility flag go into generating the challenge response.
            CredentialPair result = PasswordManager.generateChallengeResponse(config, config.getIndex(), response, userAnswers, config.isVisible());

            // --------------------- //
            // Process the answer:   //
            // --------------------- //
            if (config.getSettings().isVisible())
            {
                // Keep the response/data fields for a later validation:
                if (config.getSettings().isRetryEnabled())
                {
                    ContextDataManager.addPersistentContext(result, ContextDataManager.Type.RESPONSE);

                    // Answers are kept only when there are any, so code 10 on the response screen
                    // may find no DATA_FIELDS context.
                    if (userAnswers != null && userAnswers.length > 0)
                    {
                        ContextDataManager.addPersistentContext(userAnswers, ContextDataManager.Type.DATA_FIELDS);
                    }
                }

                if (view != null)
                {
                    // The result screen is shown only when a view is attached; the stored contexts
                    // are kept either way.
                    view.onCompletion(DialogFactory.applicationResultScreen(config, result));
                }
            }
            else
            {
                // When the settings are not visible, no result screen is shown and the first value
                // of the pair is sent for validation at once.
                requestValidation(result.getFirst(), userAnswers);
            }
        }
        catch (ProcessException ex)
        {
            cancelled = true;
            verifyPreconditions();
        }
    }

    /**
     * Invokes the confirmation request message, based on the given response/data fields.
     *
     * @param response   the OTP response/signature to validate.
     * @param userInputs the user inputs.
     * @throws CodedException
     */
    private void requestValidation(String response, String[] userInputs) throws CodedException
    {
        // --------------------------------------
        // # CONFIRMATION REQUEST
        // --------------------------------------

        MessageTemplate confirmationRequest = PasswordManager.fillMessageTemplate(config,
                response, userInputs);

        // Case: Internal validation:
        if (config.getSettings().isRequired())
        {
            // The flag is set before the task starts, so any verifyPreconditions call from then on
            // takes the return-to-start branch.
            validationPending = true;
            ConfirmationTask task = new ConfirmationTask(view, config, confirmationRequest);
            String message = config.getMessage("InternalValidationWaitMessage").getText();
            // The task is keyed by its class name and shows the configured
            // InternalValidationWaitMessage text while it runs.
            task.execute(ConfirmationTask.class.getName(), message, "InternalValidationWaitMessage");
        }
        // Case: Default validation:
        else
        {
            // The confirmation template is already built here, so endStep clearing the contexts
            // afterwards cannot affect it.
            FlowManager.getInstance().processAction(confirmationRequest);
            endStep();
        }
    }

    /**
     * Verifies that the scanned data fields match the slot definitions of the device. If they don't, an error shall
     * be thrown.
     *
     * @param dataFields shall contain configuration keys (e.g. DTF3), mapped to their respective value.
     * @throws CodedException with code "ImageInvalid".
     */
    private void checkImageFields(Hashtable<String, String> dataFields) throws CodedException
    {
        // Fill in a hashtable that ranks data fields by index:
        Hashtable<Integer, String> indexedDataFields = new Hashtable<Integer, String>();

        // Highest data field number found:
        int floatingSlotCount = 0;

        // Iterate through the DTFX entries and fill in the ranked hashtable:
        if (dataFields.containsKey("DTF1"))
        {
            // Keys DTF1 to DTF8 map to indices 0 to 7; any key beyond DTF8 is ignored.
            // floatingSlotCount ends as the highest number present, not a count: with only DTF1
            // and DTF3 it is 3.
            indexedDataFields.put(new Integer(0), dataFields.get("DTF1"));
            floatingSlotCount = 1;
        }

        if (dataFields.containsKey("DTF2"))
        {
            indexedDataFields.put(new Integer(1), dataFields.get("DTF2"));
            floatingSlotCount = 2;
        }

        if (dataFields.containsKey("DTF3"))
        {
            indexedDataFields.put(new Integer(2), dataFields.get("DTF3"));
            floatingSlotCount = 3;
        }

        if (dataFields.containsKey("DTF4"))
        {
            indexedDataFields.put(new Integer(3), dataFields.get("DTF4"));
            floatingSlotCount = 4;
        }

        if (dataFields.containsKey("DTF5"))
        {
            indexedDataFields.put(new Integer(4), dataFields.get("DTF5"));
            floatingSlotCount = 5;
        }

        if (dataFields.containsKey("DTF6"))
        {
            indexedDataFields.put(new Integer(5), dataFields.get("DTF6"));
            floatingSlotCount = 6;
        }

        if (dataFields.containsKey("DTF7"))
        {
            indexedDataFields.put(new Integer(6), dataFields.get("DTF7"));
            floatingSlotCount = 7;
        }

        if (dataFields.containsKey("DTF8"))
        {
            indexedDataFields.put(new Integer(7), dataFields.get("DTF8"));
            floatingSlotCount = 8;
        }

        DigipassDevice activeDevice = AbstractStorageManager.getActiveDevice();

        byte dataFieldCount = activeDevice.findSlot(config.getIndex()).getDataFieldCount();

        // Case: The scanner found more data fields than the device can handle:
        if (floatingSlotCount > dataFieldCount)
        {
            throw new CodedException("ImageInvalid", config.getError("ImageInvalid").getText());
        }


        FieldSlot[] floatingDefinitions = config.getDataFields();

        // Iterate through the device definitions:
        for (int definition = 0; definition < dataFieldCount; definition++)
        {
            // Case: the scan fills a slot that isn't scanned, or misses a slot that is:
            if ((floatingDefinitions[definition].getValue() != 1 &&
                    indexedDataFields.containsKey(new Integer(definition))) ||
                    (floatingDefinitions[definition].getValue() == 1 &&
                            !indexedDataFields.containsKey(new Integer(definition))))
            {
                throw new CodedException("ImageInvalid", config.getError("ImageInvalid").getText());
            }
            // Case: A scanned slot is defined:
            else if (indexedDataFields.containsKey(new Integer(definition)))
            {
                String image = indexedDataFields.get(new Integer(definition));
                // Case: the value's length doesn't fit the slot:
                if (LengthRange.isLengthOutOfRange(config,activeDevice,definition,image))
                {
                    throw new CodedException("ImageInvalid", config.getError("ImageInvalid").getText());
                }
            }
        }
    }

    public boolean requiresDataFields()
    {
        DigipassDevice activeDevice = AbstractStorageManager.getActiveDevice();
        DeviceInfoResponse.SdkApplication slot = activeDevice.findSlot(config.getIndex());
        // Returns true only when the slot has at least one field and neither the first-slot nor
        // the second-slot rule applies.
        return slot.getDataFieldCount() > 0 && !AuthPolicy.hasFirstSlotRule(config)
                && !AuthPolicy.hasSecondSlotRule(config);
    }

    public String[] createFieldValues()
    {
        DigipassDevice activeDevice = AbstractStorageManager.getActiveDevice();
        DeviceInfoResponse.SdkApplication application = activeDevice.findSlot(config.getIndex());
        String[] values = new String[application.getDataFieldCount()];
        // Reads view codes 100 onward for every field, whatever its source, unlike
        // processSubmission, which reads the view only for source-0 fields.
        for (int index = 0; index < application.getDataFieldCount(); index++)
        {
            values[index] = view.getMessageForCode(100 + index);
        }
        return values;
    }

    public int getInstanceIndex()
    {
        return instanceIndex;
    }
}
