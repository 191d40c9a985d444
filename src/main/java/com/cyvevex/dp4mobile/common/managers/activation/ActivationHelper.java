package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.LengthRange;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlow;

import java.util.List;

/**
 * Helper class used by activation service
 */
public abstract class ActivationHelper {
    /**
     * Save the activation data
     * 
     * @param activationData activation data
     * @param password password
     * @throws CodedException exception
     */
    protected static void saveActivationData(byte[] activationData, String password) throws CodedException {
        // The key is first set from the activation bytes. If the record still reports a null key
        // afterwards, the active device's name is stored instead, so the record is never saved
        // without a key.
        FlowManager.getInstance().getSelectedRecord().setDynamicVector(activationData);
        FlowManager.getInstance().getSelectedRecord().setStaticVector(ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector());
        if (FlowManager.getInstance().getSelectedRecord().getName() == null) {
            FlowManager.getInstance().getSelectedRecord().setName(AbstractStorageManager.getActiveDevice().getName());
        }
        // Storage is persisted before the session password is touched. If saveStorage throws, the
        // session store keeps its previous content.
        AbstractStorageManager.getInstance().saveStorage();

        // clear the stored password if empty, else store it
        if (StringUtils.isEmpty(password)) {
            // A null or empty password clears any earlier session password rather than leaving the
            // old one in place.
            SecureSessionStore.clear();
        } else {
            SecureSessionStore.store(password);
        }
    }

    /**
     * Verify the activation data is consistent with the current device
     * 
     * @param activationData activation data
     * @return verified or not
     */
    protected static boolean verifyActivationData(String activationData) {
        // get the stored or current activation data
        final String localData = ConfigurationManager.getActiveConfig().getActivationDefinition().getName();
        // currentDp stays null when the configuration has no definition name and the record has no
        // data. The empty check below then accepts the server data unverified.
        byte[] currentDp = null;
        if (localData != null) {
            // localData is hex with two characters per byte, so "0A1B" gives 2 bytes. With an odd
            // length, integer division drops the trailing character.
            currentDp = new byte[localData.length() / 2];
            System.arraycopy(StringUtils.hexToBytes(localData), 0, currentDp, 0, currentDp.length);
        } else if (FlowManager.getInstance().getSelectedRecord().getStaticVector() != null) {
            currentDp = new byte[FlowManager.getInstance().getSelectedRecord().getStaticVector().length];
            System.arraycopy(FlowManager.getInstance().getSelectedRecord().getStaticVector(), 0, currentDp, 0,
                            currentDp.length);
        }
        // no local data
        if (StringUtils.isEmpty(currentDp)) {
            // no data was stored, can not verify
            // trust the server
            return true;
        }
        // the data cannot contain the new activation data
        if ((currentDp.length * 2) > activationData.length()) {
            // Compares hex lengths. A 20-byte currentDp needs at least 40 hex characters from the
            // server, or the substring below would have nothing to compare.
            return false;
        }

        // The device is built from the local bytes only to locate its data field and name. Both
        // positions are then applied to the server string too, so both strings must share the same
        // layout up to there.
        DigipassDevice currentDigipassDevice = new DigipassDevice(currentDp);

        // the current data
        String currentFormattedData = StringUtils.bytesToHex(currentDp);
        // the activation data sent by the server
        String newFormattedData = activationData.substring(0, currentFormattedData.length());

        // The name prefix is 3 characters, which gives 6 hex characters, hence the +6 below. The
        // +32 skips 32 hex characters (16 bytes) starting at the data field.
        String dataHex = StringUtils.bytesToHex(currentDigipassDevice.getData());
        String namePrefixHex = StringUtils.bytesToHex(currentDigipassDevice.getName().substring(0, 3).getBytes());
        int dataIndex = currentFormattedData.indexOf(dataHex);
        int namePrefixIndex = currentFormattedData.indexOf(namePrefixHex);
        // Removes the two regions in position order so every substring bound increases. For
        // example, name at 10 and data at 40 keeps [0,10), [16,40) and [72,end).
        if (namePrefixIndex < dataIndex) {
            currentFormattedData = currentFormattedData.substring(0, namePrefixIndex)
                            + currentFormattedData.substring(6 + namePrefixIndex, dataIndex)
                            + currentFormattedData.substring(32 + dataIndex);
            newFormattedData = newFormattedData.substring(0, namePrefixIndex)
                            + newFormattedData.substring(6 + namePrefixIndex, dataIndex)
                            + newFormattedData.substring(32 + dataIndex);
        } else {
            // Here the data field comes first. With data at 10 and name at 60, it keeps [0,10),
            // [42,60) and [66,end).
            currentFormattedData = currentFormattedData.substring(0, dataIndex)
                            + currentFormattedData.substring(32 + dataIndex, namePrefixIndex)
                            + currentFormattedData.substring(6 + namePrefixIndex);
            newFormattedData = newFormattedData.substring(0, dataIndex)
                            + newFormattedData.substring(32 + dataIndex, namePrefixIndex)
                            + newFormattedData.substring(6 + namePrefixIndex);
        }

        // all elements except the data and the name prefix should match
        return currentFormattedData.equals(newFormattedData);
    }

    /**
     * Checks if the possible serial number is not already activated.
     * 
     * @param serialNumber possible serial to check
     * @param activation activation providing the error messages
     * @throws CodedException if the serial number is already activated
     */
    public static void checkSerialNotActivated(String serialNumber, ActivationBase activation) throws CodedException {
        if (isSerialActivatedElsewhere(serialNumber)) {
            throw new CodedException("SerialNumberAlreadyActivated",
                            activation.getMessage("SerialNumberAlreadyActivated").getText());
        }
    }

    /**
     * Checks if the counter passed in parameter is already activated.
     *
     * @param serialNumber serial number to check
     * @return true if the serial number is already activated
     */
    public static boolean isSerialActivatedElsewhere(String serialNumber) {
        // The selected record is excluded by its index. With no selected record the index is -1,
        // so every stored activation is compared.
        final List<ActivationState> allActivations = AbstractStorageManager.getInstance().getState().getActivations();

        final ActivationState currentActivation = FlowManager.getInstance().getSelectedRecord();
        final int currentActivationIndex = currentActivation == null ? -1 : allActivations.indexOf(currentActivation);

        boolean found = false;
        int index = 0;
        // Stops at the first match. Records for which createDevice returns null are skipped, and
        // compareTo() == 0 means an exact string match.
        while (index < allActivations.size() && !found) {
            if (index != currentActivationIndex) {
                final ActivationState activation = allActivations.get(index);
                DigipassDevice dp = AbstractStorageManager.createDevice(activation);
                if (dp != null && serialNumber.compareTo(dp.getName()) == 0) {
                    found = true;
                }
            }
            index++;
        }
        return found;
    }

    /**
     * Validate the challenge against the policies defined in the activation.
     * 
     * @param digipassDevice DigipassDevice
     * @param challengeInput challengeInput
     * @throws CodedException exception
     */
    public static void validateChallenge(DigipassDevice digipassDevice, String challengeInput) throws CodedException {
        // Challenge rules apply only when the device has a valid slot that can be used. Otherwise
        // any input, including empty, passes.
        if (!AuthPolicy.hasValidSlot(digipassDevice) || !AuthPolicy.canUseSlot(digipassDevice)) {
            // no need to validate challenge
            return;
        }
        final ActivationFlow currentFlow = (ActivationFlow) FlowManager.getInstance().getCurrentStep();
        final PostActivation postActivationData = currentFlow.activationInfo.getPostActivation();
        final int retryCount = postActivationData.getRetryCount();
        // Emptiness is checked before length, so an empty challenge always reports ChallengeEmpty
        // even if the minimum is 0.
        if (StringUtils.isEmpty(challengeInput)) {
            throw new CodedException("ChallengeEmpty", postActivationData.getMessage("ChallengeEmpty").getText());
        }

        final int minChallengeLength = LengthRange.getMinLength(retryCount, digipassDevice, 0);
        if (challengeInput.length() < minChallengeLength) {
            // The placeholder in the configured message is replaced by the bound, so
            // "%_MinLength_%" becomes "6" for a minimum of 6.
            String message = TextUtils2.replaceAll(postActivationData.getMessage("ChallengeTooShort").getText(), "%_MinLength_%", Integer.toString(minChallengeLength));
            throw new CodedException("ChallengeTooShort", message);
        }

        final int maxChallengeLength = LengthRange.getMaxLength(retryCount, digipassDevice, 0);
        if (challengeInput.length() > maxChallengeLength) {
            String message = TextUtils2.replaceAll(postActivationData.getMessage("ChallengeTooLong").getText(), "%_MaxLength_%", Integer.toString(maxChallengeLength));
            throw new CodedException("ChallengeTooLong", message);
        }
    }

    /**
     * Validate the entered passwords when the device requires one.
     * 
     * @param currentDigipassDevice device being activated
     * @param passwordInput1 password
     * @param passwordInput2 confirmation password
     * @param activationData activation providing the error messages
     * @throws CodedException if the passwords are not valid
     */
    public static void validatePassword(DigipassDevice currentDigipassDevice, String passwordInput1, String passwordInput2, ActivationBase activationData) throws CodedException {
        // Passwords are checked only when activation is required. Otherwise both inputs are
        // ignored.
        boolean activationRequired = isActivationRequired(currentDigipassDevice);
        if (activationRequired) {
            if (StringUtils.isEmpty(passwordInput1)) {
                // No password has been entered, show an error.
                throw new CodedException("PasswordEmpty", activationData.getMessage("PasswordEmpty").getText());
            }

            // Check number of characters and alphabetical characters entered in password.
            PasswordManager.checkPasswordRulesFor(passwordInput1, "PasswordCharactersNotAlphanumeric", "PasswordCharactersNotNumeric", activationData, false);

            // Passwords do not match, show an error.
            if (AuthPolicy.isPrimaryEnabled() && !passwordInput1.equals(passwordInput2)) {
                // The confirmation is compared only when the primary password is enabled.
                // Otherwise passwordInput2 is never read.
                throw new CodedException("ConfirmationPasswordIncorrect", activationData.getMessage("ConfirmationPasswordIncorrect").getText());
            }
        }
    }

    /**
     * Whether the activation is required or not.
     *
     * @param device device to check
     * @return required or not
     */
    public static boolean isActivationRequired(DigipassDevice device) {
        // A device with a challenge always requires activation.
        if (device.hasChallenge()) {
            return true;
        }
        // Otherwise activation is required only when the policy is not ready, more than one
        // activation is stored, and the first stored one (index 0) is blocked and has a counter.
        if (AuthPolicy.isMultiDeviceActivation()) {
            final List<ActivationState> allActivations = AbstractStorageManager.getInstance().getState().getActivations();
            if (allActivations.size() > 1) {
                DigipassDevice dp = AbstractStorageManager.createDevice(allActivations.get(0));
                if (dp != null && dp.isBlocked() && dp.hasCounter()) {
                    return true;
                }
            }
        }
        return false;
    }
}
// end of class ActivationHelper
