package com.cyvevex.digipass.sdk.utils.fingerprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A stable identifier of this device: upper-case hex of SHA-256 over the secret mask and the
 * chosen device identifiers, each preceded by its kind ("androidId", "serial", "telephony") and
 * separated by '|'. The same device and mask always give the same value; another identifier gives
 * another one.
 */
public final class DeviceFingerprint {

	private DeviceFingerprint() {
	}

	/**
	 * From the phone's telephony id (the caller holds READ_PHONE_STATE); null on a device without
	 * one.
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String fromTelephony(String secretMask, Context context) {
		String id;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm == null ? null : tm.getDeviceId();
		} catch (RuntimeException e) {
			throw new FingerprintException("Telephony id cannot be read", e);
		}
		if (id == null || id.length() == 0) {
			return null;
		}
		return digest(secretMask, "telephony", id);
	}

	@SuppressLint("HardwareIds")
	@SuppressWarnings("deprecation")
	public static String compute(FingerprintParams params) {
		if (params == null || params.getContext() == null) {
			throw new FingerprintException("Fingerprint parameters missing");
		}
		if (!params.isIncludeAndroidId() && !params.isIncludeSerial()) {
			throw new FingerprintException("No device identifier chosen");
		}
		StringBuilder ids = new StringBuilder();
		if (params.isIncludeAndroidId()) {
			String androidId = Settings.Secure.getString(params.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			ids.append("androidId=").append(androidId == null ? "" : androidId);
		}
		if (params.isIncludeSerial()) {
			ids.append(ids.length() > 0 ? "|" : "").append("serial=").append(Build.SERIAL);
		}
		return digest(params.getSecretMask(), null, ids.toString());
	}

	private static String digest(String secretMask, String kind, String ids) {
		String input = (secretMask == null ? "" : secretMask) + "|" + (kind == null ? ids : kind + "=" + ids);
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new FingerprintException("SHA-256 is not available", e);
		}
	}
}
