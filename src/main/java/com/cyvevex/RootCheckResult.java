package com.cyvevex;

/**
 * Outcome of {@link RootDetector#detect}: status 0 (not rooted), -4601 (rooted) or -4600 (the
 * detection failed), and the code that tells why (0, -4601, or the failure's own code).
 */
public class RootCheckResult {

	private final int status;
	private final int errorCode;

	public RootCheckResult(int status, int errorCode) {
		this.status = status;
		this.errorCode = errorCode;
	}

	public int getStatus() {
		return status;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
