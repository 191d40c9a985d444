package com.cyvevex.dp4mobile.common.model.config.activation;

/**
 * How an activated instance may be protected and activated: with a password (PIN), with a
 * fingerprint, through the secure activation envelope (setting), and the protection level
 * (limit; 1 means the policy is met without more). All off or 0 until set.
 */
public class SecurityOptions {
	private boolean pinAllowed;
	private boolean fingerprintAllowed;
	private boolean settingEnabled;
	private int limit;

	public boolean isPinAllowed() {
		return pinAllowed;
	}

	public void setPinAllowed(boolean pinAllowed) {
		this.pinAllowed = pinAllowed;
	}

	public boolean isFingerprintAllowed() {
		return fingerprintAllowed;
	}

	public void setFingerprintAllowed(boolean fingerprintAllowed) {
		this.fingerprintAllowed = fingerprintAllowed;
	}

	public boolean isSettingEnabled() {
		return settingEnabled;
	}

	public void setSettingEnabled(boolean settingEnabled) {
		this.settingEnabled = settingEnabled;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
