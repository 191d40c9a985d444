package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.messages.parsing.CredentialImageParser;
import com.cyvevex.messages.parsing.TransactionData;
import com.cyvevex.b.errors.OtpException;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;

import java.util.Map;

public class MessageHelper {
    /**
     * Generate an OTP from the parameters.
     */
    public static CredentialPair authenticateAndGenerate(String input, ActivationBase application, ActivationMessage message,
                                            int slot, boolean overDraft) throws CodedException, ProcessException {
        // Biometric verification runs only when the policy uses the device and no secure session
        // is active. Otherwise the passed input is used unchanged.
        if (AuthPolicy.isBiometricUsed() && !SecureSessionStore.isActive()) {
            String descriptionMessage = null;
            String failureMessage = null;

            // Mode 0 uses the fingerprint texts, any other mode the face texts.
            if (AuthPolicy.getMode() == 0) {
                descriptionMessage = application.getText("BiometricFingerprintRecognitionDescriptionMessage").getText();
                failureMessage = application.getErrorTemplate("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            } else {
                descriptionMessage = application.getText("BiometricFaceRecognitionDescriptionMessage").getText();
                failureMessage = application.getErrorTemplate("BiometricFaceRecognitionAuthenticationFailed").getText();
            }

            Map.Entry<Integer, String> result = AbstractBiometricManager.getInstance()
                    .verifyBiometric(descriptionMessage, AuthPolicy.getMode(),
                                     application.getButtonLabel("Cancel").getText(), failureMessage);
            // Key 1 throws failureMessage when StringUtils.isEmpty accepts the value, and the value itself otherwise.
            // Key 2 throws ProcessException, which callers answer by rechecking the screen.
            if (result.getKey() == 1) {
                if (StringUtils.isEmpty(result.getValue())) {
                    throw new CodedException(failureMessage);
                }

            throw new CodedException(result.getValue());
            } else if (result.getKey() == 2) {
                throw new ProcessException();
            }

            DigipassDevice device = AbstractStorageManager.getActiveDevice();
            // The typed input is replaced by the biometric data for the active device's name and
            // stored for the session.
            input = AbstractBiometricManager.getInstance().getBiometricData(device.getName());
            SecureSessionStore.store(input);
        }

        return PasswordManager.generateSignedResponse(input, message, slot, application, overDraft);
    }

    /**
     * Build the Bin message whatever the body is crypted or not.
     */
    public static TransactionData buildTransaction(ActivationMessage message, ActivationBase application) throws CodedException {
        String response = resolveMessage(message, application);

        try {
            // Any parse failure is reported as TransactionMessageNotValid.
            return CredentialImageParser.parseTransaction(response);
        } catch (OtpException exception) {
            throw new CodedException("TransactionMessageNotValid",
                    application.getErrorTemplate("TransactionMessageNotValid").getText());
        }
    }

    /**
     * Return the message body, resolved through the password manager when it is encrypted.
     */
    public static String resolveMessage(ActivationMessage message, ActivationBase application) throws CodedException {
        // When message.encrypted is set, the body is resolved through the password manager. Otherwise
        // message.payload is used as is.
        return message.encrypted ? PasswordManager.generateUserResponse(message, application) : message.payload;
    }
}
