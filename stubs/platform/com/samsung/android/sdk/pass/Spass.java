package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung Pass SDK's Spass (not served by any package registry reached here): the
 * phone's Samsung fingerprint sensor. Like any phone that is not a Samsung one, it has no such
 * sensor, so {@link #initialize} throws {@link SsdkUnsupportedException}, unless a test's own call
 * to {@link #setSensor} says the device has one.
 */
public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    static boolean sensorPresent = false;
    static boolean fingerRegistered = false;

    private boolean initialized = false;

    /** The device the stand-in plays: whether it has the sensor and a finger enrolled on it. */
    public static void setSensor(boolean present, boolean enrolled) {
        sensorPresent = present;
        fingerRegistered = present && enrolled;
        SpassFingerprint.running = null;
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (!sensorPresent) {
            throw new SsdkUnsupportedException("This device does not support Spass.",
                    SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int type) {
        if (!initialized) {
            throw new IllegalStateException("initialize() is not called.");
        }
        return type == DEVICE_FINGERPRINT && sensorPresent;
    }
}
