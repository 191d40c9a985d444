/*
 * Runs one step of an OTP flow. When a password or challenge is required it shows a challenge
 * screen. Otherwise it may first run a biometric prompt, then generates an OTP and shows it.
 * Replies from the shown screens come back through handleStepCode: screen 19 either finishes or
 * builds an OTP from the entered messages, and screen 24 finishes. Biometric failures show a popup
 * and end the step, while a cancelled prompt only ends the step. Finishing ends the step before
 * reporting success to the FlowManager singleton.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;
import com.cyvevex.dp4mobile.common.screens.TokenDerivationScreen;

import java.util.Map;

public class BiometricActivation extends ActionFlow {
    public BiometricActivation(OperationListener listener) {
        super(listener);
    }

    @Override
    protected void proceed() throws CodedException {
        try {
            if (AuthPolicy.isPasswordRequired() || AuthPolicy.isChallengeRequired()) {
                view.onCompletion(DialogFactory.challengeScreen());
            } else {
                // The derivation screen supplies the localized prompt, error and Cancel texts used
                // below.
                TokenDerivationScreen derivation = ConfigurationManager.getActiveConfig().getSettingsScreen().getTokenDerivationScreen();
                // Stays null when no prompt runs, so generateOtp then receives null biometric
                // data.
                String biometricData = null;

                // The prompt runs only while biometrics are in use and no secure session is
                // active, so an active session skips it.
                if (AuthPolicy.isBiometricUsed() && !SecureSessionStore.isActive()) {
                    String biometricMessage;
                    String errorMessage;
                    // Mode 0 selects the fingerprint texts; any other mode value selects the face
                    // texts.
                    if (AuthPolicy.getMode() == 0) {
                        biometricMessage = derivation.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        errorMessage = derivation.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    } else {
                        biometricMessage = derivation.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                        errorMessage = derivation.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }
                    Map.Entry<Integer, String> result = AbstractBiometricManager.getInstance().verifyBiometric(biometricMessage, AuthPolicy.getMode(), derivation.getButton("Cancel").getText(), errorMessage);
                    // Key 1 is a failed check and is thrown with the fingerprint code even in face
                    // mode, which the catch below still matches. An empty returned text falls back
                    // to the localized errorMessage. Key 2 throws ProcessException, which only
                    // ends the step. Any other key continues.
                    if (result.getKey() == 1) {
                        if (StringUtils.isEmpty(result.getValue())) {
                            throw new CodedException("BiometricFingerprintRecognitionAuthenticationFailed", errorMessage);
                        } else {
                            throw new CodedException("BiometricFingerprintRecognitionAuthenticationFailed", result.getValue());
                        }
                    } else if (result.getKey() == 2) {
                        throw new ProcessException();
                    }

                    DigipassDevice device = AbstractStorageManager.getActiveDevice();
                    // Data is read only after a passed prompt and is looked up by the active
                    // device's name.
                    biometricData = AbstractBiometricManager.getInstance().getBiometricData(device.getName());
                }
                String response = PasswordManager.generateOtp(biometricData, null);
                view.onCompletion(DialogFactory.resultFromStringScreen(response));
            }
        } catch (CodedException ce) {
            // Only the two biometric failure codes become a popup plus endStep; every other
            // CodedException propagates to the caller of proceed.
            if ("BiometricFingerprintRecognitionAuthenticationFailed".equals(ce.getCode()) || "BiometricFaceRecognitionAuthenticationFailed".equals(ce.getCode())) {
                view.onResponse(PopupFactory.messageFromItem(ce));
                endStep();
            } else {
                throw ce;
            }
        } catch (ProcessException e) {
            endStep();
        }
    }

    @Override
    public void handleStepCode(int key) {
        try {
            // The state is the id of the screen shown; any other id is ignored.
            switch (view.getState()) {
                case 19:
                    handleOtpCode(key);
                    break;
                case 24:
                    completeFlowFromState();
            }
        } catch (CodedException ce) {
            // Failures from OTP generation only show a popup; the step is not ended here.
            view.onResponse(PopupFactory.messageFromItem(ce));
        }
    }

    @Override
    protected void confirm() {
        completeFlow();
    }

    @Override
    public void onResultCode(int resultCode) {
    }

    private void completeFlow() {
        // The step is ended before success is reported.
        endStep();
        FlowManager.getInstance().sendSuccess();
    }

    private void handleOtpCode(int key) throws CodedException {
        // Key 0 finishes; any other key builds an OTP from the messages for codes 2 and 11 and
        // shows it.
        if (key == 0) {
            completeFlow();
        } else {
            String otp = PasswordManager.generateOtp(view.getMessageForCode(2), view.getMessageForCode(11));
            view.onCompletion(DialogFactory.resultFromStringScreen(otp));
        }
    }

    private void completeFlowFromState() {
        completeFlow();
    }
}
