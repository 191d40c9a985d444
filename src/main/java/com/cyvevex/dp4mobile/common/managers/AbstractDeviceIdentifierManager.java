package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;

import java.nio.charset.StandardCharsets;

/**
 * Gives the device identifier sent to the server (%_DeviceIdentifier_%): the upper-case hex of
 * SHA-256(seed text followed by the device's default key), cut to the subclass's length. The same
 * device and seed give the same identifier on every run.
 */
public abstract class AbstractDeviceIdentifierManager {

    /**
     * The singleton instance for this class.
     */
    protected static AbstractDeviceIdentifierManager instance;

    /**
     * The identifier of the last generateIdentifier; null before it.
     */
    private String identifier;

    /**
     * Static method to get the instance of the singleton.
     * @return The AbstractDeviceIdentifierManager instance of the singleton.
     */
    public static AbstractDeviceIdentifierManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("AbstractDeviceIdentifierManager not initialized");
        return instance;
    }

    /**
     * Computes the identifier again from the seed and the current default key.
     */
    public void generateIdentifier() throws CodedException {
        String material = getSeedText() + AbstractKeyManager.getInstance().getDefaultKey();
        CryptoResult hash = StringUtils.hash((byte) 2, material.getBytes(StandardCharsets.UTF_8));
        if (hash.getReturnCode() != 0)
            throw new CodedException(PasswordManager.createErrorResultForCode(hash.getReturnCode()));
        identifier = StringUtils.bytesToHex(hash.getOutput()).substring(0, getIdentifierLength());
    }

    /**
     * @return the identifier, computed on first use.
     */
    public String getIdentifier() throws CodedException {
        if (identifier == null)
            generateIdentifier();
        return identifier;
    }

    /**
     * @return the number of characters of the identifier (at most 64).
     */
    protected abstract int getIdentifierLength();

    protected abstract String getSeedText() throws CodedException;
}
