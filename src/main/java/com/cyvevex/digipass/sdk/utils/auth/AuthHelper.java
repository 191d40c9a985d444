package com.cyvevex.digipass.sdk.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvevex.digipass.sdk.utils.auth.provider.AuthProvider;
import com.cyvevex.digipass.sdk.utils.auth.provider.FingerprintProvider;
import com.cyvevex.digipass.sdk.utils.auth.provider.SamsungPassProvider;

/**
 * This helper class provides access to all the authentication actions available in the Authentication Utility.
 * <p>
 * Since these functions are static, they can be executed without any previous initialization.
 * </p>
 */
public class AuthHelper {

	/**
	 * Set only by isAvailable, and it decides which provider authenticate uses. It stays false
	 * below SDK 23, so Samsung Pass is used there.
	 */
	private static boolean useFingerprint = false;
	/**
	 * Provider of the latest authenticate call, null before the first one. cancel and the busy
	 * check in checkPreconditions read it.
	 */
	private static AuthProvider provider;

	/**
	 * Checks if one of the supported authentication methods is available on this device.
	 * <p>
	 * The application will need the "USE_FINGERPRINT" permission (SDK 23 and above).
	 * </p>
	 *
	 * @param context the context of the application.
	 * @return True when the device is compatible with the authentication utilities, false otherwise.
	 * @throws AuthException when the permissions are not granted or an unexpected error occurs.
	 */
	public static boolean isAvailable(Context context) throws AuthException {
		try {
			boolean available = false;
			// The system fingerprint API exists only from SDK 23. Below that, only Samsung Pass is
			// tried.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				available = FingerprintProvider.isAvailable(context);
				useFingerprint = available;
			}
			// Samsung Pass is only a fallback and is not queried when the system sensor reports
			// available.
			if (!available) {
				available = SamsungPassProvider.isAvailable(context);
			}
			return available;
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException(-5200, e);
		} catch (Error e) {
			throw new AuthException(-5200, e);
		}
	}

	/**
	 * Checks if at least one fingerprint has been enrolled in the device.
	 *
	 * @param context the context of the application.
	 * @return True when a fingerprint has been enrolled on this device, false otherwise.
	 * @throws AuthException if an unexpected error occurs.
	 */
	public static boolean hasEnrolledFingerprints(Context context) throws AuthException {
		try {

			// isAvailable runs first so useFingerprint matches this device before a provider is
			// chosen.
			if (isAvailable(context)) {
				if (useFingerprint)
					return FingerprintProvider.hasEnrolledFingerprints(context);
				else
					return SamsungPassProvider.hasEnrolledFingerprints(context);
			}
			return false;
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException(-5200, e);
		} catch (Error e) {
			throw new AuthException(-5200, e);
		}
	}

	/**
	 * Starts the authentication process.
	 * <p>The authentication process only starts if enough preconditions are met.</p>
	 * <p>During the execution of the authentication process, the following callbacks might be called:</p>
	 * <ul>
	 * <li>{@link AuthCallback#onSuccess} when the authentication is successful.</li>
	 * <li>{@link AuthCallback#onCancel} when the authentication has been cancelled by the user.</li>
	 * <li>{@link AuthCallback#onUsePassword} when the user wants to use the password instead.</li>
	 * <li>{@link AuthCallback#onError} when an error occurs during the authentication.</li>
	 * <li>{@link AuthCallback#onWarning} when a temporary error occurs the user can attempt to solve.</li>
	 * </ul>
	 *
	 * @param callback   Object implementing the callback interface {@link AuthCallback}.
	 * @param activity   The calling activity.
	 * @param dialogSpec Specification for the dialog (must not be null).
	 * @throws AuthException when one or more preconditions are not met.
	 */
	public static void authenticate(AuthCallback callback, Activity activity, DialogConfig dialogSpec) throws AuthException {
		try {
			// Runs before the dialogSpec check, so a missing activity or callback is reported
			// ahead of -5204.
			checkPreconditions(callback, activity);

			if (dialogSpec == null) {
				throw new AuthException(-5204);
			} else {
				// useFingerprint was just refreshed by checkPreconditions through
				// hasEnrolledFingerprints.
				startWith(useFingerprint ? FingerprintProvider.getInstance() : SamsungPassProvider.getInstance(), callback, activity, dialogSpec);
			}
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException(-5200, e);
		} catch (Error e) {
			throw new AuthException(-5200, e);
		}

	}

	/**
	 * Cancels the authentication process.
	 * <p>
	 * Trying to cancel the authentication process if it has not been started before is ok.
	 * However, the cancel operation will be ignored.
	 * </p>
	 * <p>
	 * When the authentication is cancelled by this method, none of the callbacks will be called.
	 * </p>
	 */
	public static void cancel() {
		// With no provider yet, or one not running, this does nothing.
		if (provider != null && provider.isAuthenticating()) {
			provider.cancel();
		}
	}

	private static void startWith(AuthProvider newProvider, AuthCallback callback, Activity activity, DialogConfig dialogSpec) {

		// Stored before starting so cancel and the busy check see the new provider at once.
		provider = newProvider;
		if (dialogSpec == null) {
			provider.authenticate(callback, activity);
		} else {
			provider.authenticateWithConfig(callback, activity, dialogSpec);
		}
	}


	private static void checkPreconditions(AuthCallback callback, Activity activity) throws AuthException {
		if (activity == null) {
			throw new AuthException(-5205);
		}
		if (callback == null) {
			throw new AuthException(-5206);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			android.support.v4.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
			throw new AuthException(-5208);
		}
		// Besides checking enrollment, this refreshes useFingerprint, which authenticate relies
		// on.
		if(!hasEnrolledFingerprints(activity.getApplicationContext())) {
			throw new AuthException(-5207);
		}
		// Only one authentication may run at a time, so a second call fails with -5209. This check
		// runs last, after permission and enrollment.
		if (provider != null && provider.isAuthenticating()) {
			throw new AuthException(-5209);
		}

	}

}
