/*
 * Collects application-wide settings on top of ActivationBase: scalar flags and values, each with
 * a getter and setter, and nested objects for locking, branding, the enable dialog, geolocation
 * options, server configuration, messages and the update prompt, which have getters only and so
 * are changed in place. The constructor first assigns every default, then registers one message,
 * the Password input field, four buttons and 29 error texts through inherited helpers. The nested
 * EnableDialog and UpdatePrompt register their own texts when they are built here.
 */
package com.cyvevex.dp4mobile.common.c.a.settings;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.config2.Options;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.matrix.TransformMatrix;

import java.util.ArrayList;
import java.util.List;

public class AppSettings extends ActivationBase {

	/**
	 * The only boolean here that starts true; every other flag starts false, either assigned in
	 * the constructor or by Java's field default.
	 */
	private boolean enabled;
	
	private LockSettings lockSettings;
	
	private String secureTransactionName;
	
	private List<MessageTemplate> messages;
	
	private Branding branding;
	
	private EnableDialog enableDialog;
	
	private Options geolocation;
	
	private TransformMatrix serverConfig;
	
	private boolean passwordSet;
	
	/**
	 * Defaults to 1; setRetryCount stores any int unchanged, zero and negatives included.
	 */
	private int retryCount;
	
	private boolean fingerprintEnabled;
	
	private boolean geolocationEnabled;
	
	private boolean offlineMode;
	
	/**
	 * Starts as the string android_id, assigned through setDeviceId in the constructor, so it is
	 * not null unless a caller sets it so.
	 */
	private String deviceId;
	
	private boolean autoLaunch;
	
	private UpdatePrompt updatePrompt;
	
	private boolean activated;
	/**
	 * These four flags and autoLaunch are never assigned in the constructor, so each starts false
	 * by the field default.
	 */
	private boolean clipboardEnabled;
	private boolean finishOnStop;
	private boolean legacyStorageSupported;
	private boolean updateCheckEnabled;
	

	
	/**
	 * Nested objects run their own constructors here; EnableDialog and UpdatePrompt register their
	 * own messages, buttons and errors, separate from the ones this constructor registers on
	 * itself.
	 */
	public AppSettings() {		
		enabled = true;
		passwordSet = false;
		retryCount = 1;
		// This calls an overridable setter, so a subclass overriding setDeviceId would have its
		// version run here, before the subclass's own field initialisers.
		setDeviceId("android_id");
		fingerprintEnabled = false;
		geolocationEnabled = false;
		offlineMode = false;
		lockSettings = new LockSettings();
		// Null until setSecureTransactionName is called; callers must handle a null name.
		secureTransactionName = null;
		messages = new ArrayList<MessageTemplate>();
		branding = new Branding();
		enableDialog = new EnableDialog();
		// geolocation is an Options object with no link in this class to the geolocationEnabled
		// flag set false above.
		geolocation = new Options();
		serverConfig = new TransformMatrix();
		updatePrompt = new UpdatePrompt();
		activated = false;
		
		// Each text is registered as an id followed by its default English text; the one message
		// registered here is for the geolocation wait.
		addMessage("GeolocationWaitMessage", "Retrieving geolocation, please wait...");
		// The Password field gets an id and two default texts; the registered trademark sign stays
		// in the string as written.
		addInputField("Password", "Local password", "Please enter your DIGIPASS® local password.");		
		
		// Four buttons whose captions equal their ids, unlike EnableDialog, where OK and Cancel
		// show Yes and No.
		addButton("OK", "OK");
		addButton("Back", "Back");
		addButton("Cancel", "Cancel");
		addButton("Exit", "Exit");
		
		// Placeholders such as %_MinLength_%, %_RemainingTries_% and %_ErrorCode_% are stored
		// literally; this constructor fills none of them in.
		addError("PasswordEmpty", "You must enter a local password.");
		addError("PasswordTooShort", "The local password is too short. The minimal length is %_MinLength_%.");
		addError("PasswordWrong", "The validation of the password failed. Tries remaining: %_RemainingTries_%");
		addError("PasswordCharactersNotAlphanumeric", "The password must be alphanumerical.");
		addError("PasswordCharactersNotNumeric", "The password must be numerical.");
		addError("ApplicationLocked", "The application has been locked. It must be reactivated.");
		addError("NetworkNotReachable", "This function requires Internet connectivity. You must connect to a Wi-Fi or cellular data network to access it.");
		addError("CouldNotParseHTTPResponse", "Could not parse the network response.");
		addError("CouldNotInitializeServerTime", "Invalid server time format");
		addError("AutoLaunchError", "An error occurred during the auto-launch process.");
		addError("AutoLaunchSerialNumberNotFound", "The Serial number is not activated.");
		// HttpError, InternalError and InternalValidationError all carry the same %_ErrorCode_%
		// placeholder.
		addError("HttpError", "Server returned an error : %_ErrorCode_%.");
		addError("InternalError", "An internal error occurred with code: %_ErrorCode_%.");
		addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
		addError("TokenDerivationNotSupported", "Token derivation is not supported.");
		addError("SVModified", "The settings of your application have been modified. You must re-activate your DIGIPASS.");
		addError("LocationServiceDisabled", "The location service is turned off. Please check your settings to turn it on.");
		addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
		addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
		addError("CameraPermissionRequired", "This application requires access to the camera to perform this action. Please enable the camera permission in the Settings menu of your device.");
		// The Multi-Device ids fall into a license-activation group and an instance-activation
		// group, the latter with four entries.
		addError("MultiDeviceActivationCryptoApplicationIndexIncorrect", "The crypto application used for the multi-device activation is not valid.");
		addError("MultiDeviceLicenseActivationMessageImageNotValid", "Image is not a correct activation image.");
		addError("MultiDeviceLicenseActivationMessageSignatureNotValid", "This message is not a relevant message to start your DIGIPASS activation.");
		addError("MultiDeviceLicenseActivationMessageGroupIncorrect", "This activation message cannot be used with this device.");
		addError("MultiDeviceInstanceActivationMessageImageNotValid", "This image is not a relevant image to finalize your DIGIPASS activation.");
		addError("MultiDeviceInstanceActivationMessageLicenseIncorrect", "This activation message cannot be used to activate this DIGIPASS.");
		addError("MultiDeviceInstanceActivationMessageSignatureNotValid", "The message signature has been altered.");
		addError("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", "This message is not dedicated to this device.");
		// PasswordWeak is the last of the 29 errors, placed after the Multi-Device group rather
		// than with the other password errors.
		addError("PasswordWeak", "The local password is weak.");
		
	}
	
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	
	public LockSettings getLockSettings() { return lockSettings; }
	
	public String getSecureTransactionName() { return secureTransactionName; }
	public void setSecureTransactionName(String secureTransactionName) { this.secureTransactionName = secureTransactionName; }
	
	/**
	 * Returns the live list, so adding templates to it changes these settings directly.
	 */
	public List<MessageTemplate> getMessages() { return messages; }
	
	public Branding getBranding() { return branding; }
	
	public EnableDialog getEnableDialog() { return enableDialog; }
	
	public Options getGeolocation() { return geolocation; }
	
	public TransformMatrix getServerConfig() { return serverConfig; }
	
	/**
	 * Several boolean getters use a get prefix and others use is; code that finds them by name
	 * must match each as written.
	 */
	public boolean getPasswordSet() { return passwordSet; }
	public void setPasswordSet(boolean passwordSet) { this.passwordSet = passwordSet; }
	
	public int getRetryCount() { return retryCount; }
	public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
	
	public boolean getFingerprintEnabled() { return fingerprintEnabled; }
	public void setFingerprintEnabled(boolean fingerprintEnabled) { this.fingerprintEnabled = fingerprintEnabled; }
	
	public boolean getGeolocationEnabled() { return geolocationEnabled; }
	public void setGeolocationEnabled(boolean geolocationEnabled) { this.geolocationEnabled = geolocationEnabled; }
	
	public boolean getOfflineMode() { return offlineMode; }
	public void setOfflineMode(boolean offlineMode) { this.offlineMode = offlineMode; }
	
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	
	public boolean isAutoLaunch() { return autoLaunch; }
	public void setAutoLaunch(boolean autoLaunch) { this.autoLaunch = autoLaunch; }
	
	public UpdatePrompt getUpdatePrompt() { return updatePrompt; }
	
	/**
	 * Starts false; setActivated is the only method here that changes it.
	 */
	public boolean getActivated() { return activated; }
	public void setActivated(boolean activated) { this.activated = activated; }
	
	public boolean isClipboardEnabled() { return clipboardEnabled; }
	public void setClipboardEnabled(boolean clipboardEnabled) { this.clipboardEnabled = clipboardEnabled; }
	public boolean isFinishOnStop() { return finishOnStop; }
	public void setFinishOnStop(boolean finishOnStop) { this.finishOnStop = finishOnStop; }
	public boolean isLegacyStorageSupported() { return legacyStorageSupported; }
	public void setLegacyStorageSupported(boolean legacyStorageSupported) { this.legacyStorageSupported = legacyStorageSupported; }
	public boolean isUpdateCheckEnabled() { return updateCheckEnabled; }
	public void setUpdateCheckEnabled(boolean updateCheckEnabled) { this.updateCheckEnabled = updateCheckEnabled; }
}
