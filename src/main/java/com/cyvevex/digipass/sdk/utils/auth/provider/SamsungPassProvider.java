/*
 * Runs fingerprint identification through the Samsung Pass SDK when AuthHelper has not chosen the
 * platform provider, and reports results to AuthCallback with the same error codes as
 * FingerprintProvider. One shared instance is both the AuthProvider and the SpassFingerprint
 * identify listener. authenticateWithConfig stores the callback, activity and optional dialog,
 * then posts two runnables to the main looper in order: startIdentify first, then the dialog's
 * show. Because a failed start has cleared the dialog by then, the show finds nothing and no
 * dialog appears. onFinished ends each identification: rejected fingers restart it, other statuses
 * notify the callback and reset the state, and cancel results owed to earlier cancelled runs are
 * dropped through staleCancels.
 */
package com.cyvevex.digipass.sdk.utils.auth.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.cyvevex.digipass.sdk.utils.auth.AuthCallback;
import com.cyvevex.digipass.sdk.utils.auth.AuthException;
import com.cyvevex.digipass.sdk.utils.auth.DialogConfig;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

/**
 * Authentication provider for the Samsung Pass fingerprint sensor.
 */
public final class SamsungPassProvider implements SpassFingerprint.IdentifyListener, AuthProvider {

    private static SamsungPassProvider instance = null;
    private AuthCallback callback = null;
    private static final String defaultMessage = StringUtils.decode("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
    private SpassFingerprint spassFingerprint = null;
    private boolean identifying;
    /**
     * Tied to the main looper, so identification starts and dialog shows run on the main thread in
     * posting order.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean available;
    private Activity activity;
    private long identifyStartTime;
    private static Object lock = new Object();
    /**
     * Set by cancel until the cancelled identification's onFinished arrives. A run started before
     * that counts it in staleCancels, and it is dropped.
     */
    private boolean cancelRequested = false;
    /**
     * Counts cancel results still owed to earlier cancelled identifications; onFinished consumes
     * one per matching cancel status.
     */
    private int staleCancels = 0;
    private boolean usePasswordRequested = false;
    FingerprintDialog dialog;
    private DialogConfig config;

    private SamsungPassProvider() {
        identifying = false;
    }

    public static SamsungPassProvider getInstance() {
        if (instance == null) {
            instance = new SamsungPassProvider();
        }
        return instance;
    }

    @Override
    public void authenticateWithConfig(AuthCallback callback, final Activity activity, DialogConfig config) {
        try {
            // Stored directly, with no reset first; the dialog and config change only when a
            // config is given.
            this.callback = callback;
            this.activity = activity;

            if (config != null) {
                dialog = new FingerprintDialog(this, config);
                this.config = config;
            }
            if (spassFingerprint == null) {
                // Created with the first run's activity and reused by every later run.
                spassFingerprint = new SpassFingerprint(activity);
            }

            if (cancelRequested) {
                // As in FingerprintProvider, a cancel whose onFinished has not come yet is counted
                // so that its result will be dropped.
                staleCancels++;
            }
            cancelRequested = false;

            startIdentify();

            final FingerprintDialog dialog = this.dialog;
            // Posted after startIdentify's runnable, so it runs only once the start has been
            // tried.
            mainHandler.post(new Runnable() {
                public void run() {
                    // Reads the current dialog when the runnable executes
                    if (SamsungPassProvider.this.dialog != null && !activity.isDestroyed()) {
                        SamsungPassProvider.this.dialog.show(activity.getFragmentManager(), "fingerprintFragment");
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception during setup ends the call with no callback notified.
            return;
        }

    }

    @Override
    public final void authenticate(AuthCallback callback, Activity activity) {
        authenticateWithConfig(callback, activity, null);
    }

    @Override
    public final void cancel() {
        try {
            // identifying only becomes true once startIdentify's posted runnable has run; a cancel
            // made before that does not call cancelIdentify.
            if (identifying) {
                identifying = false;
                spassFingerprint.cancelIdentify();
                // Cleared by resetState when the cancelled identification's onFinished arrives, or
                // counted into staleCancels by a run started first.
                cancelRequested = true;
            }
            // The dialog closes later: its destruction must not cancel a run started meanwhile.
            if (dialog != null) {
                dialog.provider = null;
            }
            this.dismissDialog();
        } catch (Exception ex) {
            return;
        }
    }

    @Override
    public final void usePassword() {
        // Set before dismissing, because the dismissal leads through onDestroyView to cancel, and
        // the resulting cancel status must not report onCancel.
        usePasswordRequested = true;
        dismissDialog();
        callback.onUsePassword();
    }

    @Override
    public final boolean isAuthenticating() {
        // Stays true across the restarts that follow rejected fingers, and is false until the
        // posted start has run.
        return identifying;
    }

    @Override
    public final void dismissDialog() {
        if (dialog != null && !activity.isDestroyed()) {
            // A dialog whose show is still posted (a start that failed) is only dropped.
            if (dialog.getFragmentManager() != null) {
                dialog.dismiss();
            }
            // Cleared either way, so a show runnable still in the queue finds no dialog.
            dialog = null;
        }
    }

    /**
     * staleCancels and the SpassFingerprint survive, since both are used beyond one run.
     */
    private void resetState() {
        identifying = false;
        usePasswordRequested = false;
        cancelRequested = false;
        dialog = null;
        config = null;
        callback = null;
        activity = null;
    }

    private void startIdentify() {
        final SamsungPassProvider provider = this;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before the SDK call, and set back to false in both failure branches
                    // below.
                    provider.identifying = true;

                    provider.spassFingerprint.startIdentify(provider);
                    provider.identifyStartTime = System.currentTimeMillis();
                } catch (SpassInvalidStateException ise) {
                    if (ise.getType() == SpassInvalidStateException.STATUS_OPERATION_DENIED) {
                        provider.identifying = false;
                        // A denied operation is reported with the same code as the platform
                        // lockout, -5212.
                        provider.callback.onError(-5212, ise.getMessage());
                        provider.dismissDialog();
                        provider.resetState();
                    }
                } catch (IllegalStateException e) {
                    provider.identifying = false;
                    // Any other illegal state during the start is reported as a sensor error,
                    // -5211.
                    provider.callback.onError(-5211, e.getMessage());
                    provider.dismissDialog();
                    provider.resetState();
                }
            }
        });
    }

    /**
     * Each identification ends here, as FingerprintProvider's callbacks do: success, a cancel
     * (reported unless the user chose the password), timeout -5215, a sensor error -5211. A finger
     * the sensor rejects is warning -5214 (-5213 for a poor image) and identification starts again.
     */
    @Override
    public void onFinished(int eventStatus) {
        // Checked before the callback check, so a stale cancel is consumed even between runs.
        if (staleCancels > 0 && (eventStatus == SpassFingerprint.STATUS_USER_CANCELLED || eventStatus == SpassFingerprint.STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE)) {
            staleCancels--;
            return;
        }
        if (callback == null) {
            return;
        }
        if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED || eventStatus == SpassFingerprint.STATUS_QUALITY_FAILED) {
            String failMessage = config == null ? defaultMessage : config.getHintText();
            if (dialog != null) {
                dialog.showStatus(failMessage);
            }
            callback.onWarning(eventStatus == SpassFingerprint.STATUS_QUALITY_FAILED ? -5213 : -5214, failMessage);
            // The run goes on: identifying stays true and the dialog stays open while
            // identification starts again.
            startIdentify();
            return;
        }
        // Every status that reaches this point ends the run, and resetState below clears it after
        // the callback.
        identifying = false;
        dismissDialog();
        switch (eventStatus) {
            case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
            // A success through the password fallback of Samsung Pass also counts as success.
            case SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS:
                callback.onSuccess();
                break;
            case SpassFingerprint.STATUS_USER_CANCELLED:
            case SpassFingerprint.STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE:
                if (!usePasswordRequested) {
                    callback.onCancel();
                }
                break;
            case SpassFingerprint.STATUS_TIMEOUT_FAILED:
                callback.onError(-5215, "Identification timed out (status " + eventStatus + ")");
                break;
            default:
                callback.onError(-5211, "Identification failed (status " + eventStatus + ")");
                break;
        }
        resetState();
    }

    @Override
    public void onReady() {
        // The dialog is already posted by authenticateWithConfig.
    }

    @Override
    public void onStarted() {
        // Nothing to do until the sensor reports its result in onFinished.
    }

    /**
     * An unsupported device reports false; a SecurityException is taken as missing permission,
     * -5208, and any other failure is -5200.
     */
    public static boolean isAvailable(Context context) throws AuthException {
        boolean isAvailable = false;
        try {
            Spass spass = new Spass();
            spass.initialize(context);
            isAvailable = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (UnsupportedOperationException unsupportedOperationException) {
            // Not supported on this device: reported as unavailable.
        } catch (SsdkUnsupportedException ssdkUnsupportedException) {
            // Not supported on this device: reported as unavailable.
        } catch (SecurityException e) {
            throw new AuthException(-5208, e);
        } catch (Exception e) {
            throw new AuthException(-5200, e);
        }
        return isAvailable;
    }

    public static boolean hasEnrolledFingerprints(Context context) throws AuthException {
        try {

            if (isAvailable(context)) {
                // A separate SpassFingerprint on the given context, used only for this query.
                SpassFingerprint sp = new SpassFingerprint(context);

                return sp.hasRegisteredFinger();
            }
            return false;
        } catch(AuthException e) {
            throw e;
        } catch(Exception e) {
            throw new AuthException(-5200, e);
        }
    }
}
