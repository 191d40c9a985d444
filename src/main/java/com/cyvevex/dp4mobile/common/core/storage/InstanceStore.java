package com.cyvevex.dp4mobile.common.core.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's stored state: the activated instances, the default ("DIGIPASS+") instance of
 * the post-activation, the chosen configuration, EULA acceptance, the time shifts, IVR settings
 * and the pending notification. AbstractStorageManager maps it to the key/value store; the flags
 * at the end are not stored.
 */
public class InstanceStore {
	
	private int version;
	
	private int cryptoVersion;
	
	/**
	 * The chosen configuration (language) name, stored as "lg".
	 */
	private String language;
	
	private boolean eulaAccepted;
	
	/**
	 * Time shift of the instances ("ts") and of the post-activation instance ("dppTs").
	 */
	private int timeShift;
	
	private int postActivationTimeShift;
	
	private String ivr;
	
	private String notificationSerialNumber;
	
	private String notificationTdsId;
	
	private boolean notificationRemovalPending;
	
	private boolean postActivationResetPending;
	
	private ActivationState postActivationInstance;
	
	private final List<ActivationState> instances = new ArrayList<ActivationState>();
	
	private boolean biometricInvalidated;
	
	private boolean dirty;
	
	private int legacyVersion;
	
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	
	public int getCryptoVersion() { return cryptoVersion; }
	public void setCryptoVersion(int cryptoVersion) { this.cryptoVersion = cryptoVersion; }
	
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	
	public boolean isEulaAccepted() { return eulaAccepted; }
	public void setEulaAccepted(boolean eulaAccepted) { this.eulaAccepted = eulaAccepted; }
	
	public int getTimeShift(boolean postActivation) {
		return getTimestamp(postActivation);
	}
	
	public int getTimestamp(boolean postActivation) {
		return postActivation ? postActivationTimeShift : timeShift;
	}
	
	public void setTimestamp(int timeShift, boolean postActivation) {
		if (postActivation) {
			postActivationTimeShift = timeShift;
		} else {
			this.timeShift = timeShift;
		}
	}
	
	public String getIvr() { return ivr; }
	public void setIvr(String ivr) { this.ivr = ivr; }
	
	public void setNotification(String serialNumber, String tdsId) {
		notificationSerialNumber = serialNumber;
		notificationTdsId = tdsId;
	}
	
	public String getNotificationSerialNumber() { return notificationSerialNumber; }
	
	public String getNotificationTdsId() { return notificationTdsId; }
	
	public boolean isNotificationRemovalPending() { return notificationRemovalPending; }
	public void setNotificationRemovalPending(boolean pending) { notificationRemovalPending = pending; }
	
	public boolean isPostActivationResetPending() { return postActivationResetPending; }
	public void setPostActivationResetPending(boolean pending) { postActivationResetPending = pending; }
	
	public ActivationState getPostActivationInstance() { return postActivationInstance; }
	public void setPostActivationInstance(ActivationState instance) { postActivationInstance = instance; }
	
	/**
	 * The live list: changes to it change the store.
	 */
	public List<ActivationState> getInstances() { return instances; }
	public List<ActivationState> getActivations() { return instances; }
	public List<ActivationState> getStates() { return instances; }
	public List<ActivationState> getActivationStates() { return instances; }
	
	public void add(ActivationState instance) {
		addInstance(instance);
	}
	
	public void addInstance(ActivationState instance) {
		instances.add(instance);
	}
	
	/**
	 * Adds the instance unless the store already holds it (the same object).
	 */
	public void saveInstance(ActivationState instance) {
		if (!instances.contains(instance)) {
			instances.add(instance);
		}
	}
	
	public void remove(ActivationState instance) {
		removeInstance(instance);
	}
	
	public void removeInstance(ActivationState instance) {
		instances.remove(instance);
	}
	
	/**
	 * The dynamic vector of the post-activation instance, or else of the instance added last (the
	 * one the activation flow has just stored); null when there is none, so that a licence
	 * activation makes a new instance.
	 */
	public byte[] getDeviceData(boolean postActivation) {
		ActivationState instance = postActivation ? postActivationInstance
				: (instances.isEmpty() ? null : instances.get(instances.size() - 1));
		return instance == null ? null : instance.getDynamicVector();
	}
	
	public boolean isBiometricInvalidated() { return biometricInvalidated; }
	public void setBiometricInvalidated(boolean invalidated) { biometricInvalidated = invalidated; }
	
	/** The EULA acceptance under the name the flow gives it (stored as "eula"). */
	public boolean isBiometricStatusSet() { return eulaAccepted; }
	public void setBiometricStatusSet(boolean set) { eulaAccepted = set; }
	
	public void setDirty(boolean dirty) { this.dirty = dirty; }
	
	public void setLegacyVersion(int legacyVersion) { this.legacyVersion = legacyVersion; }
}
