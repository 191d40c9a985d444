package com.cyvevex.digipass.sdk.utils.securestorage;

/**
 * A secure storage that cannot be opened (wrong password, damaged file), read or written. Unchecked:
 * the app's storage manager writes without declaring it, while DeviceStorage catches it.
 */
public class StorageException extends RuntimeException {

	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
