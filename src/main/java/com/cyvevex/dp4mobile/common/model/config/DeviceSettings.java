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

	// Policy rules AuthPolicy reads (defaults: the screens as they show without the setting).
	private boolean passwordHidden = true; // password fields show dots
	private boolean newPasswordHidden = true; // new-password fields show dots
	private boolean multipleInstancesAllowed = false; // several instances may be activated side by side
	private boolean instanceCreationEnabled = false; // the instance list offers the default instance as a new row
	private boolean instanceListModal = false; // the instance list (and a main screen that cannot create one) is modal
	private boolean backNavigationAllowed = true; // the main screen and instance list offer Back rather than Exit
	private boolean activationCancellable = true; // the activation screens offer Cancel
	private boolean cancelAllowed = true; // the action screens offer Cancel
	private boolean challengeRequired = false; // the activation and challenge screens ask for a challenge
	private boolean activationChallengeEnabled = false; // the activation form may carry the post-activation challenge
	private boolean standaloneMode = false; // the app runs on its own, so a result screen may exit
	private boolean exitAfterResultEnabled = false; // in standalone mode, result screens offer Exit
	private boolean timeInfoMerged = false; // the time information is shown in one entry
	private boolean passwordVerificationRequired = false; // the instance activation verifies the existing password instead of creating one
	private boolean passwordCreationDeferred = false; // the password is created after the activation form
	private boolean passwordChangeDisabled = false; // the settings hide the change of password
	private boolean passwordEnabled = true; // instances are protected by a password
	private boolean hostCodeHidden = false; // the host code is not shown
	private boolean tokenDerivationEnabled = true; // the settings offer the token derivation
	private boolean userIdMandatory = false; // an activation needs a user identifier, typed, scanned or sent by the server

	public boolean isPasswordHidden() {
		return passwordHidden;
	}

	public void setPasswordHidden(boolean passwordHidden) {
		this.passwordHidden = passwordHidden;
	}

	public boolean isNewPasswordHidden() {
		return newPasswordHidden;
	}

	public void setNewPasswordHidden(boolean newPasswordHidden) {
		this.newPasswordHidden = newPasswordHidden;
	}

	public boolean isMultipleInstancesAllowed() {
		return multipleInstancesAllowed;
	}

	public void setMultipleInstancesAllowed(boolean multipleInstancesAllowed) {
		this.multipleInstancesAllowed = multipleInstancesAllowed;
	}

	public boolean isInstanceCreationEnabled() {
		return instanceCreationEnabled;
	}

	public void setInstanceCreationEnabled(boolean instanceCreationEnabled) {
		this.instanceCreationEnabled = instanceCreationEnabled;
	}

	public boolean isInstanceListModal() {
		return instanceListModal;
	}

	public void setInstanceListModal(boolean instanceListModal) {
		this.instanceListModal = instanceListModal;
	}

	public boolean isBackNavigationAllowed() {
		return backNavigationAllowed;
	}

	public void setBackNavigationAllowed(boolean backNavigationAllowed) {
		this.backNavigationAllowed = backNavigationAllowed;
	}

	public boolean isActivationCancellable() {
		return activationCancellable;
	}

	public void setActivationCancellable(boolean activationCancellable) {
		this.activationCancellable = activationCancellable;
	}

	public boolean isCancelAllowed() {
		return cancelAllowed;
	}

	public void setCancelAllowed(boolean cancelAllowed) {
		this.cancelAllowed = cancelAllowed;
	}

	public boolean isChallengeRequired() {
		return challengeRequired;
	}

	public void setChallengeRequired(boolean challengeRequired) {
		this.challengeRequired = challengeRequired;
	}

	public boolean isActivationChallengeEnabled() {
		return activationChallengeEnabled;
	}

	public void setActivationChallengeEnabled(boolean activationChallengeEnabled) {
		this.activationChallengeEnabled = activationChallengeEnabled;
	}

	public boolean isStandaloneMode() {
		return standaloneMode;
	}

	public void setStandaloneMode(boolean standaloneMode) {
		this.standaloneMode = standaloneMode;
	}

	public boolean isExitAfterResultEnabled() {
		return exitAfterResultEnabled;
	}

	public void setExitAfterResultEnabled(boolean exitAfterResultEnabled) {
		this.exitAfterResultEnabled = exitAfterResultEnabled;
	}

	public boolean isTimeInfoMerged() {
		return timeInfoMerged;
	}

	public void setTimeInfoMerged(boolean timeInfoMerged) {
		this.timeInfoMerged = timeInfoMerged;
	}

	public boolean isPasswordVerificationRequired() {
		return passwordVerificationRequired;
	}

	public void setPasswordVerificationRequired(boolean passwordVerificationRequired) {
		this.passwordVerificationRequired = passwordVerificationRequired;
	}

	public boolean isPasswordCreationDeferred() {
		return passwordCreationDeferred;
	}

	public void setPasswordCreationDeferred(boolean passwordCreationDeferred) {
		this.passwordCreationDeferred = passwordCreationDeferred;
	}

	public boolean isPasswordChangeDisabled() {
		return passwordChangeDisabled;
	}

	public void setPasswordChangeDisabled(boolean passwordChangeDisabled) {
		this.passwordChangeDisabled = passwordChangeDisabled;
	}

	public boolean isPasswordEnabled() {
		return passwordEnabled;
	}

	public void setPasswordEnabled(boolean passwordEnabled) {
		this.passwordEnabled = passwordEnabled;
	}

	public boolean isHostCodeHidden() {
		return hostCodeHidden;
	}

	public void setHostCodeHidden(boolean hostCodeHidden) {
		this.hostCodeHidden = hostCodeHidden;
	}

	public boolean isTokenDerivationEnabled() {
		return tokenDerivationEnabled;
	}

	public void setTokenDerivationEnabled(boolean tokenDerivationEnabled) {
		this.tokenDerivationEnabled = tokenDerivationEnabled;
	}

	public boolean isUserIdMandatory() {
		return userIdMandatory;
	}

	public void setUserIdMandatory(boolean userIdMandatory) {
		this.userIdMandatory = userIdMandatory;
	}
}
