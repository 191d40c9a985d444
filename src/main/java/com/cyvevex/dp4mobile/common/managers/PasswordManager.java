/*
 * Wraps DigipassSdk calls for the activation record that FlowManager has selected. It checks
 * passwords, generates OTPs, challenge responses and signatures, changes the password, builds
 * device-info tables, synchronizes time and derives keys. It also turns SDK return codes into
 * CodedExceptions that carry configured texts. Most SDK calls hand back a new dynamic vector: the
 * code writes it to the record and saves storage before it checks the return code, so failed
 * attempts stay recorded. SecureSessionStore holds the last accepted password: it fills in when
 * the caller passes none, and it is updated only after an SDK call succeeds. The error texts come
 * from an ActivationBase configuration, whose placeholders are filled from the active
 * DigipassDevice or from parsed activation data.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResult;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.digipass.sdk.responses.ReturnResult;
import com.cyvevex.digipass.sdk.responses.SdkResponse;
import com.cyvevex.digipass.sdk.responses.SdkStatus;
import com.cyvevex.digipass.sdk.responses.ValueResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.weighting.WeightedItem;
import com.cyvevex.digipass.sdk.utils.weighting.WeightedSet;
import com.cyvevex.digipass.sdk.utils.weighting.WeightedVoter;
import com.cyvevex.digipass.sdk.utils.weighting.WeightingException;
import com.cyvevex.dp4mobile.common.placeholder.PlaceholderTokens;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.dp4mobile.common.pair.NamedPair;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.screens.ChangePasswordScreen;
import com.cyvevex.dp4mobile.common.matrix.TransformMatrix;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * This class contains password related methods that wrap SDK calls.
 * Includes methods for password checks, OTP and signature generation and error messages.
 */
public final class PasswordManager {
    /**
     * Produces an OTP for the selected record and returns the SDK response string. The sync flag
     * only changes which time shift the storage state supplies. The order is: fall back to the
     * session password, require a password on counter devices, call the SDK, then persist and
     * check the result. Only on success is the password stored for the session.
     */
    public static String generateOtpWithSync(String password, String input, boolean sync) throws CodedException {
        // The active device decides whether a password is needed at all, through hasCounter.
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        // Only the first section of the activation definition is consulted; its post-activation
        // config supplies the error texts and the retry count passed below.
        PostActivation postCfg = ConfigurationManager.getActiveConfig().getActivationDefinition()
                .getSections().get(0).getPostActivation();

        // Only null triggers the session fallback here; an empty string is kept as it is and then
        // meets the counter check below.
        if (password == null) {
            password = SecureSessionStore.retrieve();
        }

        // Devices without a counter may go on with a null or empty password; the SDK then receives
        // that value unchanged.
        if (device.hasCounter() && StringUtils.isEmpty(password)) {
            throw new CodedException("PasswordEmpty", postCfg.getText("PasswordEmpty").getValue());
        }

        // The SDK takes the selected record's static and dynamic vectors, the retry count from the
        // post-activation config and the default key, with the caller's input appended.
        SdkResponse response = DigipassSdk.generateOtp(
                FlowManager.getInstance().getSelectedRecord().getStaticVector(),
                FlowManager.getInstance().getSelectedRecord().getDynamicVector(),
                password,
                AbstractStorageManager.getInstance().getState().getTimeShift(sync),
                postCfg.getRetryCount(),
                AbstractKeyManager.getInstance().getDefaultKey(),
                input);
        // checkResult first writes any returned dynamic vector to the selected record and saves
        // storage, then throws a mapped CodedException on a nonzero code. The retry count is
        // passed in the index position, and the error lookup uses that position as a slot index.
        checkResult(postCfg, response, false, null, postCfg.getRetryCount(), (byte) 0);

        // This is reached only after checkResult returns, so a rejected password never replaces
        // the stored session password.
        SecureSessionStore.store(password);

        return response.getResponse();
    }

    /**
     * Same as generateOtpWithSync with sync set to false, so the non-sync time shift is used.
     */
    public static String generateOtp(String password, String input) throws CodedException {
        return generateOtpWithSync(password, input, false);
    }

    /**
     * Confirm that the user's password is valid and throw
     * a CodedException if it's incorrect for any reason.
     */
    private static String validatePassword(String password, DigipassDevice activeDevice, ActivationBase cfg) throws CodedException {
        // Unlike generateOtpWithSync, both null and empty input fall back to the session password,
        // so "" is treated like null here.
        String resolvedPassword = password;
        if (StringUtils.isEmpty(password)) {
            resolvedPassword = SecureSessionStore.retrieve();
        }

        // Length and character rules apply only to counter devices. Other devices get the resolved
        // value back unchecked, which may still be empty.
        if (activeDevice.hasCounter()) {
            if (StringUtils.isEmpty(resolvedPassword)) {
                throw new CodedException("PasswordEmpty", cfg.getText("PasswordEmpty").getValue());
            }

            // The primary rules apply here (checkBackup false), not the fallback rules used for a
            // new password in changePassword.
            checkPasswordRules(resolvedPassword, "PasswordCharactersNotAlphanumeric",
                    "PasswordCharactersNotNumeric", cfg);

            // The minimum length is the value from getPasswordMinLength on the active device. For
            // example, a value of 6 rejects "12345" and fills %_MinLength_% with "6".
            if (resolvedPassword.length() < activeDevice.getPasswordMinLength()) {
                String message = cfg.getText("PasswordTooShort").getValue();
                message = TextUtils2.replaceAll(message, "%_MinLength_%", Integer
                        .toString(activeDevice.getPasswordMinLength()));
                throw new CodedException("PasswordTooShort", message);
            }

            // Check the given password against every stored activation
            if (AuthPolicy.hasReadyFirstDevice()) {
                // With includeCurrent true, the selected record is also checked against the SDK,
                // and every stored activation's dynamic vector is updated and saved before any
                // error is thrown.
                verifyPasswordOnAllDevices(password, cfg, true);
            }
        }

        // Callers pass this resolved value to the SDK and later store it in SecureSessionStore.
        return resolvedPassword;
    }

    /**
     * Check if the password follows the configured character rules
     *
     * @throws CodedException - if the password is invalid
     */
    public static void checkPasswordRules(String password, String textKeyAlpha, String textKeyNumeric, ActivationBase cfg)  throws CodedException {
        // Uses the primary policy flags; changePassword calls checkPasswordRulesFor directly to
        // pick the fallback flags for the new password.
        checkPasswordRulesFor(password, textKeyAlpha, textKeyNumeric, cfg, false);
    }

    /**
     * Check if the password follows the configured character rules, using the
     * fallback rules when checkBackup is set
     *
     * @throws CodedException - if the password is invalid
     */
    public static void checkPasswordRulesFor(String password, String textKeyAlpha, String textKeyNumeric, ActivationBase cfg, boolean checkBackup) throws CodedException {
        // The primary policy decides whether the password must be numeric or alphanumeric; both
        // flags may be set.
        boolean needsNumeric = AuthPolicy.isTypeThree();
        boolean needsAlpha = AuthPolicy.isTypeTwo();

        // With checkBackup set, the fallback flags replace the primary ones entirely rather than
        // adding to them.
        if (checkBackup) {
            needsNumeric = AuthPolicy.isFallbackThree();
            needsAlpha = AuthPolicy.isFallbackTwo();
        }

        // The numeric check runs first, so a password failing both rules reports the numeric key.
        // For example, "ab12" with needsNumeric set throws textKeyNumeric, whatever needsAlpha
        // says.
        if (needsNumeric && !StringUtils.isNumeric(password)) {
            throw new CodedException(textKeyNumeric, cfg.getText(textKeyNumeric).getValue());
        }

        // The thrown exception's code name is the text key itself, so callers can tell
        // old-password and new-password failures apart by the keys they pass in.
        if (needsAlpha && !StringUtils.isAlphanumeric(password)) {
            throw new CodedException(textKeyAlpha, cfg.getText(textKeyAlpha).getValue());
        }
    }

    /**
     * Wrapper for the SDK function that generates a response or a signature
     * for a specific slot.
     *
     * @param cfg - Either a signing or an authentication confirmation.
     * @param slot - The active slot during the operation.
     * @param unverifiedPassword - The password which MUST be validated.
     * @param challenges - The challenges pertaining to the slot.
     * @param useChallenge - Whether a computed security level is passed to the SDK.
     * @throws CodedException - If password is not valid.
     */
    public static CredentialPair generateChallengeResponse(ActivationBase cfg, int slot, String unverifiedPassword,
                                                           String[] challenges, boolean useChallenge) throws CodedException {
        // The active device supplies both the password rules and the slot description used to
        // choose between signature and response generation.
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        // Validation runs before any SDK call, so empty, short, badly formed or wrong passwords
        // throw without touching this record's vector.
        String password = validatePassword(unverifiedPassword, device ,cfg);

        // findSlot returns the slot description whose data field count decides the signature path
        // below.
        DeviceInfoResponse.SdkApplication appInfo = device.findSlot(slot);
        byte profile = device.getProfile();
        String defaultKey = null;
        // The && binds tighter than ||, so a key is used when the profile is at least 3 and not
        // 56, or whenever the policy reports signatures ready. For example, profile 2 with
        // signatures ready gives a key; profile 56 without it leaves defaultKey null.
        if (profile != 56 && profile >= 3 || AuthPolicy.isSignatureReady()) {
            // The default key is converted to a String here to match the SDK generate calls below.
            defaultKey = new String(AbstractKeyManager.getInstance().getDefaultKey());
        }
        
        CredentialPair response;
        // The signature path needs both a slot with data fields and a non-null challenges array.
        // Otherwise a plain response is generated, even if challenges were given.
        if (appInfo.getDataFieldCount() > 0 && challenges != null) {
            // Null entries in the caller's array are replaced in place with "". The array must
            // hold at least getDataFieldCount entries, or indexing fails.
            for (int i = 0; i < appInfo.getDataFieldCount(); i++) {
                challenges[i] = challenges[i] == null ? "" : challenges[i];
            }

            // With useChallenge set, computeSecurityLevel runs first and its byte is passed as an
            // extra argument. That call can itself throw a CodedException.
            if (useChallenge) {
                response = DigipassSdk.generateSignature(FlowManager.getInstance().getSelectedRecord().getStaticVector(), FlowManager.getInstance()
                        .getSelectedRecord().getDynamicVector(), challenges, password, FlowManager.getInstance().getTimeShift(),
                        slot, defaultKey, computeSecurityLevel(cfg, slot));
            } else {
                response = DigipassSdk.generateSignature(FlowManager.getInstance().getSelectedRecord().getStaticVector(), FlowManager.getInstance()
                        .getSelectedRecord().getDynamicVector(), challenges, password, FlowManager.getInstance().getTimeShift(),
                        slot, defaultKey);
            }
        } else if (useChallenge) {
            // A response without data fields, with the computed security level added.
            response =  DigipassSdk.generateResponse(FlowManager.getInstance().getSelectedRecord().getStaticVector(), FlowManager.getInstance().getSelectedRecord().getDynamicVector(),
                    password, FlowManager.getInstance().getTimeShift(), slot, defaultKey, computeSecurityLevel(cfg, slot));
        } else {
            // A response without data fields and without a security level.
            response =  DigipassSdk.generateResponse(FlowManager.getInstance().getSelectedRecord().getStaticVector(), FlowManager.getInstance().getSelectedRecord().getDynamicVector(),
                    password, FlowManager.getInstance().getTimeShift(), slot, defaultKey);
        }
        // throwIfError passes no activation data, so error texts resolve against the active
        // device. The returned dynamic vector is saved before any throw.
        throwIfError(cfg, response, false, slot, (byte) 0);
        // The validated password becomes the session password only after the SDK accepted it.
        SecureSessionStore.store(password);

        return response;
    }

    /**
     * Wrapper for the SDK function that generates a response for a message
     * in the signature or authentication process.
     *
     * @param password - The password for confirmation
     * @param msg - The message to transmit to the SDK
     * @param slot - The active slot during the operation.
     * @param cfg - Either a signing or an authentication confirmation.
     * @param useChallenge - Whether a computed security level is passed to the SDK.
     * @return - The SDK CredentialPair object holding the response.
     * @throws CodedException - If password is not valid.
     */
    public static CredentialPair generateSignedResponse(String password, ActivationMessage msg, int slot, ActivationBase cfg, boolean useChallenge) throws CodedException {
        // The same validation as the challenge path runs first, so the message is never processed
        // with a rejected password.
        String validatedPassword = validatePassword(password, AbstractStorageManager.getActiveDevice(), cfg);
        ActivationState currentUser = FlowManager.getInstance().getSelectedRecord();
        // The key comes from getKeyForRequest for the selected record, not from the default key
        // used by generateChallengeResponse.
        String key = AbstractKeyManager.getInstance().getKeyForRequest(currentUser);

        CredentialPair response;

        // The time shift is read from the storage state with sync false, not from FlowManager as
        // in generateChallengeResponse.
        long timeShift = AbstractStorageManager.getInstance().getState().getTimeShift(false);
        if (useChallenge) {
            response = DigipassSdk.generateMessageResponse(currentUser.getStaticVector(), currentUser.getDynamicVector(), msg, validatedPassword,
                    timeShift, slot, key, computeSecurityLevel(cfg, slot));
        } else {
            response = DigipassSdk.generateMessageResponse(currentUser.getStaticVector(), currentUser.getDynamicVector(), msg, validatedPassword,
                    timeShift, slot, key);
        }
        // Any returned dynamic vector is written to the selected record and saved before a nonzero
        // code is turned into a CodedException.
        throwIfError(cfg, response, false, slot, (byte) 0);
        SecureSessionStore.store(validatedPassword);

        return response;
    }

    /**
     * Confirm that the user's password is valid by calling the SDK and throw
     * a CodedException if it's incorrect for any reason.
     * @param password - The password to verify
     * @throws CodedException - If the password is not valid
     */
    public static void verifyPassword(String password, ActivationBase cfg) throws CodedException {
        // An empty or null password returns quietly, with no SDK call and no exception.
        if (!StringUtils.isEmpty(password)) {
            ActivationState currentUser = FlowManager.getInstance().getSelectedRecord();
            String key = AbstractKeyManager.getInstance().getKeyForRequest(currentUser);
            // validatePassword returns a new dynamic vector whether or not the password matches.
            ReturnResult result = DigipassSdk.validatePassword(currentUser.getStaticVector(), currentUser.getDynamicVector(), password, key);

            // Save the SDK state, before any error is thrown, so a wrong password counts
            currentUser.setDynamicVector(result.getDynamicVector());
            // Saving before the checks keeps the SDK's count of failed tries even when an
            // exception follows.
            AbstractStorageManager.getInstance().saveStorage();

            // Handle anything weird during verification
            if (result.getReturnCode() == -4029) {
                // The remaining tries come from this SDK result. For example, a value of 2 turns
                // "%_RemainingTries_%" into "2".
                final int triesLeft = result.getRemainingTries();

                String message = cfg.getText("PasswordWrong").getValue();
                message = TextUtils2.replaceAll(message, "%_RemainingTries_%", "" + triesLeft);
                throw new CodedException("PasswordWrong", message);
            } else if (result.getReturnCode() == -4030) {
                // This code maps to ApplicationLocked here, the same mapping
                // createErrorResultDetailed uses.
                throw new CodedException("ApplicationLocked", cfg.getText("ApplicationLocked").getValue());
            }
            else if (result.getReturnCode() != 0) {
                // Any other nonzero code is mapped through the general table with index 0.
                throw new CodedException(createErrorResultWithIndex(cfg, result, 0));
            }
        }
    }

    /**
     * Confirm that the user's password is valid by calling the SDK for all
     * stored activations and throw a CodedException if it's incorrect for any reason.
     * @param password - The password to verify
     * @throws CodedException - If the password is not valid
     */
    public static void verifyPasswordOnAllDevices(String password, ActivationBase cfg, boolean includeCurrent) throws CodedException {
        // An empty or null password returns without checking any record.
        if (!StringUtils.isEmpty(password)) {
            List<ActivationState> states = AbstractStorageManager.getInstance().getState().getActivationStates();

            if (states.size() > 0) {
                // Avoid performing the test twice with the index of this particular selected device
                int index = states.indexOf(FlowManager.getInstance().getSelectedRecord());
                String key;
                // These values gather the outcomes across records. triesLeft and errorCode are
                // overwritten by each later failure, so the last failing record's value wins.
                int triesLeft = -1;
                int errorCode = -1;
                boolean isLocked = false;
                boolean isIncorrect = false;

                // Test password validity
                ReturnResult result = null;
                // The loop does not stop at the first failure, so every checked record gets its
                // new dynamic vector before the single save below.
                for (int i = 0; i < states.size(); i++) {
                    if (includeCurrent || i != index) {
                        ActivationState currentUser = states.get(i);
                        key = AbstractKeyManager.getInstance().getKeyForRequest(currentUser);
                        result = DigipassSdk.validatePassword(currentUser.getStaticVector(),
                                currentUser.getDynamicVector(), password, key);

                        // Save the SDK state
                        currentUser.setDynamicVector(result.getDynamicVector());

                        // Handle anything weird during verification
                        if (result.getReturnCode() == -4029) {
                            triesLeft = result.getRemainingTries();
                            isIncorrect = true;
                        } else if (result.getReturnCode() == -4030) {
                            isLocked = true;
                        } else if (result.getReturnCode() != 0) {
                            errorCode = result.getReturnCode();
                        }
                    }
                }

                // One save covers every record updated in the loop and runs before any exception
                // is thrown.
                AbstractStorageManager.getInstance().saveStorage();

                // Locked takes priority over a wrong password, which takes priority over other
                // codes. For example, one record giving -4029 and another -4030 yields
                // ApplicationLocked.
                if (isLocked) {
                    throw new CodedException("ApplicationLocked", cfg.getText("ApplicationLocked").getValue());
                }
                else if (isIncorrect) {
                    String message = cfg.getText("PasswordWrong").getValue();
                    message = TextUtils2.replaceAll(message, "%_RemainingTries_%", Integer.toString(triesLeft));
                    throw new CodedException("PasswordWrong", message);
                }
                else if (errorCode != -1) {
                    // Only reached when no record was locked or wrong; the last other nonzero code
                    // is mapped with index 0.
                    throw new CodedException(createErrorResultForIndex(cfg, errorCode, 0));
                }
            }
        }
    }

    /**
     * Processes an activation message for the selected record with the default key and returns the
     * SDK's result string.
     */
    public static String generateUserResponse(ActivationMessage message, ActivationBase cfg) throws CodedException {
        ValueResult response = DigipassSdk.processMessage(FlowManager.getInstance().getSelectedRecord().getStaticVector(),
                FlowManager.getInstance().getSelectedRecord().getDynamicVector(), message, AbstractKeyManager.getInstance()
                        .getDefaultKey());
        if (response.getReturnCode() != 0) {
            // On failure the message's applicationIndex is the index for the error lookup, so
            // slot-dependent texts use that application.
            throw new CodedException(createErrorResultForIndex(cfg, response.getReturnCode(), message.applicationIndex));
        }

        return response.getResult();
    }

    /**
     * Changes the password either on every stored activation or only on the selected record,
     * depending on the policy. Input checks run first and build their texts from the
     * change-password screen config. On success every changed record is switched to the fallback
     * password format, and the new password becomes the session password.
     */
    public static void changePassword(String oldPassword, String newPassword, String newPasswordConfirmation) throws CodedException {
        ChangePasswordScreen cfg = ConfigurationManager.getActiveConfig().getSettingsScreen().getChangePasswordScreen();
        DigipassDevice device = AbstractStorageManager.getActiveDevice();

        // An empty old password is allowed only for devices without a counter.
        if (StringUtils.isEmpty(oldPassword) && device.hasCounter()) {
            throw new CodedException("OldPasswordEmpty", cfg.getText("OldPasswordEmpty").getValue());
        }
        // A new password is always required, whatever the device type.
        if (StringUtils.isEmpty(newPassword)) {
            throw new CodedException("NewPasswordEmpty", cfg.getText("NewPasswordEmpty").getValue());
        }

        // Old and new passwords share the active device's minimum length.
        int minLength = device.getPasswordMinLength();
        // The old length is checked only on counter devices. There, the check above has already
        // ruled out an empty old password. For example, a minimum of 6 rejects "1234" and fills
        // %_MinLength_% with "6".
        if (device.hasCounter() && oldPassword.length() < minLength) {
            String message = cfg.getText("OldPasswordTooShort").getValue();
            message = TextUtils2.replaceAll(message, "%_MinLength_%", Integer
                    .toString(minLength));
            throw new CodedException("OldPasswordTooShort", message);
        }

        // The new password must meet the minimum on every device type.
        if (newPassword.length() < minLength) {
            String message = cfg.getText("NewPasswordTooShort").getValue();
            message = TextUtils2.replaceAll(message, "%_MinLength_%", Integer
                    .toString(minLength));
            throw new CodedException("NewPasswordTooShort", message);
        }

        // The old password is checked against the primary rules and the new one against the
        // fallback rules, since records are switched to the fallback type once the change
        // succeeds.
        checkPasswordRulesFor(oldPassword, "OldPasswordCharactersNotAlphanumeric",
                "OldPasswordCharactersNotNumeric", cfg, false);
        checkPasswordRulesFor(newPassword, "NewPasswordCharactersNotAlphanumeric",
                "NewPasswordCharactersNotNumeric", cfg, true);


        // The confirmation must match only when the primary policy is enabled; otherwise it is
        // ignored.
        if (AuthPolicy.isPrimaryEnabled() && !newPassword.equals(newPasswordConfirmation)) {
            throw new CodedException("ConfirmationPasswordIncorrect", cfg.getText("ConfirmationPasswordIncorrect").getValue());
        }

        // With a first device ready, the change is attempted on every stored activation, not just
        // the selected one.
        if (AuthPolicy.hasReadyFirstDevice()) {
            List<ActivationState> states = AbstractStorageManager.getInstance().getState().getActivationStates();
            String key;
            SdkStatus result;

            int errorCode = -1;
            boolean isLocked = false;
            boolean isWeak = false;
            boolean isIncorrect = false;
            // Every record is tried even after a failure, so each gets its new dynamic vector
            // before the single save.
            for (ActivationState state : states) {
                key = AbstractKeyManager.getInstance().getKeyForRequest(state);
                result = DigipassSdk.changePassword(state.getStaticVector(), state.getDynamicVector(), oldPassword, newPassword, key);

                // Save the SDK state
                state.setDynamicVector(result.getDynamicVector());

                // Handle anything weird during verification
                if (result.getReturnCode() == -4029) {
                    isIncorrect = true;
                } else if (result.getReturnCode() == -4028) {
                    isWeak = true;
                } else if (result.getReturnCode() == -4030) {
                    isLocked = true;
                } else if (result.getReturnCode() != 0) { // Handle other errors on the basis of a return code
                    errorCode = result.getReturnCode();
                }
            }
            // All updated vectors are saved before any exception, so the SDK's record of failed
            // tries holds.
            AbstractStorageManager.getInstance().saveStorage();

            // The priority is locked, then weak, then wrong, then other codes. For example, -4028
            // on one record and -4029 on another yields PasswordWeak.
            if (isLocked) {
                throw new CodedException("ApplicationLocked", cfg.getText("ApplicationLocked").getValue());
            } if (isWeak) {
                throw new CodedException("PasswordWeak", cfg.getText("PasswordWeak").getValue());
            } else if (isIncorrect) {
                throw new CodedException("PasswordWrong", cfg.getText("PasswordWrong").getValue());
            } else if (errorCode != -1) {
                // Other failures report InternalError with the last nonzero code in %_ErrorCode_%.
                String message = cfg.getText("InternalError").getValue();
                message = TextUtils2.replaceAll(message, "%_ErrorCode_%", Integer.toString(errorCode));
                throw new CodedException("InternalError", message);
            }

            // Switch all devices to the fallback protection type
            if (AuthPolicy.getDeviceType() != AuthPolicy.getFallbackType()) {
                for (ActivationState state : states) {
                    state.setPasswordFormat(AuthPolicy.getFallbackType());
                }
                AbstractStorageManager.getInstance().saveStorage();
            }
        }
        else {
            // Change password for the particular current device
            ActivationState state = FlowManager.getInstance().getSelectedRecord();
            // The single-record path uses the selected record's request key, as the multi-record
            // loop does for each record.
            String key = AbstractKeyManager.getInstance().getKeyForRequest(state);
            SdkStatus result = DigipassSdk.changePassword(state.getStaticVector(), state.getDynamicVector(),
                    oldPassword, newPassword, key);
            // Persists the returned vector and maps any nonzero code through the general table,
            // with index 0 and type 0.
            throwIfError(cfg, result, false, 0, (byte) 0);

            // Check if we need to change type for device
            if (AuthPolicy.getDeviceType() != AuthPolicy.getFallbackType()) {
                // Only the selected record changes format on this path; other stored activations
                // are left as they are.
                FlowManager.getInstance().getSelectedRecord().setPasswordFormat(AuthPolicy.getFallbackType());
                AbstractStorageManager.getInstance().saveStorage();
            }
        }

        // Reached only when no exception was thrown, so the session password always matches an
        // accepted change.
        SecureSessionStore.store(newPassword);
    }

    /**
     * Computes a security level from weighted checks on the root status, the OS version,
     * the password use, biometrics and the location.
     * @param cfg - The configuration providing the error texts.
     * @param signingSlot Used to tell which slot is being signed with.
     * @return A computed posture value.
     */
    public static byte computeSecurityLevel(ActivationBase cfg, int signingSlot) throws CodedException {
        // Builds three weighted sets from the server config and device state. WeightedVoter
        // reduces them to one byte.
        try {
            // The server config supplies every weight, set weight and minimum version read below.
            TransformMatrix cfgMatrix = ConfigurationManager.getActiveConfig().getAppSettings().getServerConfig();

            Vector<WeightedItem> integrityItems = new Vector<WeightedItem>();
            // Weighted by getSkewY, this item is true when the root status equals 2.
            integrityItems.add(new WeightedItem(FlowManager.getInstance().getRootStatus() == 2, (float) cfgMatrix.getSkewY()));

            String osVersion = PlatformManager.getInstance().getOsVersion();
            boolean lowerVersion;
            float versionWeight = 0;
            // The platform type chooses which config text holds the minimum OS version and which
            // value is its weight. An unknown type adds a false item with weight 0.
            switch (PlatformManager.getInstance().getPlatformType()) {
                case 0:
                    lowerVersion = !TextUtils2.isVersionAtLeast(osVersion, cfgMatrix.getText1());
                    versionWeight = (float) cfgMatrix.getOffsetY();
                    break;
                case 1:
                    lowerVersion = !TextUtils2.isVersionAtLeast(osVersion, cfgMatrix.getText2());
                    versionWeight = (float) cfgMatrix.getOriginX();
                    break;
                case 2:
                    lowerVersion = !TextUtils2.isVersionAtLeast(osVersion,  cfgMatrix.getText4());
                    versionWeight = (float) cfgMatrix.getOriginZ();
                    break;
                case 3:
                    lowerVersion = !TextUtils2.isVersionAtLeast(osVersion,  cfgMatrix.getText3());
                    versionWeight = (float) cfgMatrix.getOriginY();
                    break;
                default:
                    lowerVersion = false;
                    break;
            }

            // The OS version item is added even for unknown platform types, with false and weight
            // 0.
            integrityItems.addElement(new WeightedItem(lowerVersion, versionWeight));

            // Root status and OS version form the integrity set, weighted as a whole by getScaleX.
            WeightedSet integritySet = new WeightedSet(integrityItems, (float)cfgMatrix.getScaleX());

            Vector<WeightedItem> passwordItems = new Vector<WeightedItem>();
            // True when the active device has no counter, meaning no password protects it.
            passwordItems.addElement(new WeightedItem(!AbstractStorageManager.getActiveDevice().hasCounter(), (float) cfgMatrix.getScaleY()));

            // Only weighted when biometrics are available
            if (AbstractBiometricManager.getInstance().isAvailable()) {
                // True when the policy reports that biometrics were not used.
                passwordItems.addElement(new WeightedItem(!AuthPolicy.isBiometricUsed(), (float)cfgMatrix.getTranslateX()));
            }

            WeightedSet passwordSet = new WeightedSet(passwordItems, (float) cfgMatrix.getSkewX());

            Vector<WeightedItem> locationItems = new Vector<WeightedItem>();
            // True when no location was found; location is the only item in its set.
            locationItems.addElement(new WeightedItem(!AbstractGeolocationManager.getInstance().isLocationFound(), (float)cfgMatrix.getOffset()));
            WeightedSet locationSet = new WeightedSet(locationItems, (float) cfgMatrix.getWeight());

            // Three weighted sets vote: device integrity and OS version, password and biometric
            // use, and location.
            return WeightedVoter.vote(integritySet, passwordSet, locationSet);
        }
        catch (WeightingException w) {
            String message = cfg.getText("InternalError").getValue();
            message = TextUtils2.replaceAll(message, "%_ErrorCode_%", Integer.toString(w.getErrorCode()));
            throw new CodedException(message, w);
        }
        catch (Exception e) {
            // Any other exception yields the InternalError text from the activation definition,
            // read with getText rather than getValue, and without a code filled in.
            String message = ConfigurationManager.getActiveConfig().getActivationDefinition().getText("InternalError").getText();
            throw new CodedException("InternalError", message, e);
        }
    }

    /**
     * Constructs a hash-table with the device information of the current device.
     * @return the device information of the selected record.
     */
    public static Hashtable<String, String> getDeviceInfo() {
        // Builds the table for the selected record.
        return buildDeviceInfo(FlowManager.getInstance().getSelectedRecord());
    }

    /**
     * Builds a string table of the serial number, with the sequence number, registration id and
     * user id when present. It adds event counters for each relevant active application, and GMT
     * time plus time shift when any of them is time based.
     */
    public static Hashtable<String, String> buildDeviceInfo(ActivationState state) {
        Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
        // The SDK reads the device and application info from the record's static and dynamic
        // vectors.
        DeviceInfoResponse info = DigipassSdk.getDeviceInfo(state.getStaticVector(), state.getDynamicVector());
        deviceInfo.put("SERIALNUMBER", info.getSerialNumber());

        // The sequence number key is present only when the SDK reports one.
        if (info.hasSequenceNumber()) {
            deviceInfo.put("SEQUENCENUMBER", Integer.toString(info.getSequenceNumber()));
        }

        // Empty or null registration ids and user ids are left out rather than stored as empty
        // values.
        String identifier = state.getRegistrationId();
        if (!StringUtils.isEmpty(identifier)) {
            deviceInfo.put("IDENTIFIER", identifier);
        }

        String userID = state.getUserId();
        if (!StringUtils.isEmpty(userID)) {
            deviceInfo.put("USERID", userID);
        }

        // The application list mixes item types; only ActionConfig and TransactionDataSigning
        // entries are examined below.
        List<Object> actions = ConfigurationManager.getActiveConfig().getApplicationList().getItems();

        // Keep track of whether clock smearing correction must be enabled.
        boolean addedCsTimeShift = false;
        // For multi-device activation with a binding entry, every active SDK application counts,
        // whether configured or not, and counters are keyed by the SDK application index.
        if (AuthPolicy.isMultiDeviceActivation() && AuthPolicy.hasBindingEntry()) {
            for (DeviceInfoResponse.SdkApplication app : info.getApplications()) {
                if (app.isActive()) {
                    if (app.isTimeBased()) {
                        addedCsTimeShift = true;
                    }
                    if (app.isEventBased()) {
                        deviceInfo.put("APPCOUNTER_" + (int) app.getIndex(), Long.toString(app.getEventCounter()));
                    }
                }
            }
        }
        else {
            // Otherwise only configured actions that the policy accepts (and, for plain actions,
            // that are visible) contribute.
            for (int i = 0; i < actions.size(); i++) {
                if(actions.get(i) instanceof ActionConfig) {
                    ActionConfig actionCfg = (ActionConfig) actions.get(i);
                    if (AuthPolicy.isActionValid(actionCfg) && actionCfg.isVisible()) {
                        // Action indexes are 1-based: index 1 reads array element 0. An index of 0
                        // or beyond the array would throw.
                        DeviceInfoResponse.SdkApplication appInfo = info.getApplications()[actionCfg.getIndex() - 1];
                        if (appInfo != null && appInfo.isActive()) {
                            if (appInfo.isTimeBased()) {
                                addedCsTimeShift = true;
                            }
                            if (appInfo.isEventBased()) {
                                // The counter is looked up by matching the application's own
                                // index, not by array position.
                                deviceInfo.put("APPCOUNTER_" + actionCfg.getIndex(), Long.toString(getAppCounter(info, actionCfg.getIndex())));
                            }
                        }
                    }
                }
                else if (actions.get(i) instanceof TransactionDataSigning) {
                    TransactionDataSigning transactionCfg = (TransactionDataSigning) actions.get(i);
                    if (AuthPolicy.isFieldValid(transactionCfg)) {
                        // A transaction signing entry names two applications, by pending count and
                        // selected index, both 1-based. Both must be active before either counter
                        // is added.
                        DeviceInfoResponse.SdkApplication appInfo1 = info.getApplications()[transactionCfg.getPendingCount() - 1];
                        DeviceInfoResponse.SdkApplication appInfo2 = info.getApplications()[transactionCfg.getSelectedIndex() - 1];
                        if (appInfo1 != null && appInfo1.isActive() &&
                                appInfo2 != null && appInfo2.isActive()) {
                            // Either application being time based is enough to add the time
                            // fields.
                            if (appInfo1.isTimeBased() || appInfo2.isTimeBased()) {
                                addedCsTimeShift = true;
                            }
                            if (appInfo1.isEventBased()) {
                                deviceInfo.put("APPCOUNTER_" + transactionCfg.getPendingCount(), Long.toString(getAppCounter(info, transactionCfg.getPendingCount())));
                            }
                            if (appInfo2.isEventBased()) {
                                deviceInfo.put("APPCOUNTER_" + transactionCfg.getSelectedIndex(), Long.toString(getAppCounter(info, transactionCfg.getSelectedIndex())));
                            }
                        }
                    }
                }
            }
        }

        // Add clock smearing correction if necessary.
        if (addedCsTimeShift) {
            // GMT time and time shift are added only when at least one included application is
            // time based.
            deviceInfo.put("GMTTIME", Long.toString(info.getGmtTime()));
            deviceInfo.put("CSTIMESHIFT", String.valueOf(FlowManager.getInstance().getTimeShift()));
        }

        return deviceInfo;
    }

    /**
     * Returns the event counter of the application whose index equals appId, or 0 if none matches;
     * with duplicates, the last match wins.
     */
    private static long getAppCounter(DeviceInfoResponse info, int appId) {
        long counter = 0;
        for (int i = 0; i < info.getApplications().length; i++) {
            DeviceInfoResponse.SdkApplication app = info.getApplications()[i];
            if (app.getIndex() == appId) {
                counter = app.getEventCounter();
            }
        }

        return counter;
    }

    /**
     * Computes a time shift from a server time given in milliseconds, stores it in FlowManager and
     * saves storage.
     */
    public static void synchronizeTime(long synchronizationTime) throws CodedException {
        long timeShift;
        // The SDK gets seconds; integer division drops the remainder, so 5999 ms becomes 5.
        timeShift = DigipassSdk.computeTimeShift(synchronizationTime / 1000);


        FlowManager.getInstance().setTimeShift(timeShift);

        // Saving makes the new shift last beyond the current flow.
        AbstractStorageManager.getInstance().saveStorage();
    }

    /**
     * Derives an activation message for the given record with that record's request key. Any
     * nonzero SDK code returns null instead of throwing, and the record's vector is not written
     * back here.
     */
    public static ActivationMessage deriveKey(ActivationState record, String password) throws CodedException {
        ActivationResult result = DigipassSdk.deriveKey(record.getStaticVector(), record.getDynamicVector(),
                password, (byte) 1, AbstractKeyManager.getInstance().getKeyForRequest(record));
        return result.getReturnCode() == 0 ? result.getActivationMessage() : null;
    }

    /**
     * Creates a message for an exception by converting an
     * SdkStatus object into a message.
     *
     * @param response
     *            - The response object to parse.
     * @return The error code name and the error message.
     * @throws CodedException - if existing exception is relayed through other methods
     */
    public static NamedPair createErrorResult(SdkStatus response) throws CodedException {
        // Without an active configuration there are no texts, so a fixed English message with the
        // code filled in is returned and the code name is null.
        if (ConfigurationManager.getActiveConfig() == null) {
            String msg = "An internal error occurred with code : %_ErrorCode_%.";
            msg = TextUtils2.replaceAll(msg, "%_ErrorCode_%", Integer.toString(response.getReturnCode()));
            return new NamedPair(null, msg);
        }

        // With a configuration, the activation definition supplies the texts; type 0, no
        // activation data and index 0 are used.
        return createErrorResultDetailed(ConfigurationManager.getActiveConfig().getActivationDefinition(), response, false, (byte) 0, null, 0);
    }

    /**
     * Wraps a raw code in an SdkStatus so the type can select among message families.
     */
    public static NamedPair createErrorResultForStatus(ActivationBase cfg, int response, byte type) throws CodedException {
        return createErrorResultDetailed(cfg, new SdkStatus(response), false, type, null, 0);
    }

    /**
     * Wraps a raw code so the index selects the slot for texts that need slot data.
     */
    public static NamedPair createErrorResultForIndex(ActivationBase cfg, int response, int index) throws CodedException {
        return createErrorResultWithIndex(cfg, new SdkStatus(response), index);
    }

    /**
     * Wraps a raw code for the path that copes with a missing configuration.
     */
    public static NamedPair createErrorResultForCode(int result) throws CodedException {
        return createErrorResult(new SdkStatus(result));
    }

    /**
     * Uses type 0 and no activation data, so device data comes from the active device.
     */
    public static NamedPair createErrorResultWithIndex(ActivationBase cfg, SdkStatus response, int index) throws CodedException {
        return createErrorResultDetailed(cfg, response, false, (byte) 0, null, index);
    }

    /**
     * Maps an SDK return code to a configured text and its key, which also serves as the error
     * code name. The flags and type choose between variants of a text, and activationData plus
     * index pick the device and slot for placeholder values.
     */
    private static NamedPair createErrorResultDetailed(ActivationBase cfg, SdkStatus response,
                                                 boolean isPasswordValidation, byte type, String activationData, int index) throws CodedException {
        String message = null;
        String errorCodeName = null;
        try {
            switch (response.getReturnCode()) {
                // -4524 forces the password wording and then falls through to -4023's handling.
                case -4524:
                    isPasswordValidation = true;
                    // falls through
                case -4023:
                    if (isPasswordValidation) {
                        message = cfg.getText("ActivationPasswordInvalid").getValue();
                        errorCodeName = "ActivationPasswordInvalid";
                    } else {
                        message = cfg.getText("ActivationCodeInvalid").getValue();
                        errorCodeName = "ActivationCodeInvalid";
                    }
                    break;

                case -4077:
                    message = cfg.getText("MultiDeviceInstanceActivationMessageDeviceIdIncorrect").getValue();
                    errorCodeName = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
                    break;

                case -4076:
                    message = cfg.getText("MultiDeviceInstanceActivationMessageLicenseIncorrect").getValue();
                    errorCodeName = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
                    break;

                case -4074:
                    message = cfg.getText("MultiDeviceLicenseActivationMessageGroupIncorrect").getValue();
                    errorCodeName = "MultiDeviceLicenseActivationMessageGroupIncorrect";
                    break;

                // The type picks the message family: 0 and 1 the two multi-device activation
                // kinds, 3 transaction and 2 deactivation, per the text keys used.
                case -4071:
                    if (type == 0) {
                        message = cfg.getText("MultiDeviceLicenseActivationMessageSignatureNotValid").getValue();
                        errorCodeName = "MultiDeviceLicenseActivationMessageSignatureNotValid";
                    } else if (type == 1) {
                        message = cfg.getText("MultiDeviceInstanceActivationMessageSignatureNotValid").getValue();
                        errorCodeName = "MultiDeviceInstanceActivationMessageSignatureNotValid";
                    } else if (type == 3) {
                        message = cfg.getText("TransactionMessageSignatureNotValid").getValue();
                        errorCodeName = "TransactionMessageSignatureNotValid";
                    } else if (type == 2){
                        message = cfg.getText("DeactivateMessageSignatureNotValid").getValue();
                        errorCodeName = "DeactivateMessageSignatureNotValid";
                    }
                    break;

                // Three codes share one text per type, using the same type mapping as -4071.
                case -4070:
                case -4069:
                case -4068:
                    if (type == 0) {
                        message = cfg.getText("MultiDeviceLicenseActivationMessageImageNotValid").getValue();
                        errorCodeName = "MultiDeviceLicenseActivationMessageImageNotValid";
                    } else if (type == 1) {
                        message = cfg.getText("MultiDeviceInstanceActivationMessageImageNotValid").getValue();
                        errorCodeName = "MultiDeviceInstanceActivationMessageImageNotValid";
                    } else if (type == 3) {
                        message = cfg.getText("TransactionMessageImageNotValid").getValue();
                        errorCodeName = "TransactionMessageImageNotValid";
                    } else if (type == 2) {
                        message = cfg.getText("DeactivateMessageNotValid").getValue();
                        errorCodeName = "DeactivateMessageNotValid";
                    }
                    break;

                case -4065:
                    message = cfg.getText("DataFieldsNotContiguous").getValue();
                    errorCodeName = "DataFieldsNotContiguous";
                    break;

                case -4063:
                    message = cfg.getText("TokenDerivationNotSupported").getValue();
                    errorCodeName = "TokenDerivationNotSupported";
                    break;

                case -4044:
                    message = cfg.getText("DataFieldsCharactersInvalid").getValue();
                    errorCodeName = "DataFieldsCharactersInvalid";
                    break;

                case -4035:
                    // The minimum comes from the first data field of the slot at index, on the
                    // device resolved from activationData or the active device.
                    byte challengeMin = resolveDevice(cfg, activationData, index).findSlot(index).getDataFieldMinLengths()[0];
                    message = cfg.getText("ChallengeTooShort").getValue();
                    message = TextUtils2.replaceAll(message, "%_MinLength_%", Integer.toString(challengeMin));
                    errorCodeName = "ChallengeTooShort";
                    break;

                case -4030:
                    message = cfg.getText("ApplicationLocked").getValue();
                    errorCodeName = "ApplicationLocked";
                    break;

                case -4029:
                    message = cfg.getText("PasswordWrong").getValue();
                    errorCodeName = "PasswordWrong";
                    break;

                case -4028:
                    message = cfg.getText("PasswordWeak").getValue();
                    errorCodeName = "PasswordWeak";
                    break;

                case -4026:
                    // The minimum password length is the value from getPasswordMinLength, the same
                    // source validatePassword and changePassword use.
                    int min = resolveDevice(cfg, activationData, index).getPasswordMinLength();
                    // For example, a device minimum of 6 fills %_MinLength_% with "6".
                    message = cfg.getText("PasswordTooShort").getValue();
                    message = TextUtils2.replaceAll(message, "%_MinLength_%", Integer.toString(min));
                    errorCodeName = "PasswordTooShort";
                    break;

                case -4025:
                    message = cfg.getText("PasswordEmpty").getValue();
                    errorCodeName = "PasswordEmpty";
                    break;

                case -4021:
                case -4015:
                    message = cfg.getText("EventReactivationCounterIncorrectFormat").getValue();
                    errorCodeName = "EventReactivationCounterIncorrectFormat";
                    break;

                case -4020:
                case -4014:
                    message = cfg.getText("EventReactivationCounterIncorrectLength").getValue();
                    errorCodeName = "EventReactivationCounterIncorrectLength";
                    break;

                case -4019:
                    message = cfg.getText("ActivationDataIncorrectFormat").getValue();
                    errorCodeName = "ActivationDataIncorrectFormat";
                    break;

                case -4018:
                    message = cfg.getText("ActivationDataIncorrectLength").getValue();
                    errorCodeName = "ActivationDataIncorrectLength";
                    break;

                case -4016:
                    message = cfg.getText("EventReactivationCounterInvalid").getValue();
                    errorCodeName = "EventReactivationCounterInvalid";
                    break;

                case -4013:
                    // The same code yields activation data wording during password validation and
                    // activation code wording otherwise; -4012 follows the same rule.
                    if (isPasswordValidation) {
                        message = cfg.getText("ActivationDataIncorrectFormat").getValue();
                        errorCodeName = "ActivationDataIncorrectFormat";
                    } else {
                        message = cfg.getText("ActivationCodeIncorrectFormat").getValue();
                        errorCodeName = "ActivationCodeIncorrectFormat";
                    }
                    break;

                case -4012:
                    if (isPasswordValidation) {
                        message = cfg.getText("ActivationDataIncorrectLength").getValue();
                        errorCodeName = "ActivationDataIncorrectLength";
                    } else {
                        message = cfg.getText("ActivationCodeIncorrectLength").getValue();
                        errorCodeName = "ActivationCodeIncorrectLength";
                    }
                    break;

                case -4010:
                    message = cfg.getText("SerialNumberIncorrectLength").getValue();
                    errorCodeName = "SerialNumberIncorrectLength";
                    break;

                case -4009:
                    message = cfg.getText("SerialNumberEmpty").getValue();
                    errorCodeName = "SerialNumberEmpty";
                    break;

                case -4003:
                    message = cfg.getText("StaticVectorIncorrectFormat").getValue();
                    errorCodeName = "StaticVectorIncorrectFormat";
                    break;

                case -4002:
                case -4001:
                    message = cfg.getText("StaticVectorIncorrectLength").getValue();
                    errorCodeName = "StaticVectorIncorrectLength";
                    break;

                // Unlisted codes yield InternalError with the numeric code filled into
                // %_ErrorCode_%.
                default:
                    message = cfg.getText("InternalError").getValue();
                    message = TextUtils2.replaceAll(message, "%_ErrorCode_%", Integer.toString(response.getReturnCode()));
                    errorCodeName = "InternalError";
            }

            // Some texts carry a remaining tries placeholder
            if (message.indexOf("%_RemainingTries_%") != -1) {
                // The remaining-tries count comes from getPinAttemptsLeft on the resolved device, not from
                // an SDK result.
                message = TextUtils2.replaceAll(message, "%_RemainingTries_%", Integer.toString(resolveDevice(cfg, activationData, index).getPinAttemptsLeft()));
            }
        } catch (Exception e) {
            // Any exception while building the text, including one from resolveDevice or a text
            // lookup, is rethrown with its message as the new exception's message.
            throw new CodedException(e.getMessage(), e);
        }

        // The pair holds the text key as its name and the finished message.
        return new NamedPair(errorCodeName, message);
    }

    private static DigipassDevice resolveDevice(ActivationBase cfg, String activationData, int index) throws CodedException {
        DigipassDevice device;
        // Null activation data means the active device. Otherwise the activation data is parsed into
        // a new DigipassDevice.
        if (activationData == null) device = AbstractStorageManager.getActiveDevice();
        else {
            try {
                // The DigipassDevice constructor parses the activation data and signals a bad
                // format with an ErrorCodeException carrying an SDK code.
                device = new DigipassDevice(activationData);
            } catch (ErrorCodeException e) {
                // The nested call passes no activation data, so the error lookup falls back to the active
                // device and cannot recurse further.
                throw new CodedException(createErrorResultWithIndex(cfg, new SdkStatus(e.code), index), e);
            }
        }
        return device;
    }

    /**
     * Uses no activation data, so any device-dependent text comes from the active device.
     */
    public static void throwIfError(ActivationBase cfg, SdkStatus result, boolean isPasswordValidation, int index, byte type) throws CodedException {
        checkResult(cfg, result, isPasswordValidation, null, index, type);
    }

    /**
     * Check if the response status represents an error, and
     * throw a correctly translated CodedException containing
     * a message and error code name if so.
     * @throws CodedException - if there is a problem
     */
    public static void checkResult(ActivationBase cfg, SdkStatus result, boolean isPasswordValidation, String activationData, int index, byte type) throws CodedException {
        // The returned dynamic vector always goes to the selected record, whichever record the
        // call was made for, and only when it is not null.
        if (result.getDynamicVector() != null) {
            FlowManager.getInstance().getSelectedRecord().setDynamicVector(result.getDynamicVector());
        }
        // Storage is saved on success and on failure alike, before any error mapping.
        AbstractStorageManager.getInstance().saveStorage();

        // Only a zero code counts as success; every other code is mapped and thrown.
        if (result.getReturnCode() != 0) {
            throw new CodedException(createErrorResultDetailed(cfg, result, isPasswordValidation, type, activationData, index));
        }
    }

    /**
     * Get the message template of the action, passed through PostdHelper.
     *
     * @param cfg the configuration
     * @return the MessageTemplate.
     */
    public static MessageTemplate getMessageTemplate(ActionConfig cfg) {
        // Starts from copy() of the action's layout, to which appendPostd then adds.
        MessageTemplate msg = cfg.getSettings().getLayout().copy();

        PostdHelper.appendPostd(msg);

        return msg;
    }

    /**
     * Fill a template with the serial number, sequence number, OTP, data fields,
     * challenge and user identifier.
     *
     * @param cfg - The configuration for the selected action.
     * @param otp - The one time password computed so far.
     * @param fields - The data fields of the current action.
     * @return the filled MessageTemplate.
     */
    public static MessageTemplate fillMessageTemplate(ActionConfig cfg, String otp, String[] fields) {
        // Each replacement below runs on the template returned by getMessageTemplate.
        MessageTemplate msg = getMessageTemplate(cfg);
        DigipassDevice activeDevice = AbstractStorageManager.getActiveDevice();
        // The serial number placeholder is filled from getName and the sequence number from
        // getSequenceNumber of the active device.
        TextUtils2.replaceInValues(msg, "%_SerialNumber_%", activeDevice.getName());
        // The sequence number comes from the active device as a decimal string.
        TextUtils2.replaceInValues(msg, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveDevice().getSequenceNumber()));
        TextUtils2.replaceInValues(msg, "%_OTP_%", otp);
        // Field i fills PlaceholderTokens.tokens[i], so fields may not outnumber the tokens; a
        // null array skips this step.
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                TextUtils2.replaceInValues(msg, PlaceholderTokens.tokens[i], fields[i]);
            }
        }

        // For fixed-length slots the first field also fills %_Challenge_%, which requires a
        // non-null fields array with at least one entry.
        if (AuthPolicy.isSlotFixedLength(activeDevice, cfg.getIndex())) {
            TextUtils2.replaceInValues(msg, "%_Challenge_%", fields[0]);
        }

        // Insert the user identifier, if any
        String identifier = FlowManager.getInstance().getSelectedRecord().getUserId();
        // The user identifier placeholder stays in the template when the record has no user id.
        if (!StringUtils.isEmpty(identifier)) {
            TextUtils2.replaceInValues(msg, "%_UserIdentifier_%", identifier);
        }

        // The caller gets the filled template with any unfilled placeholders left in place.
        return msg;

    }

}
