package com.cyvevex.digipass.sdk.utils.auth.provider;

import android.app.Activity;

import com.cyvevex.digipass.sdk.utils.auth.AuthCallback;
import com.cyvevex.digipass.sdk.utils.auth.DialogConfig;

/**
 * Authentication provider interface.
 */
public interface AuthProvider {

    /**
     * Starts the authentication process without a dialog configuration.
     *
     * @param callback The callback executed during the authentication process.
     * @param activity The calling activity.
     */
    void authenticate(AuthCallback callback, Activity activity);

    /**
     * Starts the authentication process using custom dialog options.
     *
     * @param callback   The callback executed during the authentication process.
     * @param activity   The calling activity.
     * @param dialogSpec The dialog options, or null for no dialog.
     */
    void authenticateWithConfig(AuthCallback callback, Activity activity, DialogConfig dialogSpec);

    /**
     * Cancels the authentication process.
     */
    void cancel();

    /**
     * Called when the user chooses to use the password instead; notifies the callback.
     */
    void usePassword();

    /**
     * Gets the state of the authentication process.
     *
     * @return True if in authentication process, false otherwise.
     */
    boolean isAuthenticating();

    /**
     * Dismisses the dialog, if visible.
     */
    void dismissDialog();
}
