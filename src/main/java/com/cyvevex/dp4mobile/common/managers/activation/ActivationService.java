/*
 * Carries out device activation against a server: it builds registration and activation request
 * templates, opens the server's encrypted replies, checks and stores what they carry, and then
 * activates the device through the SDK. A SessionData from createSessionData supplies the public
 * key, initial vector, key, secret and nonce that the request builders and both decrypt methods
 * use. Most methods read the current step from FlowManager and cast it to ActivationFlow, so they
 * must run while that flow is active. Results are kept in three places: ContextDataManager's
 * persistent context (nonce, IV, activation data, ERC, user id, challenge), the selected
 * ActivationState, and storage saved through AbstractStorageManager.
 */
package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.crypto.envelope.CryptoEnvelope;
import com.cyvevex.crypto.envelope.exception.EnvelopeException;
import com.cyvevex.crypto.envelope.model.DecryptedPayload;
import com.cyvevex.crypto.envelope.model.EncryptedPayload;
import com.cyvevex.crypto.envelope.model.SessionData;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.SdkStatus;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.model.config.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractDeviceIdentifierManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class ActivationService extends ActivationHelper {
    /**
     * XML body that createActivationRequest puts in place of the configured body when an
     * activation is being updated. Its %_..._% placeholders are filled by
     * TextUtils2.replaceInValues on the template copy.
     */
    private static String registrationTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<registration>" + "<protocol_version>2</protocol_version>" + "<client_version>"
                    + "%_Version_%" + "</client_version>" + "<platformname>"
                    + "%_PlatformName_%" + "</platformname>" + "<public_key>"
                    + "%_PublicKey_%" + "</public_key>" + "<initial_vector>"
                    + "%_InitialVector_%" + "</initial_vector>"
                    + "<authenticator_serial></authenticator_serial>" + "<pcp_key_hash></pcp_key_hash>"
                    + "<alea></alea>" + "<authorization_code>" + "%_AuthorizationCode_%"
                    + "</authorization_code>" + "</registration>";

    /**
     * XML body that fillActivationRequest uses for updates. The derivation code or OTP, serial
     * number, nonce and initial vector placeholders are filled in that method.
     */
    private static String activationTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<activation>" + "<derivation_code>" + "%_DerivationCode_%"
                    + "</derivation_code>" + "<authenticator_serial>" + "%_SerialNumber_%"
                    + "</authenticator_serial>" + "<nonce>" + "%_Nonce_%" + "</nonce>"
                    + "<initial_vector>" + "%_InitialVector_%" + "</initial_vector>"
                    + "<password>" + "%_OTP_%" + "</password>" + "<challenge>"
                    + "%_Challenge_%" + "</challenge>" + "</activation>";

    /**
     * Create the registration request
     *
     * @param identifier identifier
     * @param authorizationCode authorization code
     * @param sessionData encrypted session data
     * @return request template to send
     */
    public static MessageTemplate createRegistrationRequest(String identifier, String authorizationCode, SessionData sessionData) {
        // The cast fails with ClassCastException unless the current step is an ActivationFlow
        // whose activationInfo is a MultiDeviceActivation.
        final ActivationFlow currentFlow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        final MessageTemplate activationTemplate = ((MultiDeviceActivation) currentFlow.activationInfo)
                        .getLicenseActivation().getLicenseRules().getRegistrationRules().copy();

        // Placeholders are filled in a copy of the configured template, and that copy
        // is returned.
        TextUtils2.replaceInValues(activationTemplate, "%_RegistrationIdentifier_%", identifier);
        TextUtils2.replaceInValues(activationTemplate, "%_AuthorizationCode_%", authorizationCode);
        TextUtils2.replaceInValues(activationTemplate, "%_PublicKey_%", sessionData.getPublicKey());
        TextUtils2.replaceInValues(activationTemplate, "%_InitialVector_%", sessionData.getInitialVector());
        return activationTemplate;
    }

    /**
     * Decrypt the license message from the server
     *
     * @param values activation template values
     * @param identifier activation identifier
     * @param sessionData session data
     * @return decrypted data
     * @throws CodedException exception
     */
    public static String decryptLicenseMessage(Hashtable<String, Object> values, String identifier,
                                               SessionData sessionData)
                    throws CodedException {
        final ActivationFlow currentFlow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        final LicenseActivation activationData = ((MultiDeviceActivation) currentFlow.activationInfo)
                        .getLicenseActivation();

        // All five inputs are read as Strings from the parsed server values. A missing key gives
        // null, which is passed straight to CryptoEnvelope.
        String ciphertextSTR = (String) values.get("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE");
        String ciphertextIvSTR = (String) values.get("LICENSE_ACTIVATION_MESSAGE_IV");
        String serverPublicKeySTR = (String) values.get("ENCRYPTED_SERVER_PUBLIC_KEY");
        String serverNonceSTR = (String) values.get("ENCRYPTED_NONCES");
        String initialVectorSTR = (String) values.get("GENERATE_SESSION_KEY_IV");

        byte[] resultData = null;
        String resultSTR;
        try {
            // The session key, secret and client nonce are combined with the server's public key,
            // nonces and IV. The payload's key hex is then used to decrypt the license ciphertext
            // with its own IV.
            EncryptedPayload encryptedPayload = CryptoEnvelope.encryptPayload(
                            sessionData.getKey(), sessionData.getSecret(), serverPublicKeySTR, serverNonceSTR,
                            sessionData.getNonce(), initialVectorSTR);
            resultData = CryptoEnvelope.decryptData(ciphertextSTR, encryptedPayload.getKeyHex(), ciphertextIvSTR);

            // UTF-8 is a charset every Java platform must support, so the platform-default
            // fallback in the catch below is not reached in practice.
            resultSTR = new String(resultData, "UTF-8");
            // save the IV and the nonce to use them in the next requests
            ContextDataManager.addPersistentContext(encryptedPayload.getIvHex(),
                            ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
            // The payload's IV and encrypted hex are kept as the client initial vector and the
            // encrypted server nonce, so later requests can reuse them.
            ContextDataManager.addPersistentContext(encryptedPayload.getEncryptedHex(),
                            ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
        } catch (EnvelopeException eAE) {
            // Envelope errors are mapped into an error result for the license activation. The
            // error index is -1.
            throw new CodedException(
                            PasswordManager.createErrorResultWithIndex(activationData, new SdkStatus(eAE.getErrorCode()), -1));
        } catch (UnsupportedEncodingException uEE) {
            resultSTR = new String(resultData);
        }
        // The registration id is stored and saved only once decryption has succeeded. Any earlier
        // failure throws before the record is changed.
        FlowManager.getInstance().getSelectedRecord().setRegistrationId(identifier);
        AbstractStorageManager.getInstance().saveStorage();
        return resultSTR;
    }

    /**
     * Create the cypher session
     *
     * @param salt salt
     * @return cypher session
     * @throws CodedException if error with cypher session
     */
    public static SessionData createSessionData(String salt) throws CodedException {
        try {
            // Choosing the method: when isEncryptionEnabled is true the legacy session is created,
            // otherwise the current one. For example, config encryption off but a record with a
            // password still gives the legacy session.
            return isEncryptionEnabled() ? CryptoEnvelope.createSessionLegacy(salt)
                            : CryptoEnvelope.createSession(salt);
        } catch (EnvelopeException eAE) {
            // EnvelopeException codes are turned into a CodedException through PasswordManager,
            // with no activation context.
            throw new CodedException(PasswordManager.createErrorResultForCode(eAE.getErrorCode()));
        }
    }

    /**
     * Create the activation request
     *
     * @param identifier activation identifier
     * @param authorizationCode activation code
     * @param sessionData activation session data
     * @param updateActivation true if activation update, false if new activation
     * @return request template to send
     */
    public static MessageTemplate createActivationRequest(String identifier, String authorizationCode,
                                                          SessionData sessionData, boolean updateActivation) {
        final ActivationFlow currentFlow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();

        // The configured registration output is copied so that the placeholder replacement below
        // never changes the shared configuration template.
        MessageTemplate activationTemplate = ((StandardActivationItem) currentFlow.activationInfo)
                        .getStandardActivation().getOutputSettings().getRegistrationOutput().copy();

        // For an update the configured body is replaced by the fixed XML registration body, and
        // the authorization code is blanked. For a new activation the registration identifier and
        // authorization code are filled in instead.
        if (updateActivation) {
            activationTemplate.setBody(ActivationService.registrationTemplate);
            activationTemplate.setXml(true);
            TextUtils2.replaceInValues(activationTemplate, "%_AuthorizationCode_%", "");
        } else {
            TextUtils2.replaceInValues(activationTemplate, "%_RegistrationIdentifier_%", identifier);
            TextUtils2.replaceInValues(activationTemplate, "%_AuthorizationCode_%", authorizationCode);
        }
        // The public key and IV from the session are filled in both cases.
        TextUtils2.replaceInValues(activationTemplate, "%_PublicKey_%", sessionData.getPublicKey());
        TextUtils2.replaceInValues(activationTemplate, "%_InitialVector_%", sessionData.getInitialVector());
        return activationTemplate;
    }

    /**
     * Decrypt and validate the activation data received from the server
     *
     * @param values activation template values
     * @param registrationIdentifier registration identifier
     * @param sessionData session data
     * @param updateActivation true if activation update, false if new activation
     * @throws CodedException exception
     */
    public static void completeActivation(Hashtable<String, Object> values,
                                          String registrationIdentifier, SessionData sessionData,
                                          boolean updateActivation) throws CodedException {
        final ActivationFlow currentFlow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        StandardActivation activationData = ((StandardActivationItem) currentFlow.activationInfo)
                        .getStandardActivation();
        // Reads the server reply fields. XFAD and XERC are the encrypted activation data and ERC,
        // and USERID and CHALLENGE are optional.
        String serverPublicKeySTR = (String) values.get("SERVER_PUBLIC_KEY");
        String initialVectorSTR = (String) values.get("INITIAL_VECTOR");
        String encryptedActivationDataSTR = (String) values.get("XFAD");
        String encryptedErcSTR = (String) values.get("XERC");
        String serverNonceSTR = (String) values.get("NONCE");
        final String userIdentifier = (String) values.get("USERID");
        final String challenge = (String) values.get("CHALLENGE");

        DecryptedPayload result = null;
        try {
            // unsealPayload decrypts the activation data and the ERC with the session key, secret
            // and nonce. It also returns the nonce and IV that are persisted further down.
            result = CryptoEnvelope.unsealPayload(sessionData.getKey(), sessionData.getSecret(),
                            serverPublicKeySTR, serverNonceSTR, encryptedActivationDataSTR,
                            encryptedErcSTR, sessionData.getNonce(), initialVectorSTR);
        } catch (EnvelopeException eAE) {
            throw new CodedException(
                            PasswordManager.createErrorResultWithIndex(activationData, new SdkStatus(eAE.getErrorCode()), -1));
        }
        String activationDataSTR = result.getActivationData();
        String ercSTR = result.getErc();

        /* check data received */
        DigipassDevice dp;
        try {
            // check new activation data
            dp = new DigipassDevice(activationDataSTR);
            if (updateActivation) {
                activationDataSTR = obfuscateActivationData(activationDataSTR);
            } else {
                // verifyActivationData compares the new data with the locally known data, leaving
                // out the device data and the name prefix. With no local data it returns true.
                if (!verifyActivationData(activationDataSTR)) {
                    throw new CodedException("ActivationDataInconsistent",
                                    activationData.getMessage("ActivationDataInconsistent").getText());
                }

                // checks the activation is not an already activated one
                // get activation data
                String DPversion = dp.getName().substring(0, 3);
                // The serial checked for duplicates is the first three characters of the device
                // name followed by the extracted codes. checkSerialNotActivated throws if another
                // stored activation has that name.
                String serialNumberSTR = DigipassDevice.extractCodes(activationDataSTR);
                checkSerialNotActivated(DPversion + serialNumberSTR, activationData);
            }
        } catch (ErrorCodeException eCE) {
            throw new CodedException("ActivationDataInconsistent",
                            activationData.getMessage("ActivationDataInconsistent").getText(), eCE);
        }

        // save the nonce, the IV and the activation data to use them in the next requests
        ContextDataManager.addPersistentContextWithOrigin(result.getNonce(),
                        ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE,
                        ContextDataManager.Origin.SERVER);
        // The server-origin nonce and IV take the place of those stored by earlier steps for the
        // next requests.
        ContextDataManager.addPersistentContextWithOrigin(result.getIv(),
                        ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR,
                        ContextDataManager.Origin.SERVER);

        ContextDataManager.addPersistentContextWithOrigin(activationDataSTR,
                        ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);

        // The ERC and user id are optional and are persisted only when non-empty.
        if (isNotEmpty(ercSTR)) {
            ContextDataManager.addPersistentContextWithOrigin(ercSTR, ContextDataManager.Type.ERC,
                            ContextDataManager.Origin.SERVER);
        }

        if (isNotEmpty(userIdentifier)) {
            ContextDataManager.addPersistentContextWithOrigin(userIdentifier, ContextDataManager.Type.USER_ID,
                            ContextDataManager.Origin.SERVER);
        }

        // The challenge is validated, and stored if present, only for new activations.
        // validateChallenge returns early when the device has no usable slot.
        if (!updateActivation) {
            validateChallenge(dp, challenge);

            if (isNotEmpty(challenge)) {
                ContextDataManager.addPersistentContextWithOrigin(challenge, ContextDataManager.Type.CHALLENGE,
                                ContextDataManager.Origin.SERVER);
            }
        }

        // at this point, no exception was thrown = all is OK
        FlowManager.getInstance().getSelectedRecord().setRegistrationId(registrationIdentifier);
        // The registration id is saved only after every check above has passed.
        AbstractStorageManager.getInstance().saveStorage();
    }

    /**
     * Activate the device with the given activation data and password.
     *
     * @param passwordInput1 primary password
     * @param passwordInput2 confirmation password if primary is set
     * @param userIdentifier user identifier
     * @param fullActivationData full activation data
     * @param erc erc
     * @param serverNonce encrypted server nonce
     * @param clientInitialVector client initial vector
     * @throws CodedException if an error occurred.
     */
    public static void performActivation(final String passwordInput1, final String passwordInput2,
                                         final String userIdentifier, final String fullActivationData,
                                         final String erc, final String serverNonce, final String clientInitialVector)
                    throws CodedException {
        // alias for the current activation state of this workflow
        final ActivationState currentActivation = FlowManager.getInstance().getSelectedRecord();
        // The configuration, standard activation and extra data are all read from the current
        // flow. Messages for user id and password errors come from the extra data; SDK errors come
        // from the standard activation.
        final ActivationDefinition configuration = ConfigurationManager.getActiveConfig().getActivationDefinition();
        final ActivationFlow currentFlow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        final StandardActivation activationData = ((StandardActivationItem) currentFlow.activationInfo)
                        .getStandardActivation();
        final ExtraActivationData extraActivationData = ((StandardActivationItem) currentFlow.activationInfo)
                        .getExtraData();

        // A locked configuration needs a user identifier. Empty or null is rejected before any
        // parsing.
        if (configuration.isLocked() && !isNotEmpty(userIdentifier)) {
            throw new CodedException("UserIdentifierEmpty", extraActivationData.getMessage("UserIdentifierEmpty").getText());
        }

        DigipassDevice currentDigipassDevice;
        try {
            // Malformed full activation data is mapped through PasswordManager with index 0.
            currentDigipassDevice = new DigipassDevice(fullActivationData);
        } catch (ErrorCodeException e) {
            // Malformed activation data is reported with error index 0.
            throw new CodedException(PasswordManager.createErrorResultWithIndex(activationData,
                            new SdkStatus(e.code), 0));
        }

        // Check passwords
        try {
            // validatePassword only checks anything when isActivationRequired is true, meaning the
            // device has a challenge or a multi-device case applies.
            validatePassword(currentDigipassDevice, passwordInput1, passwordInput2, extraActivationData);
        } catch (CodedException cE) {
            // password error - do not attempt activation another time
            currentFlow.cancelled = true;
            // The flow is marked cancelled before the same exception is rethrown, so callers see
            // the original password error.
            throw cE;
        }

        // The first password becomes the variable key. No fixed key or old variable key is used
        // for a first activation.
        final String variableKeySTR = passwordInput1;
        final String fixedKeySTR = null;
        final String oldVariableKeySTR = null;

        // The default master key and the device identifier tie the SDK activation to this device.
        final String masterKeySTR = AbstractKeyManager.getInstance().getDefaultKey();
        final String deviceUniqueIdentifierSTR = AbstractDeviceIdentifierManager.getInstance().getIdentifier();

        // The SDK activates from the full activation data and the ERC. Its dynamic vector is what
        // saveActivationData later stores on the selected record.
        ActivationResponse result = DigipassSdk.activate(fullActivationData, erc, fixedKeySTR, null, variableKeySTR,
                        masterKeySTR, deviceUniqueIdentifierSTR);
        // let password manager use the SDK result to evaluate error code, in case of issue
        PasswordManager.checkResult(activationData, result, true, oldVariableKeySTR, 0, (byte) 0);

        // The user id is set on the record before saveActivationData, so the storage save inside
        // it also persists the user id.
        if (isNotEmpty(userIdentifier)) {
            currentActivation.setUserId(userIdentifier);
        }

        // store the activation data and the password
        saveActivationData(result.getDynamicVector(), passwordInput1);
    }

    /**
     * Fill activation request with server values
     *
     * @param template activation template
     * @param otp otp received from the server
     * @param sessionIV session IV
     * @param serverNonce server Nonce
     * @param updateActivation true if activation update, false if new activation
     */
    public static void fillActivationRequest(MessageTemplate template, String otp, String sessionIV, String serverNonce,
                                             boolean updateActivation) {

        // getSelectedRecord and getActiveDevice are expected to be set, since their name,
        // registration id and user id are read with no null check.
        ActivationState currentActivation = FlowManager.getInstance().getSelectedRecord();
        DigipassDevice currentDigipassDevice = AbstractStorageManager.getActiveDevice();
        ActivationFlow currentFlow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        PostActivation postActivation = currentFlow.activationInfo.getPostActivation();

        // For updates the template body becomes the fixed XML activation body. Otherwise the copy
        // given by the caller keeps its own body.
        if (updateActivation) {
            template.setBody(ActivationService.activationTemplate);
            template.setXml(true);
        }

        // depending on request sent to server we need to provide either DC or OTP
        if (postActivation.isConfirmed()) {
            // When the post-activation is confirmed, the server value goes in as the derivation
            // code and the OTP is blanked. Otherwise it is the other way round, so exactly one of
            // them carries the otp.
            TextUtils2.replaceInValues(template, "%_DerivationCode_%", otp);
            TextUtils2.replaceInValues(template, "%_OTP_%", "");
        } else {
            TextUtils2.replaceInValues(template, "%_DerivationCode_%", "");
            TextUtils2.replaceInValues(template, "%_OTP_%", otp);
        }
        TextUtils2.replaceInValues(template, "%_InitialVector_%", sessionIV);
        TextUtils2.replaceInValues(template, "%_Nonce_%", serverNonce);
        TextUtils2.replaceInValues(template, "%_SerialNumber_%", currentDigipassDevice.getName());

        // The registration id and user id come from the selected record, which completeActivation
        // and performActivation set earlier.
        TextUtils2.replaceInValues(template, "%_RegistrationIdentifier_%", currentActivation.getRegistrationId());
        // update activation with user identifier
        TextUtils2.replaceInValues(template, "%_UserIdentifier_%", currentActivation.getUserId());
    }

    /**
     * Whether the session should be created with the legacy method.
     *
     * @return Encryption mode used or not.
     */
    public static boolean isEncryptionEnabled() {
        // A null selected record would throw here, so a record must be selected before
        // createSessionData is called.
        ActivationState selectedRecord = FlowManager.getInstance().getSelectedRecord();
        boolean configEnableEncryption = ConfigurationManager.getActiveConfig().getDeviceSettings().isEncryptionEnabled();
        boolean selectedHasPassword = selectedRecord.hasPassword();
        return configEnableEncryption || selectedHasPassword;
    }

    /**
     * Treats null and empty the same by negating StringUtils.isEmpty.
     */
    private static boolean isNotEmpty(final String toCheck) {
        return !StringUtils.isEmpty(toCheck);
    }

    /**
     * Overwrite some values in the content of the activation data
     *
     * @param newActivationDataSTR activation data as hex string
     */
    private static String obfuscateActivationData(String newActivationDataSTR) throws ErrorCodeException {
        // The hex string is parsed into bytes so the tag entries can be walked. Every replacement
        // then edits the hex string at twice the byte index.
        byte[] newActivationData = DigipassDevice.parseBytes(newActivationDataSTR);
        String result = newActivationDataSTR;
        // Each call overwrites the first value byte of one top-level tag. The last call overwrites
        // the first value byte of a tag nested inside tag 0x11. Each step works on the previous
        // result, while indexes are always taken from the unmodified byte array.
        result = replaceAtFixed(result, newActivationData, (byte) 0x0b, (byte) 0x02);
        result = replaceAtFixed(result, newActivationData, (byte) 0x03, (byte) 0x00);
        result = replaceAtFixed(result, newActivationData, (byte) 0x04, (byte) 0x04);
        result = replaceAtFixed(result, newActivationData, (byte) 0x08, (byte) 0x05);
        result = replaceAtOffset(result, newActivationData, (byte) 0x18, (byte) 0x00);
        return result;
    }

    private static String replaceAtOffset(String data, byte[] newActivationData, byte offset, byte newvalue) {
        // The walk starts at byte 4, where the tag entries begin.
        int index = 4;
        // Finds the value of tag 0x11 and starts the nested walk two bytes into it.
        index = findByteOffset(newActivationData, (byte) 0x11, index) + 2;

        index = findByteOffset(newActivationData, offset, index);

        // Keeps the hex before the byte, writes the new byte as two hex characters, and keeps the
        // rest. For example, index 10 replaces characters 20 and 21.
        StringBuffer res = new StringBuffer(data.substring(0, index * 2));
        res.append(StringUtils.bytesToHex(new byte[]{newvalue}));
        res.append(data.substring((index + 1) * 2));

        return res.toString();
    }

    private static String replaceAtFixed(String data, byte[] newActivationData, byte offset, byte newvalue) {
        int index = 4;
        // Same walk as in replaceAtOffset, but over top-level entries only.
        index = findByteOffset(newActivationData, offset, index);

        StringBuffer res = new StringBuffer(data.substring(0, index * 2));
        res.append(StringUtils.bytesToHex(new byte[]{newvalue}));
        res.append(data.substring((index + 1) * 2));

        return res.toString();
    }

    // walks tag/length entries until the tag is found, returns the index of its value
    private static int findByteOffset(byte[] newActivationData, byte offset, int index) {
        // data2 starts at 0 so the first pass adds nothing before reading the first tag.
        byte data1 = 0;
        byte data2 = 0;
        int i = index;
        // Each pass skips the previous value (its length is data2), then reads a tag byte and a
        // length byte. For example, from index 4 over 03 02 aa bb 0b 01 cc, searching 0b reads
        // 03/02 at 4–5, jumps to 8, reads 0b/01 and returns 10. A tag that never appears makes the
        // walk read past the array end and throw.
        while (data1 != offset) {
            i += data2;
            data1 = newActivationData[i++];
            data2 = newActivationData[i++];
        }
        index = i;
        return index;
    }
}
// end of class ActivationService
