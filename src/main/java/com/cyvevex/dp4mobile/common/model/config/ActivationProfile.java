package com.cyvevex.dp4mobile.common.model.config;

import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.config.ApplicationList;
import com.cyvevex.dp4mobile.common.c.a.settings.AppSettings;
import com.cyvevex.dp4mobile.common.c.a.eula.EulaScreen;
import com.cyvevex.dp4mobile.common.selection.InstanceSelection;
import com.cyvevex.dp4mobile.common.c.a.responses.ResponseState;
import com.cyvevex.dp4mobile.common.security.RootDetectionMessage;
import com.cyvevex.dp4mobile.common.screens.SettingsScreen;
import com.cyvevex.dp4mobile.common.device.DigipassStore;

/**
 * Profile that builds every section eagerly and has no setters for them, so each getter never
 * returns null and always hands back the same live instance for in-place editing.
 */
public class ActivationProfile {
	/**
	 * The credentials start as empty strings, not null, but the setters store whatever is passed,
	 * including null.
	 */
	private String identifier = "";
	private String password = "";
	private String serialNumber = "";

	private RootDetectionMessage digitRules = new RootDetectionMessage();
	private EulaScreen instanceRules = new EulaScreen();
	private InstanceSelection optionRules = new InstanceSelection();
	private ActivationDefinition definition = new ActivationDefinition();
	private ApplicationList standardActivation = new ApplicationList();
	private DigipassStore inputRules = new DigipassStore();
	private SettingsScreen resultRules = new SettingsScreen();
	private AppSettings licenseRules = new AppSettings();
	private ResponseState dataRules = new ResponseState();
	private SlotSettings slotSettings = new SlotSettings();
	private DeviceSettings deviceSettings = new DeviceSettings();

	public void setIdentifier(String identifier2) {
		identifier = identifier2;
	}

	public void setPassword(String password2) {
		password = password2;
	}

	public void setSerialNumber(String serialNumber2) {
		serialNumber = serialNumber2;
	}

	public RootDetectionMessage getDigitRules() {
		return digitRules;
	}

	public EulaScreen getEulaScreen() {
		return instanceRules;
	}

	public InstanceSelection getInstanceSelection() {
		return optionRules;
	}

	public ActivationDefinition getActivationDefinition() {
		return definition;
	}

	public ApplicationList getApplicationList() {
		return standardActivation;
	}

	public DigipassStore getNotificationSettings() {
		return inputRules;
	}

	public SettingsScreen getSettingsScreen() {
		return resultRules;
	}

	public AppSettings getAppSettings() {
		return licenseRules;
	}

	public ResponseState getResponseState() {
		return dataRules;
	}

	public SlotSettings getSlotSettings() {
		return slotSettings;
	}

	public DeviceSettings getDeviceSettings() {
		return deviceSettings;
	}
}
