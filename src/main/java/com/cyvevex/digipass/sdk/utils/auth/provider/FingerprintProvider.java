/*
 * Drives the platform FingerprintManager for one authentication at a time and turns its events
 * into AuthCallback calls with this library's error codes. One shared instance from getInstance is
 * both the AuthProvider that AuthHelper starts and cancels and the FingerprintManager callback, so
 * every run shares its fields. authenticateWithConfig stores the callback, activity and optional
 * dialog, starts capture with a fresh CancellationSignal and shows the dialog. A run ends in
 * onAuthenticationError or onAuthenticationSucceeded, which notify the callback and call
 * resetState, while help and failed-match events only report warnings. Cancel errors owed to runs
 * cancelled earlier are counted and dropped so they do not end a later run.
 */
package com.cyvevex.digipass.sdk.utils.auth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.cyvevex.digipass.sdk.utils.auth.AuthCallback;
import com.cyvevex.digipass.sdk.utils.auth.AuthException;
import com.cyvevex.digipass.sdk.utils.auth.DialogConfig;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

/**
 * Authentication provider for the system fingerprint sensor (SDK 23 and above).
 */
@SuppressWarnings("deprecation")
public final class FingerprintProvider extends FingerprintManager.AuthenticationCallback implements AuthProvider {

    /**
     * Null between runs; each event handler returns early on null, which drops events that arrive
     * after a run has ended.
     */
    private AuthCallback callback = null;
    private static FingerprintProvider instance = null;
    private static final String defaultMessage = StringUtils.decode("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
    private CancellationSignal cancelSignal;
    /**
     * Tells a cancel requested through cancel() apart from one the system raised, which is
     * reported as error -5211 instead.
     */
    private boolean cancelRequested = false;
    private boolean authenticating = false;
    /**
     * Cancel errors still due to runs cancelled before this one started: the platform delivers
     * them here too, after the new run has begun, and they are dropped.
     */
    private int staleCancels = 0;
    private DialogConfig config;
    private FingerprintDialog dialog;
    /**
     * Set by usePassword so that the cancel error that follows reports no onCancel.
     */
    private boolean usePasswordRequested = false;
    private Activity activity;

    private FingerprintProvider() {
    }

    /**
     * The first call creates the shared instance, and later calls return that same one.
     */
    public static FingerprintProvider getInstance() {
        if (instance == null) {
            instance = new FingerprintProvider();
        }

        return instance;
    }

    @Override
    public final void authenticateWithConfig(AuthCallback callback, Activity activity, DialogConfig config) {
        // A cancelled run that has not ended yet still gets its cancel error. Clears anything left
        // by an earlier run before the new callback and activity are stored.
        if (cancelRequested && callback != null) {
            // cancelRequested is still true only if a cancelled run's error has not come yet.
            // Example: run A is cancelled and run B starts before A's error arrives, so the count
            // goes to 1; A's error then brings it back to 0 and B keeps running.
            staleCancels++;
        }
        // Must come before the new callback and activity are stored, because it clears both.
        resetState();
        this.activity = activity;
        this.callback = callback;

        if (config != null) {
            dialog = new FingerprintDialog(this, config);
            this.config = config;
        }
        // Set before capture starts, so AuthHelper's busy check already sees this run.
        authenticating = true;

        // Start fingerprint capture
        cancelSignal = new CancellationSignal();
        FingerprintManager fm = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        // No crypto object is passed, so a success shows only that an enrolled finger matched.
        fm.authenticate(null, cancelSignal, 0, this, null);

        if (dialog != null) {
            dialog.show(activity.getFragmentManager(), "fingerprintFragment");
        }
    }

    @Override
    public final void authenticate(AuthCallback callback, Activity activity) {
        authenticateWithConfig(callback, activity, null);
    }

    @Override
    public final void cancel() {
        // The signal is nulled after use, so a second cancel neither cancels again nor sets
        // cancelRequested.
        if (cancelSignal != null) {
            cancelRequested = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
        // The dialog closes later: its destruction must not cancel a run started meanwhile.
        if (dialog != null) {
            dialog.provider = null;
        }
        dismissDialog();
        authenticating = false;
    }

    @Override
    public final void usePassword() {
        // The flag must be set before dismissing: the dismissal leads to onDestroyView, then
        // cancel, then a cancel error, which checks the flag.
        usePasswordRequested = true;
        dismissDialog();
        callback.onUsePassword();
    }

    @Override
    public final boolean isAuthenticating() {
        return authenticating;
    }

    @Override
    public final void onAuthenticationError(int errMsgId, CharSequence message) {
        // Stale cancels are dropped before anything else, so they neither close the dialog nor
        // touch the current run.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED && staleCancels > 0) {
            staleCancels--;
            return;
        }
        dismissDialog();

        authenticating = false;

        if (callback == null) {
            return;
        }

        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                // A requested cancel becomes onCancel unless the user chose the password, and a
                // system cancel becomes error -5211.
                if (cancelRequested) {
                    // Called because of cancellation asked by the developer.
                    if (!usePasswordRequested) {
                        callback.onCancel();
                    }
                } else {
                    // Called by the system.
                    callback.onError(-5211, message.toString());
                }
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                // Lockout. Too many attempts.
                callback.onError(-5212, message.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                callback.onError(-5211, message.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                callback.onError(-5215, message.toString());
                break;
            // Any other error code ends the run with no callback call.
            default:
                break;
        }
        resetState();
    }

    @Override
    public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // As with errors, events arriving after the run has ended are dropped.
        if (callback == null) {
            return;
        }

        if (dialog != null) {
            // Help leaves capture running; the message shows in the dialog and goes to the
            // callback as warning -5213.
            dialog.showStatus(helpString.toString());
        }

        callback.onWarning(-5213, helpString.toString());

    }

    @Override
    public final void onAuthenticationFailed() {
        if (callback == null) {
            return;
        }
        String failMessage;

        // The hint text from the config, or the default message when the run has no config.
        if (config == null) {
            failMessage = defaultMessage;
        } else {
            failMessage = config.getHintText();
        }

        if (dialog != null) {
            dialog.showStatus(failMessage);
        }

        // A rejected finger ends nothing: capture goes on, and the user may try again.
        callback.onWarning(-5214, failMessage);
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (callback == null) {
            return;
        }
        // Authentication success
        dismissDialog();

        authenticating = false;

        callback.onSuccess();
        resetState();
    }

    @Override
    public final void dismissDialog() {
        // While the activity is destroyed, the dialog is left alone and its reference is kept.
        if (dialog != null && !activity.isDestroyed()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Clears the per-run fields; staleCancels and the cancel signal are left as they are, since
     * stale counts must outlive the run that made them.
     */
    private void resetState() {
        authenticating = false;
        cancelRequested = false;
        usePasswordRequested = false;
        dialog = null;
        config = null;
        callback = null;
        activity = null;
    }

    /**
     * The permission check comes first and throws -5208; a missing service reports false, and
     * otherwise only hardware presence is tested, not enrollment.
     */
    public static boolean isAvailable(Context context) throws AuthException {

        if (android.support.v4.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.USE_FINGERPRINT")
                != PackageManager.PERMISSION_GRANTED) {
            throw new AuthException(-5208);
        } else {
            try {
                FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

                if (fm == null) {
                    return false;
                }
                return fm.isHardwareDetected();
            } catch(Exception e) {
                throw new AuthException(-5200, e);
            }
        }

    }

    /**
     * isAvailable runs first so that its -5208 passes through unchanged; other exceptions become
     * -5200.
     */
    public static boolean hasEnrolledFingerprints(Context context) throws AuthException {
        try {

            if (isAvailable(context)) {
                FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

                if (fm == null) {
                    return false;
                }
                return fm.hasEnrolledFingerprints();

            } else {
                return false;
            }

        } catch(AuthException e) {
            throw e;
        }
        catch(Exception e) {
            throw new AuthException(-5200, e);
        }
    }
}
