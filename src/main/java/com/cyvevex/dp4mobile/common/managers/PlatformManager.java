package com.cyvevex.dp4mobile.common.managers;

/**
 * Tells which platform and OS version the application runs on. A subclass assigns the instance.
 */
public abstract class PlatformManager {

    /**
     * The singleton instance for this class.
     */
    protected static PlatformManager instance;

    /**
     * Static method to get the instance of the singleton.
     * @return The PlatformManager instance of the singleton.
     */
    public static PlatformManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("PlatformManager not initialized");
        return instance;
    }

    /**
     * @return the OS release, e.g. "14".
     */
    public abstract String getOsVersion();

    /**
     * @return the platform type code.
     */
    public abstract int getPlatformType();
}
