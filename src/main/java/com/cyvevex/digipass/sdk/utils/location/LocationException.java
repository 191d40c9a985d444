package com.cyvevex.digipass.sdk.utils.location;

/**
 * No location could be had: location is off, the permission is missing, or no fix came in time.
 */
public class LocationException extends Exception {

	public LocationException(String message) {
		super(message);
	}

	public LocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
