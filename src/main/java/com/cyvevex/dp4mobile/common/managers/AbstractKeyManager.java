package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.exception.CodedException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Chooses the device-bound keys of the application and runs its symmetric crypto. A subclass
 * supplies the device identities; the binding name ("device_serial" or another) comes from the
 * application settings of the active profile.
 *
 * Keys by code (the storage chain of AbstractStorageManager.loadStorage and the crypto versions of
 * the legacy stores): 5 = resolveKey(binding), 4 = getDeviceKey(), 3 = getFallbackKey() (null when
 * not available), any other code = getSessionKey().
 * The SDK key of every instance is getKeyForName(binding): getDefaultKey() and
 * getKeyForRequest(record) give the same string, since a token opens only with the key it was
 * activated with.
 *
 * Crypto: the text key becomes the cipher key as the first 16 bytes of its SHA-256 hash; mode is
 * the mechanism of StringUtils' ciphers (2 = triple DES, 3 = AES), used in CTR with a zero counter
 * so that data of any length goes through and keeps its length. encryptData encrypts, decryptData
 * decrypts; executeCryptoCommand decrypts when its flag is set and encrypts otherwise.
 */
public abstract class AbstractKeyManager {

    /**
     * The singleton instance for this class.
     */
    protected static AbstractKeyManager instance;

    /**
     * Static method to get the instance of the singleton.
     * @return The AbstractKeyManager instance of the singleton.
     */
    public static AbstractKeyManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("AbstractKeyManager not initialized");
        return instance;
    }

    /**
     * @return the key of the given code (see the class comment); may be null for code 3.
     */
    public String getKeyByCode(int code) throws CodedException {
        switch (code) {
            case 5:
                return resolveKey(getBindingName());
            case 4:
                return getDeviceKey();
            case 3:
                return getFallbackKey();
            default:
                return getSessionKey();
        }
    }

    /**
     * @return the key handed to the SDK for the instances of this device.
     */
    public String getDefaultKey() throws CodedException {
        return getKeyForName(getBindingName());
    }

    /**
     * @return the SDK key of the given instance: the key it was activated with, the default key.
     */
    public String getKeyForRequest(ActivationState record) throws CodedException {
        return getDefaultKey();
    }

    public byte[] encryptData(byte[] data, String key, byte mode) throws CodedException {
        return crypt(true, data, key, mode);
    }

    public byte[] decryptData(byte[] data, String key, byte mode) throws CodedException {
        return crypt(false, data, key, mode);
    }

    public byte[] executeCryptoCommand(byte[] data, String key, byte mode, boolean decrypt) throws CodedException {
        return crypt(!decrypt, data, key, mode);
    }

    private static byte[] crypt(boolean encrypt, byte[] data, String key, byte mode) throws CodedException {
        CryptoResult hash = StringUtils.hash((byte) 2, key.getBytes(StandardCharsets.UTF_8));
        if (hash.getReturnCode() != 0)
            throw new CodedException(PasswordManager.createErrorResultForCode(hash.getReturnCode()));
        byte[] cipherKey = Arrays.copyOf(hash.getOutput(), 16);
        try {
            CryptoResult result = encrypt ? StringUtils.encrypt(mode, (byte) 3, cipherKey, null, data)
                    : StringUtils.decrypt(mode, (byte) 3, cipherKey, null, data);
            if (result.getReturnCode() != 0)
                throw new CodedException(PasswordManager.createErrorResultForCode(result.getReturnCode()));
            return result.getOutput();
        } finally {
            StringUtils.wipe(cipherKey);
        }
    }

    private static String getBindingName() {
        return ConfigurationManager.getActiveConfig().getAppSettings().getDeviceId();
    }

    /**
     * @return the telephony-based key, or null when it cannot be read.
     */
    protected abstract String getFallbackKey();

    protected abstract String getSessionKey() throws CodedException;

    protected abstract String getDeviceKey() throws CodedException;

    /**
     * @return the device fingerprint chosen by the binding name.
     */
    protected abstract String resolveKey(String keyName) throws CodedException;

    /**
     * @return the device fingerprint for the SDK keys, chosen by the binding name.
     */
    protected abstract String getKeyForName(String keyName) throws CodedException;
}
