package com.cyvevex.dp4mobile.common.model.config;

/**
 * Settings of the device instances the profile activates: the password format (device type) new
 * instances get, whether a new password must be typed twice (primary), the credit (above 0,
 * actions first wait for a location fix), whether a cached password may authenticate, whether
 * several devices share a licence (multi-device) and whether activation sessions use the legacy
 * encryption. All off or 0 until set.
 */
public class DeviceSettings {
	private int deviceType;
	private boolean primaryEnabled;
	private int credit;
	private boolean authenticationEnabled;
	private boolean multiDeviceEnabled;
	private boolean encryptionEnabled;

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isPrimaryEnabled() {
		return primaryEnabled;
	}

	public void setPrimaryEnabled(boolean primaryEnabled) {
		this.primaryEnabled = primaryEnabled;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public boolean isAuthenticationEnabled() {
		return authenticationEnabled;
	}

	public void setAuthenticationEnabled(boolean authenticationEnabled) {
		this.authenticationEnabled = authenticationEnabled;
	}

	public boolean isMultiDeviceEnabled() {
		return multiDeviceEnabled;
	}

	public void setMultiDeviceEnabled(boolean multiDeviceEnabled) {
		this.multiDeviceEnabled = multiDeviceEnabled;
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}
}
