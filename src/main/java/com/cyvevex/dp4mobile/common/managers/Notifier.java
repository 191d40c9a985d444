/*
 * Tracks a pending push-notification transaction as a pair of serial number and transaction action
 * id. The pair is held as NOTIFICATION-origin context data and can be copied into persisted
 * storage. The constructor moves a saved pair back into context, and handleNotification stores a
 * new pair parsed from an incoming payload. isContextValid checks the pair against initialized
 * activations and configured signing instances, and clears it when either lookup fails. The static
 * enabled and confirmed flags are combined with that check in isEnabled and isReady. refresh runs
 * the subclass's apply, and registerPushToken starts a retry task for each initialized record
 * whose token differs.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.task.NotificationRetryTask;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.core.storage.InstanceStore;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;

public abstract class Notifier {
	
	protected static Notifier instance;
	
	/**
	 * Set by setEnabled and reset by clearContext; isEnabled also requires a valid context.
	 */
	protected static boolean enabled;
	
	/**
	 * Reset to false whenever a notification is handled; isReady needs it only while notifications
	 * are enabled.
	 */
	protected static boolean confirmed;
	
	public static Notifier getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractNotificationManager not initialized");
		}
		return instance;
	}
	
	/**
	 * A saved pair is moved into context, then wiped from storage with removal marked pending.
	 * Save errors are ignored, so the stored copy may survive.
	 */
	public Notifier() {
		super();
		
		String serialNumber = AbstractStorageManager.getInstance().getState().getNotificationSerialNumber();
		String actionId = AbstractStorageManager.getInstance().getState().getNotificationTdsId();
		
		if (!StringUtils.isEmpty(serialNumber) && !StringUtils.isEmpty(actionId)) {
			storeContext(serialNumber, actionId);
			
			AbstractStorageManager storageManager = AbstractStorageManager.getInstance();
			InstanceStore store = storageManager.getState();
			store.setNotification("", "");
			store.setNotificationRemovalPending(true);
			
			try{
			storageManager.saveStorage();
			} catch(CodedException e) {
			}
			
			setEnabled(true);
		}
	}
	
	/**
	 * Swallows every exception, including the IllegalStateException from getInstance when no
	 * instance exists.
	 */
	public static void refresh() {
		try {
			boolean notificationsEnabled = ConfigurationManager.getActiveConfig().getNotificationSettings().isEnabled();
			boolean firstDeviceReady = AuthPolicy.hasReadyFirstDevice();
			
			if (notificationsEnabled && firstDeviceReady) {
				getInstance().apply();
			}
		} catch (Exception e) { }
	}
	
	protected abstract void apply();
	
	public static void registerPushToken(String pushToken) {
		for (ActivationState activation : AbstractStorageManager.getInstance().getState().getInstances()) {
			if (activation.isInitialized()) {
				String registeredToken = activation.getNotificationId();
				// pushToken must be non-null. Records that registered none or another one are registered again.
				if (StringUtils.isEmpty(registeredToken) || pushToken.compareTo(registeredToken) != 0) {
					NotificationRetryTask task = new NotificationRetryTask(activation, pushToken, 500);
					task.execute(NotificationRetryTask.class.getName(), null, null);
				}
			}
		}
	}
	
	/**
	 * Valid only if the serial matches an initialized activation's device name ignoring case, and
	 * the action id equals a configured signing id exactly. Every failing path calls clearContext,
	 * which also disables notifications.
	 */
	public static boolean isContextValid() {
		try {
			String serial = (String) ContextDataManager.getContextWithOrigin(Type.SERIAL_NUMBER, Origin.NOTIFICATION);
			String actionId = (String) ContextDataManager.getContextWithOrigin(Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
			
			if (!StringUtils.isEmpty(serial) && !StringUtils.isEmpty(actionId)) {
				boolean valid = false;
				
				for (ActivationState activation : AbstractStorageManager.getInstance().getState().getInstances()) {
					if (activation.isInitialized()) {
						DigipassDevice device = AbstractStorageManager.createDevice(activation);
						if (serial.compareToIgnoreCase(device.getName()) == 0) {
							valid = true;
							break;
						}
					}
				}
				
				if (!valid) {
					clearContext();
					return false;
				}
				
				boolean isActionIdPresent = false;
				for (TransactionDataSigning config : ConfigurationManager.getActiveConfig().getNotificationSettings().getInstances()) {
					if (config.getId().compareTo(actionId) == 0) {
						isActionIdPresent = true;
						break;
					}
				}
				
				if (!isActionIdPresent) { 
					clearContext();
					return false;
				}
				
				return true;
			} else {
				clearContext();
			}
		} catch (RuntimeException e) {
			// A runtime failure in any lookup counts as an invalid context.
			clearContext();
		}
				
		return false;
	}
	
	public static boolean isEnabled() {
		return enabled && isContextValid();
	}
	
	public static void setEnabled(boolean enabled) {
		Notifier.enabled = enabled;
	}
	
	/**
	 * An invalid context gives false. A valid and enabled context needs confirmation, and a valid
	 * context that is not enabled gives true. isEnabled checks the context a second time.
	 */
	public static boolean isReady() {
		boolean ready = false;
		
		if (isContextValid()) {
			if (isEnabled()) {
				if (isConfirmed()) {
					ready = true;
				}
			} else {
				ready = true;
			}
		}
		
		return ready;
	}
	
	public static void setConfirmed(boolean confirmed) {
		Notifier.confirmed = confirmed;
	}
	
	public static boolean isConfirmed() {
		return Notifier.confirmed;
	}
	
	public static void handleNotification(String notification, boolean enable, boolean saveNow) {
		// Example: a payload of length 20 gives a 10-character serial and a 6-character action id.
		// Length 15 is the minimum and leaves a 1-character id.
		if (StringUtils.isEmpty(notification) || notification.length() < 15) return;
		
		Notifier.setConfirmed(false);
		
		// Serial number at positions 2 to 11, transaction action id from position 14 on
		String serialNumber = notification.substring(2, 12);
		String transactionActionId = notification.substring(14);
		
		Notifier.storeContext(serialNumber, transactionActionId);
		
		// Persists the pair only when saveNow is true; save errors are ignored.
		if (saveNow == true) {
			AbstractStorageManager storageManager = AbstractStorageManager.getInstance();
			storageManager.getState().setNotification(serialNumber, transactionActionId);
			try {
				storageManager.saveStorage();
			} catch (CodedException e) { }
		}
		
		if (enable) {
			Notifier.setEnabled(true);
			
			// The screen is notified only for an enabled notification that was not saved.
			if (!saveNow) {
				String platformName = FlowManager.getInstance().getPlatformName();
				FlowManager.getInstance().getScreen().onMessage(platformName);
			}
		}
	}
	
	/**
	 * Leaves the confirmed flag untouched.
	 */
	public static void clearContext() {
		ContextDataManager.removeContextWithOrigin(Type.SERIAL_NUMBER, Origin.NOTIFICATION);
		ContextDataManager.removeContextWithOrigin(Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
		
		Notifier.setEnabled(false);
	}
	
	/**
	 * The status bar takes a colour from Android 5 (platform type 0) on.
	 */
	public static boolean isStatusBarColorSupported() {
		// Only the major version before the first dot is compared, so "7.1.2" gives true and "4.4"
		// false. A non-numeric major part gives false.
		PlatformManager platform = PlatformManager.getInstance();
		if (platform.getPlatformType() != 0) {
			return false;
		}
		try {
			return Integer.parseInt(platform.getOsVersion().split("\\.")[0]) >= 5;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Writes the pair that isContextValid reads back and clearContext removes.
	 */
	public static void storeContext(String serialNumber, String transactionActionId) {
		ContextDataManager.addContextWithOrigin(serialNumber, Type.SERIAL_NUMBER, Origin.NOTIFICATION);
		ContextDataManager.addContextWithOrigin(transactionActionId, Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
	}
}
