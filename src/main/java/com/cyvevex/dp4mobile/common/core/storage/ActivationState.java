package com.cyvevex.dp4mobile.common.core.storage;

/**
 * One activated instance (DIGIPASS) as it is stored: its name (the serial number), the static and
 * dynamic vectors, the identifiers it was activated with and its flags. The storage manager
 * persists every field but the transient ones at the end.
 */
public class ActivationState {
	
	/**
	 * Null marks an orphan record, which is not saved.
	 */
	private String name;
	
	private byte[] staticVector;
	
	private byte[] dynamicVector;
	
	private String userId;
	
	private String registrationId;
	
	/**
	 * The answer to "check pending transactions at start": LATER (ask once), ALWAYS or NEVER.
	 */
	private String tds = "LATER";
	
	private boolean postActivated;
	
	private boolean initialized;
	
	private boolean biometricUsed;
	
	private boolean biometricAsked;
	
	private boolean defaultInstance;
	
	/**
	 * The push token the server registered for this record (Notifier.registerPushToken); null before.
	 */
	private String notificationId;
	
	/**
	 * The protection type of the record (password, or a biometric type with the password as
	 * fallback); 0 for a record not yet given one.
	 */
	private int passwordFormat;
	
	private int fingerprintVersion;
	
	/**
	 * Not stored: the online activation of this record awaits its server step.
	 */
	private boolean pending;
	
	public ActivationState() {
		initialized = true;
	}
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public byte[] getStaticVector() { return staticVector; }
	public void setStaticVector(byte[] staticVector) { this.staticVector = staticVector; }
	
	public byte[] getDynamicVector() { return dynamicVector; }
	public void setDynamicVector(byte[] dynamicVector) { this.dynamicVector = dynamicVector; }
	
	public String getUserId() { return userId; }
	public String getUserIdentifier() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public void setUserIdentifier(String userId) { this.userId = userId; }
	
	public String getRegistrationId() { return registrationId; }
	public void setRegistrationId(String registrationId) { this.registrationId = registrationId; }
	
	public String getTds() { return tds; }
	public void setTds(String tds) { this.tds = tds; }
	
	public boolean isPostActivated() { return postActivated; }
	public void setPostActivated(boolean postActivated) { this.postActivated = postActivated; }
	
	public boolean isInitialized() { return initialized; }
	public void setInitialized(boolean initialized) { this.initialized = initialized; }
	
	public boolean isBiometricUsed() { return biometricUsed; }
	public void setBiometricUsed(boolean biometricUsed) { this.biometricUsed = biometricUsed; }
	public void setBiometricEnabled(boolean biometricUsed) { this.biometricUsed = biometricUsed; }
	
	public boolean isBiometricAsked() { return biometricAsked; }
	public void setBiometricAsked(boolean biometricAsked) { this.biometricAsked = biometricAsked; }
	
	public boolean isDefaultInstance() { return defaultInstance; }
	public void setDefaultInstance(boolean defaultInstance) { this.defaultInstance = defaultInstance; }
	public void setDefault(boolean defaultInstance) { this.defaultInstance = defaultInstance; }
	
	public String getNotificationId() { return notificationId; }
	public void setNotificationId(String notificationId) { this.notificationId = notificationId; }
	
	public int getPasswordFormat() { return passwordFormat; }
	public void setPasswordFormat(int passwordFormat) { this.passwordFormat = passwordFormat; }
	public void setType(int passwordFormat) { this.passwordFormat = passwordFormat; }
	
	public boolean isPending() { return pending; }
	public void setPending(boolean pending) { this.pending = pending; }
	
	public int getFingerprintVersion() { return fingerprintVersion; }
	public void setFingerprintVersion(int fingerprintVersion) { this.fingerprintVersion = fingerprintVersion; }
	
	/**
	 * A record that already holds activation data: activating it again updates that activation.
	 */
	public boolean isPrimary() { return dynamicVector != null; }
	
	/**
	 * Whether the flow may go on with this record (false once it is marked not initialized).
	 */
	public boolean isValid() { return initialized; }
	
	/**
	 * Registered with the server: the activation has stored its registration identifier.
	 */
	public boolean isRegistered() { return registrationId != null && registrationId.length() > 0; }
	
	/**
	 * Every protection type includes the password (alone or as the biometric fallback), so a
	 * record given one has a password.
	 */
	public boolean hasPassword() { return passwordFormat != 0; }
}
