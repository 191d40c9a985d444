package com.cyvevex.digipass.sdk.utils.auth;

/**
 * Exception generated during an authentication action.
 *
 * @see AuthHelper#isAvailable(Context)
 * @see AuthHelper#hasEnrolledFingerprints(Context)
 * @see AuthHelper#authenticate(AuthCallback, Activity, DialogConfig)
 */
public class AuthException extends Exception {
	/**
	 * Codes used in this package are negative. -5200 marks unexpected failures and wraps their
	 * cause.
	 */
	private int errorCode;

	/**
	 * Creates a new AuthException instance with the specified error code.
	 *
	 * @param errorCode The error code in the exception.
	 */
	public AuthException(int errorCode) {
		// The cause is null when only a code is given.
		this(errorCode, null);
	}

	/**
	 * Creates a new AuthException instance with a specified error code and the source error.
	 *
	 * @param errorCode The error code in the exception.
	 * @param e         The source error.
	 */
	public AuthException(int errorCode, Throwable e) {
		super(e);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code of the exception.
	 *
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

}
