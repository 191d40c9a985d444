/*
 * Turns an app launch URI into an action. It reads the command and query parameters, then routes
 * by command: a secure-channel command goes to AutoLaunchHandler, a command equal to an activation
 * section title starts a standard or multi-device activation, and any other command goes to
 * launchFromSerial, which picks a stored activation and runs the configured action named by the
 * command. Parameters are checked for length and format before any step is created, and each path
 * installs its step in FlowManager as the current step before starting it. Any CodedException from
 * these stages is caught in handleUri and shown on screen, or sent through the secure channel once
 * that channel has been set up.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationSection;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ErrorState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.LengthRange;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.DataFieldStep;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.util.Hashtable;
import java.util.List;

public class AutoLaunchManager {
    /**
     * Shared by both activation kinds when they take an identifier-based activation. It reads the
     * identifier, authorization code, activation password and user ID, each null when absent or
     * when no query was given. It validates the first three, then installs activationFlow as the
     * current step and passes all four values to it.
     */
    private static void startPasswordActivation(final Hashtable<String, String> parameters, final ActivationFlow activationFlow, final String errorMessage) throws CodedException {
        String userId;
        String activationPassword;
        String authorizationCode;
        String identifier;
        if (parameters != null) {
            identifier = parameters.get("identifier");
            authorizationCode = parameters.get("authorizationcode");
            activationPassword = parameters.get("activationpassword");
            userId = parameters.get("userid");
        }
        else {
            identifier = null;
            authorizationCode = null;
            activationPassword = null;
            userId = null;
        }
        // Validation runs before setCurrentStep, so a rejected link leaves the current step
        // unchanged.
        validateActivationParams(errorMessage, identifier, authorizationCode, activationPassword);
        FlowManager.getInstance().setCurrentStep(activationFlow);
        ((ActivationFlow)FlowManager.getInstance().getCurrentStep()).sendResult(identifier, authorizationCode, activationPassword, userId);
    }
    
    /**
     * Splits a query such as "SerialNumber=123&challenge=45" into {"serialnumber"="123",
     * "challenge"="45"}. Keys are lower-cased, so lookups elsewhere use lower-case names, while
     * values keep their case. A pair that does not split into exactly two parts, like "flag" or
     * "a=b=c", is dropped, and a repeated key keeps its last value.
     */
    private static Hashtable<String, String> parseParameters(final String query) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        final String[] pairs = TextUtils2.splitString(query, "&");
        for (int i = 0; i < pairs.length; ++i) {
            final String[] pair = TextUtils2.splitString(pairs[i], "=");
            if (pair.length == 2) {
                parameters.put(pair[0].toLowerCase(), pair[1]);
            }
        }
        return parameters;
    }
    
    /**
     * Empty or absent values pass. Otherwise each of the three values is limited to 40 characters,
     * so 41 fails, and the authorization code must also pass ActivationFlow.isPrintable. Every
     * failure throws the same AutoLaunchError with the configured message.
     */
    private static void validateActivationParams(final String errorMessage, final String identifier, final String authorizationCode, final String activationPassword) throws CodedException {
        if (!StringUtils.isEmpty(identifier) && identifier.length() > 40) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        if (!StringUtils.isEmpty(authorizationCode) && (authorizationCode.length() > 40 || !ActivationFlow.isPrintable(authorizationCode))) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        if (!StringUtils.isEmpty(activationPassword) && activationPassword.length() > 40) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
    }
    
    /**
     * Limits are 10 characters for the serial number, 91 for the ERC and 40 for the user ID. The
     * activation code is limited by AuthPolicy.getActivationCodeLength(). For activation code and ERC, the
     * format test used depends on whether the active device uses hexadecimal codes.
     */
    private static void validateDigipassParams(final String errorMessage, final StandardActivationItem standardActivationItem, final String serialNumber, final String activationCode, final String erc, final String userId, final String challenge) throws CodedException {
        // Read once and used for the hexadecimal choice. It is dereferenced only when an
        // activation code, an ERC or a checked challenge is present.
        final DigipassDevice activeDevice = AbstractStorageManager.getActiveDevice();
        if (!StringUtils.isEmpty(serialNumber) && serialNumber.length() > 10) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        // The condition reads as (hexadecimal device and not hex) or (decimal device and not
        // decimal) or too long. So on a decimal device "12AB" always fails, whatever its length.
        if (!StringUtils.isEmpty(activationCode) && (activeDevice.isHexadecimal() && !StringUtils.isHex(activationCode) || (!activeDevice.isHexadecimal() && !StringUtils.isDecimal(activationCode)) || activationCode.length() > AuthPolicy.getActivationCodeLength())) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        // The caller upper-cases the ERC before this check.
        if (!StringUtils.isEmpty(erc) && (activeDevice.isHexadecimal() && !StringUtils.isHex(erc) || (!activeDevice.isHexadecimal() && !StringUtils.isDecimal(erc)) || erc.length() > 91)) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        if (!StringUtils.isEmpty(userId) && userId.length() > 40) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        // The challenge is checked only when the policy reports a valid active slot and a usable
        // device. Its limit is the first entry of the data-field maximum lengths of the slot for
        // the post-activation application index, so with a maximum of 8 a 9-character challenge is
        // rejected.
        final boolean checkChallenge = AuthPolicy.hasValidActiveSlot() && AuthPolicy.isDeviceUsable();
        if (!StringUtils.isEmpty(challenge) && checkChallenge && challenge.length() > activeDevice.findSlot(standardActivationItem.getPostActivation().getApplicationIndex()).getDataFieldMaxLengths()[0]) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
    }
    
    /**
     * Entry point for a launch URI. The security state is checked first, but any error is held
     * until the command is known, so a secure-channel launch can still take its parameters and
     * report the failure through that channel rather than on screen.
     */
    public static void handleUri(final String uri) {
        String command = null;
        boolean secureChannel = false;
        CodedException securityError;
        try {
            FlowManager.getInstance().checkSecurityState(true);
            securityError = null;
        }
        catch (CodedException e) {
            securityError = e;
        }
        try {
            final String path = uri.substring(uri.indexOf("://") + "://".length());
            Hashtable<String, String> parameters = null;
            final String[] parts = TextUtils2.splitString(path, "?");
            // With no "?" the command is the whole path and parameters stays null, which every
            // later reader must tolerate.
            if (parts.length > 1) {
                command = parts[0];
                parameters = parseParameters(parts[1]);
            }
            else if (parts.length == 1) {
                command = parts[0];
            }
            if ("app2app_secure_channel".equalsIgnoreCase(command)) {
                AutoLaunchHandler.getInstance().parseParameters(parameters);
                // errors are only reported through the secure channel once its parameters were accepted
                secureChannel = true;
            }
            // Rethrown here so the held error reaches the catch below after secureChannel may have
            // been set.
            if (securityError != null) {
                throw securityError;
            }
            // A configuration marked activated with no stored instances skips the command entirely
            // and falls back to action 18.
            if (ConfigurationManager.getActiveConfig().getAppSettings().getActivated() && AbstractStorageManager.getInstance().getState().getInstances().isEmpty()) {
                FlowManager.getInstance().performAction(18);
                return;
            }
            if (StringUtils.isEmpty(command)) {
                FlowManager.getInstance().performAction(18);
            }
            else {
                // The secure channel already holds its parsed parameters, so the transaction
                // starts without matching activation sections.
                if (secureChannel) {
                    AutoLaunchHandler.getInstance().startSecureTransaction();
                    return;
                }
                final ActivationDefinition definition = ConfigurationManager.getActiveConfig().getActivationDefinition();
                final List<ActivationSection> sectionsOfType = definition.getSections();
                // Section titles are matched against the command ignoring case. The first match
                // starts activation, and the definition's isStandard flag decides whether the
                // section is cast to the standard or the multi-device type.
                for (int i = 0; i < sectionsOfType.size(); ++i) {
                    final ActivationSection activationSection = sectionsOfType.get(i);
                    if (activationSection.getTitle().equalsIgnoreCase(command)) {
                        if (definition.isStandard()) {
                            startDigipassActivation((StandardActivationItem)activationSection, parameters);
                        }
                        else {
                            startActivation((MultiDeviceActivation)activationSection, parameters);
                        }
                        return;
                    }
                }
                // A command that names no section is taken as the name of a configured action.
                launchFromSerial(command, parameters);
            }
        }
        catch (CodedException e) {
            // Errors raised before secureChannel is set, including a failure while parsing its
            // parameters, go to the screen.
            if (secureChannel) {
                AutoLaunchHandler.getInstance().handleError(e);
            }
            else {
                FlowManager.getInstance().getScreen().onResponse(new ErrorState(e));
            }
        }
    }
    
    /**
     * Chooses the stored activation to act on, then runs the action named actionName on it. The
     * chosen record is set in FlowManager before the action is looked up, so it stays selected
     * even if a later check throws.
     */
    private static void launchFromSerial(final String actionName, final Hashtable<String, String> parameters) throws CodedException {
        final ActivationProfile activeConfig = ConfigurationManager.getActiveConfig();
        final String errorMessage = activeConfig.getAppSettings().getText("AutoLaunchError").getText();
        final String notFoundMessage = activeConfig.getAppSettings().getText("AutoLaunchSerialNumberNotFound").getText();
        String serialNumber;
        if (parameters != null) {
            // Uses remove rather than get, so the serial number is gone from parameters for the
            // data-field reads below.
            serialNumber = parameters.remove("serialnumber");
        }
        else {
            serialNumber = null;
        }
        // A serial number is mandatory once AuthPolicy.isMultiDeviceEnabled() is true.
        if (StringUtils.isEmpty(serialNumber) && AuthPolicy.isMultiDeviceEnabled()) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        final List<ActivationState> activations = AbstractStorageManager.getInstance().getState().getActivations();
        DigipassDevice device;
        // A device is built for every stored activation and compared by name, ignoring case. The
        // loop does not stop at a match, so if two records match, the later one is selected.
        if (!StringUtils.isEmpty(serialNumber)) {
            device = null;
            ActivationState selected = null;
            for (int i = 0; i < activations.size(); ++i) {
                final ActivationState activation = activations.get(i);
                final DigipassDevice candidate = AbstractStorageManager.createDevice(activation);
                if (serialNumber.equalsIgnoreCase(candidate.getName())) {
                    selected = activation;
                    device = candidate;
                }
            }
            if (selected == null) {
                throw new CodedException("AutoLaunchSerialNumberNotFound", notFoundMessage);
            }
            FlowManager.getInstance().setSelectedRecord(selected);
        }
        else if (activations.size() > 0) {
            FlowManager.getInstance().setSelectedRecord(activations.get(0));
            device = AbstractStorageManager.createDevice(activations.get(0));
        }
        else {
            device = AbstractStorageManager.createDevice(null);
        }
        // Only a dual-mode device goes on; otherwise action 18 runs.
        if (device == null || !device.isDualMode()) {
            FlowManager.getInstance().performAction(18);
            return;
        }
        final List<Object> actions = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
        ActionConfig actionConfig = null;
        // The first ActionConfig whose name matches ignoring case and whose display mode is 1 or 2
        // is taken; items of other types are skipped.
        for (int n = 0; actionConfig == null && n < actions.size(); ++n) {
            if (actions.get(n) instanceof ActionConfig) {
                final ActionConfig candidateAction = (ActionConfig)actions.get(n);
                if (!candidateAction.getName().equalsIgnoreCase(actionName) || (candidateAction.getDisplayMode() != 1 && candidateAction.getDisplayMode() != 2)) {
                    continue;
                }
                actionConfig = candidateAction;
            }
        }
        if (actionConfig == null) {
            throw new CodedException("AutoLaunchError", errorMessage);
        }
        if (actionConfig == null || actionConfig.isMandatory()) {
            // Mandatory actions go through the data-field step below; others go straight to
            // processAction with the action's message template.
            final DeviceInfoResponse.SdkApplication slot = device.findSlot(actionConfig.getIndex());
            if (AuthPolicy.isActionValid(actionConfig)) {
                // The number of fields comes from the action's slot. It is forced to 0 when the
                // first-slot rule applies, so then no fields are read or checked.
                byte fieldCount = slot.getDataFieldCount();
                if (AuthPolicy.hasFirstSlotRule(actionConfig)) {
                    fieldCount = 0;
                }
                final String[] dataFields = new String[fieldCount];
                if (fieldCount > 0) {
                    if (parameters != null) {
                        // A single field is read from "challenge"; more fields are read from
                        // "dtf1" onward, so three fields use dtf1, dtf2 and dtf3. Absent keys, or
                        // no query at all, leave null entries.
                        if (fieldCount == 1) {
                            dataFields[0] = parameters.get("challenge");
                        }
                        else {
                            for (int j = 0; j < fieldCount; ++j) {
                                dataFields[j] = parameters.get("dtf" + (j + 1));
                            }
                        }
                    }
                    // Each field, null included, goes through LengthRange with its index, and the
                    // first out-of-range field rejects the whole link.
                    for (int k = 0; k < fieldCount; ++k) {
                        if (LengthRange.isLengthOutOfRange(actionConfig, device, k, dataFields[k])) {
                            throw new CodedException("AutoLaunchError", errorMessage);
                        }
                    }
                }
                // Fields are stored as AUTOLAUNCH context before the step starts, in place of the
                // backup of a signature interrupted by the link, which would be resumed instead. The
                // step gets the index in the full action list, which also counts non-ActionConfig items.
                ContextDataManager.removePersistentContext(ContextDataManager.Type.DATA_FIELDS);
                ContextDataManager.removePersistentContext(ContextDataManager.Type.SERIAL_NUMBER);
                ContextDataManager.removePersistentContext(ContextDataManager.Type.ACTION_INDEX);
                ContextDataManager.addPersistentContextWithOrigin(dataFields, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
                FlowManager.getInstance().setCurrentStep(new DataFieldStep(FlowManager.getInstance().getScreen(), actions.indexOf(actionConfig)));
                FlowManager.getInstance().getCurrentStep().start();
            }
            else {
                // When the policy rejects the action, action 18 runs instead.
                FlowManager.getInstance().performAction(18);
            }
        }
        else {
            FlowManager.getInstance().processAction(PasswordManager.getMessageTemplate(actionConfig));
        }
    }
    
    /**
     * Rejects the link when activations exist and multi-device is off. A biometric-enabled
     * activation takes the identifier-and-password route. Otherwise the serial number, activation
     * code, ERC, user ID and challenge are read, validated and handed straight to the step
     * handler.
     */
    private static void startDigipassActivation(final StandardActivationItem standardActivationItem, final Hashtable<String, String> parameters) throws CodedException {
        final ActivationProfile activeConfig = ConfigurationManager.getActiveConfig();
        final String errorMessage = activeConfig.getAppSettings().getText("AutoLaunchError").getText();
        final String alreadyActivatedMessage = standardActivationItem.getStandardActivation().getMessage("SerialNumberAlreadyActivated").getText();
        if (AuthPolicy.hasActivations() && !AuthPolicy.isMultiDeviceEnabled()) {
            throw new CodedException("SerialNumberAlreadyActivated", alreadyActivatedMessage);
        }
        if (standardActivationItem.getStandardActivation().isBiometricEnabled()) {
            final ActivationStepHandler activationStepHandler = new ActivationStepHandler(FlowManager.getInstance().getScreen());
            activationStepHandler.activationInfo = standardActivationItem;
            startPasswordActivation(parameters, activationStepHandler, errorMessage);
        }
        else {
            String serialNumber = null;
            String activationCode = null;
            String erc = null;
            String userId = null;
            String challenge = null;
            if (parameters != null) {
                serialNumber = parameters.get("serialnumber");
                activationCode = parameters.get("activationcode");
                erc = parameters.get("erc");
                userId = parameters.get("userid");
                challenge = parameters.get("challenge");
            }
            String upperCaseErc = erc;
            // Upper-casing before validation means the hex check and startActivationDirect both
            // see the same value; for example, "ab12" becomes "AB12".
            if (!StringUtils.isEmpty(upperCaseErc)) {
                upperCaseErc = upperCaseErc.toUpperCase();
            }
            validateDigipassParams(errorMessage, standardActivationItem, serialNumber, activationCode, upperCaseErc, userId, challenge);
            final ActivationStepHandler activationStepHandler = new ActivationStepHandler(FlowManager.getInstance().getScreen());
            activationStepHandler.activationInfo = standardActivationItem;
            FlowManager.getInstance().setCurrentStep(activationStepHandler);
            ((ActivationStepHandler)FlowManager.getInstance().getCurrentStep()).startActivationDirect(serialNumber, activationCode, upperCaseErc, userId, challenge);
        }
    }
    
    /**
     * Applies the same already-activated guard as the standard path, using the license
     * activation's message. When an identifier is required, the link's identifier and password
     * values are used; otherwise the parameters are ignored and the license activation screen is
     * shown.
     */
    private static void startActivation(final MultiDeviceActivation multiDeviceActivation, final Hashtable<String, String> parameters) throws CodedException {
        final String errorMessage = ConfigurationManager.getActiveConfig().getAppSettings().getText("AutoLaunchError").getText();
        final String alreadyActivatedMessage = multiDeviceActivation.getLicenseActivation().getMessage("SerialNumberAlreadyActivated").getText();
        if (AuthPolicy.hasActivations() && !AuthPolicy.isMultiDeviceEnabled()) {
            throw new CodedException("SerialNumberAlreadyActivated", alreadyActivatedMessage);
        }
        final ActivationController activationController = new ActivationController(FlowManager.getInstance().getScreen());
        activationController.activationInfo = multiDeviceActivation;
        if (multiDeviceActivation.getLicenseActivation().isIdentifierRequired()) {
            startPasswordActivation(parameters, activationController, errorMessage);
        }
        else {
            FlowManager.getInstance().setCurrentStep(activationController);
            ((ActivationController)FlowManager.getInstance().getCurrentStep()).showLicenseActivationScreen();
        }
    }
}
