/*
 * Provides biometric checks and storage on top of the auth and secure storage helpers.
 * verifyBiometric shows an authentication dialog and then blocks the calling thread on a lock
 * condition. It stays blocked until ActivationCallback reports through notifyResult, which stores
 * the result and signals it. Stored values live in a secure store named dfmf, opened with a device
 * fingerprint derived from either the serial or the Android ID. openStore falls back to a
 * telephony fingerprint when fingerprint use is enabled, and otherwise deletes the store. Storage
 * failures are swallowed, so reads return null and writes do nothing.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.content.Context;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.auth.AuthCallback;
import com.cyvevex.digipass.sdk.utils.auth.AuthException;
import com.cyvevex.digipass.sdk.utils.auth.AuthHelper;
import com.cyvevex.digipass.sdk.utils.auth.DialogConfig;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage;
import com.cyvevex.digipass.sdk.utils.securestorage.StorageException;
import com.cyvevex.digipass.sdk.utils.fingerprint.DeviceFingerprint;
import com.cyvevex.digipass.sdk.utils.fingerprint.FingerprintException;
import com.cyvevex.digipass.sdk.utils.fingerprint.FingerprintParams;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.utils.SecretCodec;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceStorage extends AbstractBiometricManager {
    private final Context context;
    /**
     * Result of the last verifyBiometric call: 0 success, 1 failure or not enrolled, 2 cancelled or
     * the password chosen instead; the callback writes it through notifyResult.
     */
    private Map.Entry<Integer, String> result;
    /**
     * The lock, condition and resultReady are recreated at the start of each verifyBiometric call
     * and used by notifyResult to hand the result back.
     */
    private Lock lock;
    private Condition condition;
    private boolean resultReady;
    /**
     * One callback instance serves every verifyBiometric call.
     */
    private final ActivationCallback callback;

    private DeviceStorage(Context context) {
        this.context = context;
        callback = new ActivationCallback();
    }

    public static void initialize(Context context) {
        instance = new DeviceStorage(context);
    }

    @Override
    public boolean isEnrolled() {
        try {
            return AuthHelper.hasEnrolledFingerprints(context);
        } catch (AuthException e) {
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            return AuthHelper.isAvailable(context);
        } catch (AuthException e) {
            return false;
        }
    }

    @Override
    public Map.Entry<Integer, String> verifyBiometric(String prompt, int retries, String cancel, String usePassword) {

        // Starts as failure, so an unenrolled device or an exception before any callback returns
        // code 1 with no message.
        result = new AbstractMap.SimpleEntry<>(1, null);

        if (!isEnrolled()) {
            return result;
        }

        resultReady = false;
        // Created before authenticate, so a callback that fires at once still finds a lock and
        // condition to signal.
        lock = new ReentrantLock();
        condition = lock.newCondition();

        // Create a dialog instance and execute the asynchronous task
        try {

            // Configure the dialog
            DialogConfig config = new DialogConfig.Builder(context)
                    .setTitle(prompt)
                    .setCancelText(cancel)
                    .setHintText(usePassword)
                    .build();

            // Launch the dialog
            AuthHelper.authenticate(
                    callback,
                    DPMobileApplication.getCurrentActivity(),
                    config);

            // Wait for inputs
            lock.lock();
            // The flag is rechecked because await can wake without a signal, and if the callback
            // already ran the flag is true and no wait happens.
            while (!resultReady) {
                condition.await();
            }

        } catch (AuthException | InterruptedException ignored) {
        } finally {
            // The lock is held only if authenticate returned and lock() ran, so an AuthException
            // from building or launching the dialog skips the unlock.
            if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        // Return the result of the manager execution
        return result;
    }

    @Override
    public String getBiometricData(String key) {
        SecureStorage storage = openStore();
        if (storage == null) {
            return null;
        }
        // A StorageException gives null, the same as a store that could not be opened.
        try {
            return storage.getString(key);
        } catch (StorageException ignored) {
            return null;
        }
    }

    @Override
    public void storeBiometric(String key, String data) {
        SecureStorage storage = openStore();
        if (storage == null) {
            return;
        }
        try {
            storage.putString(data, key);
            // Persisting after the change writes the store under the serial-derived key;
            // persistKey ignores its own failures.
            persistKey(storage);
        } catch (StorageException ignored) {
        }
    }

    @Override
    public void removeBiometric(String key) {
        SecureStorage storage = openStore();
        if (storage == null) {
            return;
        }
        try {
            storage.remove(key);
            persistKey(storage);
        } catch (StorageException ignored) {
        }
    }

    private SecureStorage openStore() {
        try {
            // The first attempt uses the serial-derived key with the same name and 320 that
            // persistKey passes.
            return SecureStorage.create(
                    "dfmf",
                    getSerialKey(),
                    320,
                    context);
        } catch (StorageException e) {

            // The storage could not be opened with the serial key
            try {
                // The fallback key is tried only when fingerprint use is enabled; otherwise the
                // store that would not open is deleted and null is returned.
                if (ConfigurationManager.getActiveConfig().getAppSettings().getFingerprintEnabled()) {
                    // Try with the fallback key, then store it again under the serial key
                    SecureStorage storage = SecureStorage.create(
                            "dfmf",
                            getFallbackKey(),
                            320,
                            context);
                    // Persisting under the serial key lets the next open succeed on the first
                    // attempt.
                    persistKey(storage);
                    return storage;
                }
                SecureStorage.deleteStorage("dfmf", context);
            } catch (StorageException | FingerprintException | CodedException e2) {
                try {
                    // If the fallback also fails, the store is deleted, so later calls start with
                    // a new one.
                    SecureStorage.deleteStorage("dfmf", context);
                } catch (StorageException ignored) {
                }
            }
        } catch (FingerprintException | CodedException e) {
        }
        // Reached on every failure path; callers treat null as no storage and do nothing.
        return null;
    }

    /**
     * Uses the same constant input to SecretCodec as getSerialKey, but derives the fingerprint
     * from telephony data.
     */
    private String getFallbackKey() throws CodedException, FingerprintException {
        String key = SecretCodec.process(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91");
        return DeviceFingerprint.fromTelephony(key, context);
    }

    private String getSerialKey() throws CodedException, FingerprintException {
        String key = SecretCodec.process(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91");
        String deviceId = ConfigurationManager.getActiveConfig().getAppSettings().getDeviceId();
        FingerprintParams params = new FingerprintParams(key, context);
        // "device_serial" selects the serial as input, and any other value, including null,
        // selects the Android ID. Switching changes the derived key, so an existing store no
        // longer opens with it.
        if ((deviceId != null) && deviceId.equals("device_serial")) {
            params.setIncludeAndroidId(false);
            params.setIncludeSerial(true);
        } else {
            params.setIncludeAndroidId(true);
            params.setIncludeSerial(false);
        }
        return DeviceFingerprint.compute(params);
    }

    private void persistKey(SecureStorage storage) {
        try {
            // Errors are ignored, so callers cannot tell whether the store was written under the
            // serial key.
            storage.persist(getSerialKey(), 320, context);
        } catch (FingerprintException | StorageException | CodedException ignored) {
        }
    }

    private void notifyResult(int code, String message) {
        // result is written before the lock is released, so the waiting thread, which reacquires
        // the lock after the signal, sees the new entry.
        result = new AbstractMap.SimpleEntry<>(code, message);
        lock.lock();
        resultReady = true;
        // Wakes the thread waiting in verifyBiometric.
        condition.signal();
        lock.unlock();
    }

    @Override
    public boolean isSupported() {
        // Support follows enrollment, so hardware with no enrolled fingerprints is reported as
        // unsupported.
        return isEnrolled();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    private class ActivationCallback implements AuthCallback {
        @Override
        public void onCancel() {
            notifyResult(2, null);
        }

        @Override
        public void onError(int code, String description) {
            // Only this error code passes its description on
            if (code == -5212) {
                notifyResult(1, description);
            } else {
                notifyResult(1, null);
            }
        }

        @Override
        public void onSuccess() {
            notifyResult(0, null);
        }

        @Override
        public void onUsePassword() {
            notifyResult(2, null);
        }

        /**
         * A warning does not call notifyResult, so the waiting thread stays blocked until another
         * event arrives.
         */
        @Override
        public void onWarning(int code, String description) {
        }
    }
}
