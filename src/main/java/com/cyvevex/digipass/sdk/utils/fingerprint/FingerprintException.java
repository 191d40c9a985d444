package com.cyvevex.digipass.sdk.utils.fingerprint;

/**
 * A device fingerprint that cannot be computed. Unchecked: DeviceInfoProvider's overrides declare
 * only CodedException, and DeviceStorage catches it beside CodedException.
 */
public class FingerprintException extends RuntimeException {

	public FingerprintException(String message) {
		super(message);
	}

	public FingerprintException(String message, Throwable cause) {
		super(message, cause);
	}
}
