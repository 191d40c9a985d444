package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.SdkStatus;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.utils.CheckDigitValidator;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.RandomSource;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import java.util.Hashtable;

/**
 * Class used by the activation flow to share some functionality common to the
 * other activation flows.
 */
public final class StandardActivationHelper extends ActivationHelper {

    /**
     * Makes an SDK call to activate the device with the given activation code.
     *
     * @throws CodedException
     *             if the SDK reports an error
     */
    public static void activateDevice(String serialNumber,
            String password, String confirmation, String userId, String activationCode,
            String erc, final String challenge) throws CodedException {

        // The current step must be an ActivationFlow whose activationInfo is a
        // StandardActivationItem, otherwise the casts throw ClassCastException.
        ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        StandardActivation activation = ((StandardActivationItem) flow.activationInfo)
                .getStandardActivation();

        // The serial number is upper-cased before the SDK call, for example "ab12345678" becomes
        // "AB12345678". A null serial number fails here with NullPointerException.
        ActivationResponse response = DigipassSdk.activate(
                ConfigurationManager.getInstance().getActivationDefinition().getStaticVector(),
                serialNumber.toUpperCase(), activationCode, erc, null,
                password, AbstractKeyManager.getInstance().getDefaultKey(),
                FlowManager.getInstance().getSelectedRecord()
                        .getDynamicVector());

        // these SDK return codes mark the flow as cancelled
        if (response.getReturnCode() == -4027
                || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025
                || response.getReturnCode() == -4028) {
            flow.cancelled = true;
        }
        // this return code clears the stored activation code and serial number
        if (response.getReturnCode() == -4023) {
            ContextDataManager.removePersistentContext(ContextDataManager.Type.ACTIVATION_CODE);
            ContextDataManager.removePersistentContext(ContextDataManager.Type.SERIAL_NUMBER);
        }
        // Nothing below runs on an SDK error, so the user id and the activation data are saved
        // only after success.
        PasswordManager.throwIfError(activation, response, false, 0, (byte) 0);
        // at this point everything is good for the user id
        if (!StringUtils.isEmpty(userId)) {
            FlowManager.getInstance().getSelectedRecord().setUserIdentifier(userId);
        }
        // everything is ok, we can store the data in the device
        saveActivationData(response.getDynamicVector(), password);
    }

    /**
     * Performs the activation of a device given a {@code serialNumber}, an
     * {@code activationCode}, an {@code activationPassword}, a {@code username}, an {@code
     * erc}, a {@code challenge}, a {@code password} and a {@code confirmation}.
     *
     * @throws CodedException
     *             if a field is invalid or the SDK reports an error
     */
    public static void activateWithAuthorization(String serialNumber,
            String activationCode, String activationPassword, String username,
            String erc, String challenge, String password, final String confirmation)
            throws CodedException {

        // Checks run in this order: password validation, serial number, activation code, password,
        // user id, challenge. The first failure throws with its configured error text, and only a
        // password validation failure sets cancelled.
        ActivationDefinition activationDefinition = ConfigurationManager.getInstance()
                .getActivationDefinition();

        ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        StandardActivation activation = ((StandardActivationItem) flow.activationInfo)
                .getStandardActivation();
        ExtraActivationData extraData = ((StandardActivationItem) flow.activationInfo)
                .getExtraData();
        DigipassDevice selectedDevice = AbstractStorageManager.getActiveDevice();
        // The ERC reaches the SDK only when the option settings use XFAD; otherwise
        // null is passed.
        String hex = erc;
        // only pass this value to the SDK when the option settings ask for it
        if (!activation.getOptionSettings().usesXfad()) {
            hex = null;
        }

        flow.cancelled = false;
        try {
            validatePassword(selectedDevice, password, confirmation, extraData);
        } catch (CodedException ex) {
            flow.cancelled = true;
            throw ex;
        }
        // An empty serial number is rejected only for type-zero devices.
        if (selectedDevice.isTypeZero()) {
            if (StringUtils.isEmpty(serialNumber)) {
                throw new CodedException("SerialNumberEmpty", activation
                        .getError("SerialNumberEmpty").getText());
            }
        }

        // a 7 character serial number gets the prefix of the active device
        if (serialNumber.length() == 7) {
            String firstThree = selectedDevice.getName().substring(0, 3);
            serialNumber = firstThree + serialNumber;
        }
        // Checked against the serial number after the prefix is added.
        checkSerialNotActivated(serialNumber, activation);

        if (StringUtils.isEmpty(activationCode)) {
            throw new CodedException("ActivationCodeEmpty", activation
                    .getError("ActivationCodeEmpty").getText());
        }

        // check if the activation password is needed for the activation
        if (activation.isBiometricEnabled()) {
            if (StringUtils.isEmpty(activationPassword)) {
                throw new CodedException("ActivationPasswordEmpty", activation
                        .getError("ActivationPasswordEmpty").getText());
            }
            // check the activation password format when required
            if (activation.isRemembered()) {
                if (!CheckDigitValidator.isValid(activationPassword)) {
                    throw new CodedException("ActivationPasswordInvalid",
                            activation.getError("ActivationPasswordInvalid").getText());
                }
            }
        }
        // On a locked definition the username is mandatory, and it is recorded after success only
        // in that case.
        if (activationDefinition.isLocked()) {
            if (StringUtils.isEmpty(username)) {
                throw new CodedException("UserIdentifierEmpty",
                        extraData.getError("UserIdentifierEmpty").getText());
            }
        }
        validateChallenge(selectedDevice, challenge);

        ActivationResponse response = DigipassSdk.activate(
                ConfigurationManager.getInstance().getActivationDefinition().getStaticVector(),
                serialNumber.toUpperCase(), activationCode, hex, activationPassword,
                password, AbstractKeyManager.getInstance().getDefaultKey(),
                FlowManager.getInstance().getSelectedRecord()
                        .getDynamicVector());

        if (response.getReturnCode() == -4027
                || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025
                || response.getReturnCode() == -4028) {
            flow.cancelled = true;
        }

        // Whether a password is required is passed on to the error check.
        PasswordManager.throwIfError(activation, response,
                activation.isBiometricEnabled(), 0, (byte) 0);
        // at this point everything is good for the user id
        if (!StringUtils.isEmpty(username) && activationDefinition.isLocked()) {
            FlowManager.getInstance().getSelectedRecord().setUserIdentifier(username);
        }
        // everything is ok, we can store the data in the device
        saveActivationData(response.getDynamicVector(), password);
    }

    /**
     * Builds a non-encoded or non-signed (simple) template representing the
     * request to send to the server.
     */
    public static MessageTemplate buildNonceRequest(String registrationId,
            String authorizationCode, String activationPassword) {

        // build the request from the template
        ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();

        StandardActivation activation = ((StandardActivationItem) flow.activationInfo)
                .getStandardActivation();

        // Builds the nonce request. The RegistrationIdentifier placeholder receives the registration
        // id given, not the stored one.
        MessageTemplate request = activation.getNonceRequest().copy();

        // Replace the RegistrationIdentifier placeholder by the registration
        // id
        TextUtils2.replaceInValues(request, "%_RegistrationIdentifier_%",
                registrationId);

        // if the template has a Nonce placeholder, replace it
        if (TextUtils2.containsText(request, "%_Nonce_%")) {
            // 32 random bytes are drawn for each call. The value is kept in the persistent context
            // only when it is not null, but it is passed to the template either way.
            String nonce = StringUtils.bytesToHex(RandomSource.randomBytes(32));
            if (nonce != null) {
                // A retry after a refused request must not activate with the earlier nonce.
                ContextDataManager.removePersistentContext(ContextDataManager.Type.CLIENT_NONCE);
                ContextDataManager.addPersistentContextWithOrigin(nonce,
                        ContextDataManager.Type.CLIENT_NONCE,
                        ContextDataManager.Origin.SERVER);
            }
            TextUtils2.replaceInValues(request, "%_Nonce_%", nonce);
        }
        // if we have an authorization code, add it to the template
        if (activation.hasAuthorizationCode()) {
            TextUtils2.replaceInValues(request, "%_AuthorizationCode_%", authorizationCode);
        }
        return request;
    }

    /**
     * Checks the activation data of the server's response and stores it in
     * the context.
     *
     * @throws CodedException
     *             if the activation data is missing or invalid
     */
    public static void completeActivation(Hashtable<String, Object> response,
            String registrationId) throws CodedException {

        // Checks the server's response before storing anything: XFAD present and consistent,
        // serial not yet activated, challenge valid. A failure here leaves the record and context
        // unchanged.
        ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();

        StandardActivation activation = ((StandardActivationItem) flow.activationInfo)
                .getStandardActivation();

        String xfad = (String) response.get("XFAD");
        if (StringUtils.isEmpty(xfad)) {
            throw new CodedException("ActivationDataMissing", activation
                    .getError("ActivationDataMissing").getText());
        }
        if (!verifyActivationData(xfad)) {
            throw new CodedException("ActivationDataInconsistent", activation
                    .getError("ActivationDataInconsistent").getText());
        }

        DigipassDevice device;
        try {
            // A parse error in XFAD becomes a CodedException with index 0, built from the
            // activation's error texts.
            device = new DigipassDevice(xfad);
            // The serial number checked is the first three characters of the parsed device name
            // plus the codes extracted from XFAD.
            String firstThree = device.getName().substring(0, 3);
            checkSerialNotActivated(
                    firstThree + DigipassDevice.extractCodes(xfad), activation);
        } catch (ErrorCodeException ex) {
            throw new CodedException(PasswordManager.createErrorResultWithIndex(
                    activation, new SdkStatus(ex.code), 0), ex);
        }
        String challenge = (String) response.get("CHALLENGE");
        // Validated against the device parsed from this response, not the active device.
        validateChallenge(device, challenge);
        FlowManager.getInstance().getSelectedRecord()
                .setRegistrationId(registrationId);
        // Storage is saved after the registration identifier is set and before the context entries
        // are added.
        AbstractStorageManager.getInstance().saveStorage();
        String erc = (String) response.get("XERC");
        String userId = (String) response.get("USERID");
        // The full activation data is always stored. ERC, user id and challenge are each stored
        // only when their own check passes.
        ContextDataManager.addPersistentContextWithOrigin(xfad,
                ContextDataManager.Type.FULL_ACTIVATION_DATA,
                ContextDataManager.Origin.SERVER);

        if (!StringUtils.isEmpty(erc)) {
            ContextDataManager.addPersistentContextWithOrigin(erc,
                    ContextDataManager.Type.ERC,
                    ContextDataManager.Origin.SERVER);
        }

        if (!StringUtils.isEmpty(userId)) {
            ContextDataManager.addPersistentContextWithOrigin(userId,
                    ContextDataManager.Type.USER_ID,
                    ContextDataManager.Origin.SERVER);
        }

        if (!StringUtils.isEmpty(challenge)) {
            ContextDataManager.addPersistentContextWithOrigin(challenge,
                    ContextDataManager.Type.CHALLENGE,
                    ContextDataManager.Origin.SERVER);
        }
    }

    /**
     * Builds a non-encoded or non-signed (simple) template representing the
     * request to send to the server. The incoming parameters are null under
     * certain conditions.
     */
    public static MessageTemplate buildSignatureRequest(String otp, String challenge,
            String sessionIV, String serverNonce, boolean updateActivation) {

        // Chooses one of three fillers. updateActivation takes precedence even when the setting is disabled.
        // The second filler needs both the setting and a non-null session IV. Otherwise
        // fillTemplate uses otp. The challenge placeholder is replaced in every case.
        ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();

        PostActivation post = flow.activationInfo.getPostActivation();

        MessageTemplate request = post.getResultSettings().getProtectionLimits().copy();
        if (updateActivation) {
            ActivationService.fillActivationRequest(request, otp, sessionIV, serverNonce, true);
        } else if (AuthPolicy.isSettingEnabled() && sessionIV != null) {
            ActivationService.fillActivationRequest(request, otp, sessionIV, serverNonce, false);
        } else {
            fillTemplate(request, otp);
        }

        if (StringUtils.isEmpty(challenge)) {
            TextUtils2.replaceInValues(request, "%_Challenge_%", "");
        } else {
            TextUtils2.replaceInValues(request, "%_Challenge_%", challenge);
        }

        return request;
    }

    /**
     * Activates the device from the given activation data after checking the
     * password and the user id.
     *
     * @throws CodedException
     *             if the activation data or a field is invalid or the SDK
     *             reports an error
     */
    public static void activateWithActivationData(String password,
            String confirmation, String userId, String activationData,
            String erc, String challenge, String nonce) throws CodedException {

        ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        StandardActivation activation = ((StandardActivationItem) flow.activationInfo)
                .getStandardActivation();
        ExtraActivationData extraData = ((StandardActivationItem) flow.activationInfo)
                .getExtraData();
        // The device is parsed first, so malformed activation data throws before cancelled is
        // reset and before password validation.
        DigipassDevice device;
        try {
            device = new DigipassDevice(activationData);
        } catch (ErrorCodeException ex) {
            throw new CodedException(PasswordManager.createErrorResultWithIndex(
                    activation, new SdkStatus(ex.code), 0), ex);
        }

        flow.cancelled = false;
        try {
            validatePassword(device, password, confirmation, extraData);
        } catch (CodedException ex) {
            flow.cancelled = true;
            throw ex;
        }
        // On a locked definition the user id is mandatory.
        if (ConfigurationManager.getInstance().getActivationDefinition().isLocked()
                && StringUtils.isEmpty(userId)) {
            throw new CodedException("UserIdentifierEmpty",
                    extraData.getError("UserIdentifierEmpty").getText());
        }

        ActivationResponse response = DigipassSdk.activate(activationData, erc,
                challenge, nonce, password,
                AbstractKeyManager.getInstance().getDefaultKey(),
                FlowManager.getInstance().getSelectedRecord()
                        .getDynamicVector());

        if (response.getReturnCode() == -4027
                || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025
                || response.getReturnCode() == -4028) {
            flow.cancelled = true;
        }
        // This overload also receives the activation data.
        PasswordManager.checkResult(activation, response, true,
                activationData, 0, (byte) 0);
        // The user id is recorded whenever one is given, not only on a locked definition.
        if (!StringUtils.isEmpty(userId)) {
            FlowManager.getInstance().getSelectedRecord().setUserIdentifier(userId);
        }
        saveActivationData(response.getDynamicVector(), password);
    }

    /**
     * The same otp value fills both the DerivationCode and the OTP placeholders.
     */
    private static void fillTemplate(MessageTemplate template, String otp) {

        ActivationFlow flow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        PostActivation post = flow.activationInfo.getPostActivation();

        // Replace the RegistrationIdenitifer placeholder by the registration id
        TextUtils2.replaceInValues(template, "%_RegistrationIdentifier_%",
                FlowManager.getInstance().getSelectedRecord().getRegistrationId());

        // Replace SerialNumber placeholder by the serial nummber
        TextUtils2.replaceInValues(template, "%_SerialNumber_%", AbstractStorageManager.getActiveDevice().getName());

        // Replace the UserIdentifier placeholder by the user id
        String userId = FlowManager.getInstance().getSelectedRecord().getUserIdentifier();
        if (!StringUtils.isEmpty(userId)) {
            TextUtils2.replaceInValues(template, "%_UserIdentifier_%", userId);
        }

        // The DerivationCode placeholder is replaced only when the post activation uses a
        // derivation code.
        if (post.isConfirmed()) {
            TextUtils2.replaceInValues(template, "%_DerivationCode_%", otp);
        }
        if (TextUtils2.containsText(template, "%_OTP_%")) {
            TextUtils2.replaceInValues(template, "%_OTP_%", otp);
        }
    }

    /*
     * Validates that the user id is not empty when the policy requires one
     */
    public static void validateUserIdentifier(ExtraActivationData activation,
            String userId) throws CodedException {

        if (AuthPolicy.isUserIdentifierRequired()) {
            if (StringUtils.isEmpty(userId)) {
                throw new CodedException("UserIdentifierEmpty", activation
                        .getError("UserIdentifierEmpty").getText());
            }
        }
    }

    /**
     * Rejects an empty activation code before comparing lengths. The expected length comes from
     * AuthPolicy.computeLength for the device.
     */
    public static void checkActivationCode(
            StandardActivation activation, DigipassDevice d,
            String activationCode) throws CodedException {

        if (StringUtils.isEmpty(activationCode)) {
            throw new CodedException("ActivationCodeEmpty",
                    activation.getError("ActivationCodeEmpty").getText());
        }

        int lengthAC = AuthPolicy.computeLength(d);
        if (activationCode.length() != lengthAC) {
            throw new CodedException("ActivationCodeIncorrectLength",
                    activation.getError("ActivationCodeIncorrectLength").getText());
        }
    }

    /**
     * Only type-zero devices need a serial number. Other devices pass even with null.
     */
    public static void checkSerialNumber(DigipassDevice d,
            ActivationBase activation, String serialNumber)
            throws CodedException {

        if (d.isTypeZero()) {
            if (StringUtils.isEmpty(serialNumber)) {
                throw new CodedException("SerialNumberEmpty",
                        activation.getError("SerialNumberEmpty").getText());
            }
        }
    }

    /**
     * Checks that the serial number is not empty and has the required length
     * (10 characters if {@code hasSerialNumber}, 7 otherwise).
     *
     * @throws CodedException
     *             if the serial number is empty or its length is not correct.
     */
    public static void checkSerialNumberLength(
            ActivationBase activation, String serialNumber,
            boolean hasSerialNumber) throws CodedException {

        int lengthSN = hasSerialNumber ? 10 : 7;

        // The empty check comes first, so an empty value reports SerialNumberEmpty rather than a
        // length error. For example, "12345" with hasSerialNumber false fails with
        // SerialNumberIncorrectLength (5 instead of 7).
        if (StringUtils.isEmpty(serialNumber)) {
            throw new CodedException("SerialNumberEmpty",
                    activation.getError("SerialNumberEmpty").getText());
        }
        if (serialNumber.length() != lengthSN) {
            throw new CodedException("SerialNumberIncorrectLength",
                    activation.getError("SerialNumberIncorrectLength").getText());
        }
    }
}
