package com.cyvevex.dp4mobile.common.managers;

import java.util.Map;

public abstract class AbstractBiometricManager {

	/**
	 * Nothing in this class assigns instance; it is expected to be set by a subclass or other code
	 * in this package before getInstance is used.
	 */
	protected static AbstractBiometricManager instance = null;

	public static AbstractBiometricManager getInstance() {
		// No lazy creation: calling before instance is set throws IllegalStateException instead of
		// returning null.
		if (instance == null) {
			throw new IllegalStateException("AbstractBiometricManager not initialized");
		}
		return instance;
	}

    /**
     * Checks if Biometric sensors are supported on this device.
     * @return true if Biometric sensors are supported, false otherwise.
     */
    public abstract boolean isSupported();

	/**
	 * Checks if Biometric sensors are available and ready to use.
	 * @return true if Biometric sensors are available and ready to use, false otherwise.
	 */
	public abstract boolean isAvailable();

    /**
     * Checks if Biometric sensors are locked.
     * @return true if Biometric sensors are locked, false otherwise.
     */
    public abstract boolean isLocked();

    /**
     * Checks if at least one biometric factor is enrolled on this device.
     * @return true if at least one biometric factor is enrolled, false otherwise.
     */
    public abstract boolean isEnrolled();

    /**
     * The sensor can verify the user now: it is available and holds an enrolled factor.
     */
    public boolean isBiometricAvailable() {
        return isAvailable() && isEnrolled();
    }

    /**
     * Biometric data can be kept for the user: the device supports it and is not locked.
     */
    public boolean isLibraryAvailable() {
        return isSupported() && !isLocked();
    }

    /**
	 * Retrieves biometric data stored under the given alias.
	 */
    public abstract String getBiometricData(String alias);

    /**
     * Stores biometric data under the given alias.
     */
    public abstract void storeBiometric(String data, String alias);

    /**
     * Removes biometric data stored under the given alias.
     */
    public abstract void removeBiometric(String alias);

    /**
     * Verifies the user biometrically.
     * @return an entry containing the result and a message.
     */
    public abstract Map.Entry<Integer, String> verifyBiometric(String message, int mode, String cancelText, String errorMessage);
}
