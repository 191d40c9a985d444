/*
 * Activates Digipass licenses and instances through the SDK and fills the post-activation request
 * template. generateOtp runs a license activation with the configured static vector and returns
 * the derivation code. authenticate gets the password from the caller or from stored biometric
 * data, validates it, activates the instance against the selected record's vectors, and saves the
 * new dynamic vector with that password. The methods read the shared FlowManager,
 * AbstractStorageManager and AbstractKeyManager singletons, so the selected record and active
 * device must be set before any call. authenticate also casts the current flow step to
 * ActivationController and uses its cancelled flag.
 */
package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ProcessException;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationController;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationSection;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.model.config.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import java.util.List;
import java.util.Map;

public class AuthenticationHelper extends ActivationHelper {

    /**
     * Returns the SDK's derivation code after a license activation. If throwIfError throws, the
     * new dynamic vector is never saved.
     */
    public static String generateOtp(ActivationBase section,
            ActivationMessage message) throws CodedException {

        // The SDK receives the flow's root status together with the device data read from storage.
        byte rootStatus = FlowManager.getInstance().getRootStatus();
        ActivationResponse result = DigipassSdk.activateLicense(message,
                ConfigurationManager.getInstance().getActivationDefinition().getStaticVector(),
                AbstractKeyManager.getInstance().getDefaultKey(), rootStatus,
                AbstractStorageManager.getInstance().getState()
                        .getDeviceData(false));
        PasswordManager.throwIfError(section, result, true, 0, (byte) 0);
        // No password exists at this stage, so only the dynamic vector is saved and null is passed
        // for the password.
        saveActivationData(result.getDynamicVector(), null);
        return result.getDerivationCode();
    }

    /**
     * When biometrics are in use, both the given password and the otp are replaced by biometric
     * data, so the caller's values are ignored in that case.
     */
    public static void authenticate(MultiDeviceActivation section,
            ActivationMessage message, String password, String otp,
            String userId) throws CodedException, ProcessException {

        InstanceActivation instance = section.getInstanceActivation();

        DigipassDevice selectedDevice = AbstractStorageManager.getActiveDevice();
        if (AuthPolicy.isBiometricUsed()) {
            String reason, noMatch;
            Map.Entry<Integer, String> result;
            // mode 0 is fingerprint recognition, any other mode face recognition
            if (AuthPolicy.getMode() == 0) {
                reason = instance.getMessage(
                        "BiometricFingerprintRecognitionDescriptionMessage")
                        .getText();
                noMatch = instance.getError(
                        "BiometricFingerprintRecognitionAuthenticationFailed")
                        .getText();
                result = AbstractBiometricManager.getInstance()
                        .verifyBiometric(reason, AuthPolicy.getMode(),
                                instance.getButton("Cancel").getText(), noMatch);
            } else {
                reason = instance.getMessage(
                        "BiometricFaceRecognitionDescriptionMessage").getText();
                noMatch = instance.getError(
                        "BiometricFaceRecognitionAuthenticationFailed")
                        .getText();
                result = AbstractBiometricManager.getInstance()
                        .verifyBiometric(reason, AuthPolicy.getMode(),
                                instance.getButton("Cancel").getText(), noMatch);
            }

            // key 1 reports an error, key 2 aborts the process
            if (result.getKey() == 1) {
                // An empty message from the biometric manager falls back to the configured
                // no-match text for the chosen mode.
                if (StringUtils.isEmpty(result.getValue())) {
                    throw new CodedException(noMatch);
                } else {
                    throw new CodedException(result.getValue());
                }
            } else if (result.getKey() == 2) {
                throw new ProcessException();
            } else {
                // The stored activation states are scanned for the first dual-mode device, and its
                // biometric data is copied to the selected device. If no dual-mode device is
                // found, the selected device's own name is used. The record is flagged as
                // biometric-enabled and biometric-used, and storage is saved so the flags persist.
                if (AuthPolicy.hasReadyFirstDevice()) {
                    // reuse the biometric data of a dual-mode device for the
                    // selected device
                    List<ActivationState> listDevices = AbstractStorageManager
                            .getInstance().getState().getActivationStates();
                    // Default lookup key, used when the loop finds no dual-mode device.
                    String serialNumber = selectedDevice.getName();
                    for (ActivationState state : listDevices) {
                        DigipassDevice device = AbstractStorageManager
                                .createDevice(state);
                        if (device != null && device.isDualMode()) {
                            serialNumber = device.getName();
                            break;
                        }
                    }

                    password = AbstractBiometricManager.getInstance()
                            .getBiometricData(serialNumber);
                    AbstractBiometricManager.getInstance()
                            .storeBiometric(password, selectedDevice.getName());
                    FlowManager.getInstance().getSelectedRecord()
                            .setBiometricEnabled(true);
                    FlowManager.getInstance().getSelectedRecord()
                            .setBiometricUsed(true);
                    AbstractStorageManager.getInstance()
                            .saveStorage();
                } else {
                    password = AbstractBiometricManager.getInstance()
                            .getBiometricData(selectedDevice.getName());
                }
            }
            // Setting otp equal to the biometric password makes the confirmation check in
            // validatePassword compare the value with itself.
            otp = password;
        }

        ActivationController controller = (ActivationController) FlowManager
                .getInstance().getCurrentStep();
        // The flag is reset before validation. A validation failure sets it to true before the
        // exception is rethrown, and the SDK cancel codes below set it too. A value left over from
        // an earlier attempt is therefore never reused.
        controller.cancelled = false;
        try {
            validatePassword(selectedDevice, password, otp,
                    section.getExtraData());
            // With distinct devices, the password must also pass the check on all other activated
            // devices, not only the selected one.
            if (AuthPolicy.hasDistinctDevices()) {
                PasswordManager.verifyPasswordOnAllDevices(password, instance,
                        false);
            }
        } catch (CodedException ex) {
            controller.cancelled = true;
            throw ex;
        }

        // The instance activation uses the selected record's own static and dynamic vectors, not
        // the configuration's static vector that generateOtp uses.
        ActivationResponse response = DigipassSdk.activateInstance(
                FlowManager.getInstance().getSelectedRecord()
                        .getStaticVector(),
                FlowManager.getInstance().getSelectedRecord()
                        .getDynamicVector(), message, password,
                AbstractKeyManager.getInstance().getDefaultKey());

        // these SDK return codes mark the flow as cancelled
        if (response.getReturnCode() == -4027
                || response.getReturnCode() == -4026
                || response.getReturnCode() == -4025
                || response.getReturnCode() == -4028) {
            controller.cancelled = true;
        }
        // The cancelled flag is already set at this point, so the controller sees it even when
        // this call throws.
        PasswordManager.throwIfError(instance, response, true, 0, (byte) 1);
        // The user id is stored only after the SDK succeeded. An empty id leaves the record's
        // existing identifier unchanged.
        if (!StringUtils.isEmpty(userId)) {
            FlowManager.getInstance().getSelectedRecord().setUserIdentifier(userId);
        }
        // Saving the new dynamic vector together with the password ends the activation. Skipping
        // it would leave the record on the old vector.
        saveActivationData(response.getDynamicVector(), password);
    }

    /**
     * Fills a copy of the section's post-activation request template and returns it, so the
     * configured template keeps its placeholders. Without a user id, the UserIdentifier
     * placeholder stays in the text.
     */
    public static MessageTemplate buildRequestTemplate(ActivationSection section,
            String otp, String challenge) {
        PostActivation post = section.getPostActivation();
        // The registration id, serial number and sequence number are always taken from the
        // selected record and the active device, not from parameters.
        MessageTemplate request = post.getResultSettings().getProtectionLimits().copy();

        // Replace the RegistrationIdentifier placeholder by the
        // registration id
        TextUtils2.replaceInValues(request, "%_RegistrationIdentifier_%",
                FlowManager.getInstance().getSelectedRecord().getRegistrationId());

        // Replace SerialNumber placeholder by the serial nummber
        TextUtils2.replaceInValues(request, "%_SerialNumber_%", AbstractStorageManager.getActiveDevice().getName());
        // Replace the UserIdentifier placeholder by the user id
        String userId = FlowManager.getInstance().getSelectedRecord().getUserIdentifier();
        if (!StringUtils.isEmpty(userId)) {
            TextUtils2.replaceInValues(request, "%_UserIdentifier_%", userId);
        }
        // The OTP placeholder is replaced only when the template contains it.
        if (TextUtils2.containsText(request, "%_OTP_%")) {
            TextUtils2.replaceInValues(request, "%_OTP_%", otp);
        }

        if (TextUtils2.containsText(request, "%_CryptoAppIndex_%")) {
            // The application index is written as decimal text, so index 2 becomes "2".
            TextUtils2.replaceInValues(request, "%_CryptoAppIndex_%",
                    Integer.toString(post.getApplicationIndex()));
        }

        // The Challenge placeholder is always replaced. A null or empty challenge clears it to an
        // empty string instead of leaving the placeholder text.
        if (StringUtils.isEmpty(challenge)) {
            TextUtils2.replaceInValues(request, "%_Challenge_%", "");
        } else {
            TextUtils2.replaceInValues(request, "%_Challenge_%", challenge);
        }
        // The active device's sequence number is inserted as decimal text, so sequence number 5
        // becomes "5".
        TextUtils2.replaceInValues(request, "%_SequenceNumber_%",
                Integer.toString(
                        AbstractStorageManager.getActiveDevice().getSequenceNumber()));

        return request;
    }
}
