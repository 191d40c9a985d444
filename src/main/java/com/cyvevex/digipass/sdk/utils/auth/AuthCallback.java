package com.cyvevex.digipass.sdk.utils.auth;

/**
 * Callback interface for authentication.
 *
 * @see AuthHelper#authenticate(AuthCallback, Activity, DialogConfig)
 */
public interface AuthCallback {

	/**
	 * Executed when the authentication is successful.
	 */
	void onSuccess();

	/**
	 * Executed when the authentication is cancelled by the user.
	 */
	void onCancel();

	/**
	 * Executed when the user wants to use the password instead of the fingerprint for authentication.
	 */
	void onUsePassword();

	/**
	 * Executed when an error occurs during the authentication process.
	 *
	 * @param errorCode The error code corresponding to the error.
	 * @param message   The error message.
	 */
	void onError(int errorCode, String message);

	/**
	 * Executed when an error occurs and the user can try to solve it before trying again (authentication is still running).
	 *
	 * @param errorCode The error code corresponding to the error.
	 * @param message   The error message.
	 */
	void onWarning(int errorCode, String message);
}
