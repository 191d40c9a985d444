package com.cyvevex.digipass.sdk.utils.fingerprint;

import android.content.Context;

/**
 * What {@link DeviceFingerprint#compute} mixes with the secret mask: the Android ID, the device
 * serial, or both.
 */
public class FingerprintParams {

	private final String secretMask;
	private final Context context;
	private boolean includeAndroidId = true;
	private boolean includeSerial = false;

	public FingerprintParams(String secretMask, Context context) {
		this.secretMask = secretMask;
		this.context = context;
	}

	public void setIncludeAndroidId(boolean includeAndroidId) {
		this.includeAndroidId = includeAndroidId;
	}

	public void setIncludeSerial(boolean includeSerial) {
		this.includeSerial = includeSerial;
	}

	String getSecretMask() {
		return secretMask;
	}

	Context getContext() {
		return context;
	}

	boolean isIncludeAndroidId() {
		return includeAndroidId;
	}

	boolean isIncludeSerial() {
		return includeSerial;
	}
}
