/*
 * Supplies device-bound key material to the key manager; init registers it as the shared instance.
 * Session and device keys come from a telephony-based fingerprint. Named keys come from a
 * fingerprint whose inputs depend on whether the name is "device_serial". Every fingerprint is
 * built from the same masked secret. Without the READ_PHONE_STATE permission, the fallback,
 * session and device keys are all null.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.content.pm.PackageManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.fingerprint.DeviceFingerprint;
import com.cyvevex.digipass.sdk.utils.fingerprint.FingerprintParams;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.utils.SecretCodec;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;

public class DeviceInfoProvider
	extends AbstractKeyManager
{
	public static void init()
	{
		instance = new DeviceInfoProvider();
	}

	/* Only available when the READ_PHONE_STATE permission is granted. */
	@Override
	protected String getFallbackKey()
	{
		if(android.support.v4.content.ContextCompat.checkSelfPermission(DPMobileApplication.getCurrentActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		} else {
			// Joins the Android ID and the device ID with no separator between them.
			return new StringBuffer().append(DPMobileApplication.getAndroidId()).append(DPMobileApplication.getTelephonyDeviceId()).toString();
		}
	}

	@Override
	protected String getSessionKey() throws CodedException
	{
		String sessionKey = null;

		// The permission is checked against the current activity; when it is missing, sessionKey
		// stays null and is returned as is.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(DPMobileApplication.getCurrentActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			String secretMask = SecretCodec.process("BF212BE30FCADA653023FE3C54FD1FFC", "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B");
			sessionKey = DeviceFingerprint.fromTelephony(secretMask, DPMobileApplication.getCurrentActivity());
		}

		return sessionKey;
	}

	@Override
	protected String getDeviceKey() throws CodedException
	{
		// The device key and the session key are the same value, so both depend on the same
		// permission.
		return getSessionKey();
	}

	@Override
	protected String resolveKey(String keyName) throws CodedException
	{
		String secretMask = SecretCodec.process("BF212BE30FCADA653023FE3C54FD1FFC", "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B");
		FingerprintParams params = new FingerprintParams(secretMask, DPMobileApplication.getCurrentActivity());
		// The "device_serial" name swaps the Android ID for the serial number; any other name,
		// including null, uses the Android ID without the serial.
		if (keyName != null && keyName.equals("device_serial")) {
			params.setIncludeAndroidId(false);
			params.setIncludeSerial(true);
		} else {
			params.setIncludeAndroidId(true);
			params.setIncludeSerial(false);
		}
		return DeviceFingerprint.compute(params);
	}

	@Override
	protected String getKeyForName(String keyName) throws CodedException
	{
		String secretMask = SecretCodec.process("BF212BE30FCADA653023FE3C54FD1FFC", "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B");
		FingerprintParams params = new FingerprintParams(secretMask, DPMobileApplication.getCurrentActivity());
		params.setIncludeAndroidId(true);
		// Unlike resolveKey, this method keeps the Android ID for every name, so "device_serial"
		// adds the serial on top of it.
		if (keyName != null && keyName.equals("device_serial")) {
			params.setIncludeSerial(true);
		} else {
			params.setIncludeSerial(false);
		}
		return DeviceFingerprint.compute(params);
	}
}
