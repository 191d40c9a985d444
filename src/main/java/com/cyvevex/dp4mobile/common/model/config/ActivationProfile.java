/*
 * Root of one activation configuration: it holds identifier, password and serial number strings
 * plus one settings or screen object per area. The objects are built with the profile and have no
 * setters, so each getter always hands out that same instance. Callers configure a profile by
 * changing those instances in place. The three strings are set only through setters and have no
 * getters here.
 */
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

public class ActivationProfile {
	/**
	 * They start as empty strings, so they are null only if a setter is given null.
	 */
	private String identifier = "";
	private String password = "";
	private String serialNumber = "";

	/**
	 * Every object field below is created when the profile is, so no getter returns null and no
	 * two profiles share these objects.
	 */
	private RootDetectionMessage rootDetectionMessage = new RootDetectionMessage();
	private EulaScreen eulaScreen = new EulaScreen();
	private InstanceSelection instanceSelection = new InstanceSelection();
	private ActivationDefinition activationDefinition = new ActivationDefinition();
	private ApplicationList applicationList = new ApplicationList();
	private DigipassStore notificationSettings = new DigipassStore();
	private SettingsScreen settingsScreen = new SettingsScreen();
	private AppSettings appSettings = new AppSettings();
	private ResponseState responseState = new ResponseState();
	private SlotSettings slotSettings = new SlotSettings();
	private DeviceSettings deviceSettings = new DeviceSettings();

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public RootDetectionMessage getRootDetectionMessage() {
		return rootDetectionMessage;
	}

	public EulaScreen getEulaScreen() {
		return eulaScreen;
	}

	public InstanceSelection getInstanceSelection() {
		return instanceSelection;
	}

	public ActivationDefinition getActivationDefinition() {
		return activationDefinition;
	}

	public ApplicationList getApplicationList() {
		return applicationList;
	}

	public DigipassStore getNotificationSettings() {
		return notificationSettings;
	}

	public SettingsScreen getSettingsScreen() {
		return settingsScreen;
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public ResponseState getResponseState() {
		return responseState;
	}

	public SlotSettings getSlotSettings() {
		return slotSettings;
	}

	public DeviceSettings getDeviceSettings() {
		return deviceSettings;
	}
}
