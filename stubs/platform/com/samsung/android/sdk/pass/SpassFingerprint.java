package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Samsung Pass SDK's SpassFingerprint (not served by any package registry reached
 * here): identification on the sensor that {@link Spass} describes. One identification runs at a
 * time; it ends with {@link IdentifyListener#onFinished} on the main looper, when it is cancelled
 * or when a test's own call to {@link #touch} puts a finger on the sensor.
 */
public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_TIMEOUT_FAILED = 4;
    public static final int STATUS_USER_CANCELLED = 8;
    public static final int STATUS_QUALITY_FAILED = 12;
    public static final int STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE = 13;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;
    public static final int STATUS_OPERATION_DENIED = 51;
    public static final int STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS = 100;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    static IdentifyListener running;

    public SpassFingerprint(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (!Spass.sensorPresent) {
            throw new UnsupportedOperationException("Fingerprint Service is not supported in the platform.");
        }
    }

    public boolean hasRegisteredFinger() {
        return Spass.fingerRegistered;
    }

    public void startIdentify(final IdentifyListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (running != null) {
            throw new SpassInvalidStateException("Identify request is denied because a previous request is still in progress.",
                    SpassInvalidStateException.STATUS_OPERATION_DENIED);
        }
        if (!Spass.fingerRegistered) {
            throw new IllegalStateException("There is no registered finger.");
        }
        running = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onReady();
                listener.onStarted();
            }
        });
    }

    public void cancelIdentify() {
        if (running == null) {
            throw new IllegalStateException("No identify request is in progress.");
        }
        finish(STATUS_USER_CANCELLED);
    }

    /** A finger on the sensor: a registered one or another. Does nothing when nothing identifies. */
    public static void touch(boolean registeredFinger) {
        finish(registeredFinger ? STATUS_AUTHENTIFICATION_SUCCESS : STATUS_AUTHENTIFICATION_FAILED);
    }

    private static void finish(final int status) {
        final IdentifyListener listener = running;
        running = null;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onFinished(status);
                }
            });
        }
    }
}
