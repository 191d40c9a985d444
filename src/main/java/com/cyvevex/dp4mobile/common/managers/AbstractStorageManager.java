package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.core.storage.InstanceStore;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.digipass.sdk.utils.securestorage.StorageException;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.util.Hashtable;
import java.util.List;

/**
 * Keeps the in-memory InstanceStore and maps it to a flat key/value store. Subclasses supply the
 * storage primitives and must assign the static instance before getInstance() is called.
 */
public abstract class AbstractStorageManager {

    /**
     * The singleton instance for this class.
     */
    protected static AbstractStorageManager instance;

    /**
     * The state of the application
     */
    private final InstanceStore state = new InstanceStore();

    /**
     * Storage entry holding the current storage key
     */
    private static final String FMS_KEY_ID = "dfms4142";

    /**
     * Static method to get the instance of the singleton.
     *
     * @return The AbstractStorageManager instance of the singleton.
     */
    public static AbstractStorageManager getInstance() {
        // There is no lazy creation here. A subclass has to set instance first, otherwise every
        // static helper that goes through getInstance() throws IllegalStateException.
        if (instance == null)
            throw new IllegalStateException("AbstractStorageManager not initialized");
        return instance;
    }

    /**
     * Get the active Digipass device .
     *
     * @return The active {@link DigipassDevice} used in the application.
     */
    public static DigipassDevice getActiveDevice() {
        ActivationState instance = null;
        // The fallback to the first stored instance applies only when AuthPolicy.isMultiDeviceActivation() is
        // true. Otherwise the selected record is used as is, even when it is null.
        if (AuthPolicy.isMultiDeviceActivation()) {
            instance = FlowManager.getInstance().getSelectedRecord();
            if (instance == null && getInstance().getState().getInstances().size() > 0) {
                instance = getInstance().getState().getInstances().get(0);
            }
        } else {
            instance = FlowManager.getInstance().getSelectedRecord();
        }
        return AbstractStorageManager.createDevice(instance);
    }

    /**
     * Creates the Digipass device matching the activation data given in instance.
     *
     * @param instance the instance containing activation data.
     * @return the Digipass device found or null if no device found.
     */
    public static DigipassDevice createDevice(ActivationState instance) {
        DigipassDevice device = null;
        // Both vectors are needed to build from activation data. Otherwise the device code from
        // the active configuration is read as hex, and null is returned when that code is null
        // too.
        if (instance != null && instance.getStaticVector() != null && instance.getDynamicVector() != null) {
            device = new DigipassDevice(instance);
        } else {
            String deviceCode = ConfigurationManager.getActiveConfig().getActivationDefinition().getName();
            if (deviceCode != null) {
                device = new DigipassDevice(StringUtils.hexToBytes(deviceCode));
            }
        }
        return device;
    }

    /**
     * Getter for the state
     *
     * @return the state of the application.
     */
    public InstanceStore getState() {
        return state;
    }

    /**
     * Getter for default device instance being activated
     *
     * @return instance
     */
    public ActivationState getDefaultInstance() {
        // Created on first use and kept in state, so later calls, and parseHashtable, get the same
        // object back.
        if (state.getPostActivationInstance() == null) {
            ActivationState instance = new ActivationState();
            instance.setName("DIGIPASS+");
            instance.setDefaultInstance(true);
            state.setPostActivationInstance(instance);
        }
        return state.getPostActivationInstance();
    }

    /**
     * Saves the data in the storage, last instance first, then the post activation instance.
     *
     * @throws CodedException
     */
    public void syncAll() throws CodedException {
        // Goes from the last index down to 0, then the post-activation instance. Each
        // persistInstance() may call saveStorage(), so storage can be written once per instance.
        for(int i=state.getInstances().size()-1; i>=0; i--) {
            persistInstance(state.getInstances().get(i));
        }
        if (state.getPostActivationInstance() != null) {
            persistInstance(state.getPostActivationInstance());
        }
    }

    /**
     * Loads the data in the storage
     *
     * @throws CodedException
     */
    public void loadStorage() throws CodedException {
        try {
        	//clear before read
            state.getInstances().clear();

            // The key is the code-5 key followed by readKey(). It is written under FMS_KEY_ID
            // before the first readStorage(), and written again before each save below.
            String key = AbstractKeyManager.getInstance().getKeyByCode(5) + readKey();
            writeValue(FMS_KEY_ID, key);

            Hashtable<String, Object> source = readStorage();

            // The fallback chain runs only when legacy storage is supported: current store, then
            // "dfms48" (code-4 key), then "dfms" (code-3 key), then the legacy store. Each older
            // source that yields data is parsed, saved as version 5 under the current key, and
            // then cleared.
            if (!source.isEmpty()) {
                parseHashtable(source, state);
            //If source is empty, check if value is present in dfms48
            } else if (ConfigurationManager.getActiveConfig().getAppSettings().isLegacyStorageSupported()) {
                String deviceKey = AbstractKeyManager.getInstance().getKeyByCode(4);
                // With no code-4 key, source stays empty from the first read, so the next fallback
                // runs.
                if (deviceKey != null) {
                    writeValue("dfms48", deviceKey + readKey());
                    source = readStorage();
                }

                if (!source.isEmpty()) {
                    parseHashtable(source, state);
                    state.setVersion(5);
                    // FMS_KEY_ID is restored before saving, because "dfms48" was just written. The
                    // old entry is cleared only after saveStorage() returns, so a failed save
                    // leaves it in place.
                    writeValue(FMS_KEY_ID, key);
                    saveStorage();
                    clearEntry("dfms48");
                //If dfms 48 is also empty, check if value is present in dfms
                } else {
                    String fallbackKey = AbstractKeyManager.getInstance().getKeyByCode(3);
                    if (fallbackKey != null) {
                        writeValue("dfms", fallbackKey + readKey());
                        source = readStorage();
                    }
    
                    if (!source.isEmpty()) {
                        parseHashtable(source, state);
                        state.setVersion(5);
                        writeValue(FMS_KEY_ID, key);
                        saveStorage();
                        clearEntry("dfms");
                    //If dfms is also empty, then check if value present in legacy storage
                    } else {
                        // Last resort. The legacy store is cleared and removed only after the
                        // migrated state has been saved without an exception.
                        AbstractStorageMigrationManager.getInstance().migrate(state);
                        state.setVersion(5);
                        writeValue(FMS_KEY_ID, key);
                        saveStorage();
                        AbstractStorageMigrationManager.getInstance().clearLegacyStore();
                        AbstractStorageMigrationManager.getInstance().removeLegacyStore();
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including ones from the subclass primitives, is wrapped as
            // InternalError.
            throwInternalError(e);
        }
    }
    

    /**
     * Encrypts and saves the data in the storage.
     *
     * @throws CodedException
     */
    public void saveStorage() throws CodedException {
        try {
            String key = AbstractKeyManager.getInstance().getKeyByCode(5) + readKey();
            // The key is computed before writeState(), and writeKey() runs only after all entries
            // have been written.
            writeState(state);
            writeKey(key);
        } catch (Exception e) {
            throwInternalError(e);
        }
    }

    /**
     * Load data from a hashtable
     *
     * @param source
     * @param target
     */
    private void parseHashtable(Hashtable<String, Object> source, InstanceStore target) {
        // Numbers and flags are stored as strings and vectors as byte[]. Missing numeric keys read
        // as 0, and a non-numeric value throws NumberFormatException.
        target.setVersion(getInt(source, "v"));
        target.setCryptoVersion(getInt(source, "cVersion"));
        target.setLanguage(getString(source, "lg"));
        target.setEulaAccepted(getBoolean(source, "eula"));
        target.setTimestamp(getInt(source, "ts"), false);
        target.setIvr(getString(source, "ivr"));
        target.setNotification(getString(source, "notifSN"), getString(source, "notifTdsId"));

        // If postActivation Digipass is initialized.
        if (source.containsKey("dppSv") && getBoolean(source, "dppPostAct")) {

            // Restored only when "dppSv" exists and "dppPostAct" is exactly "true". A reset
            // written by writeState() leaves the vectors in place but skips this block.
            ActivationState instance = getDefaultInstance();

            // Set up post activation instance
            instance.setStaticVector(getBytes(source, "dppSv"));
            instance.setDynamicVector(getBytes(source, "dppDv"));
            instance.setPostActivated(getBoolean(source, "dppPostAct"));
            // "dppTs" goes to the post-activation timestamp slot (true), and "ts" goes to the
            // general one.
            target.setTimestamp(getInt(source, "dppTs"), true);
        }

        // A missing "instCnt" means no instances. Instance i uses keys such as "instance0name" and
        // "instance0sv".
        int size = getInt(source, "instCnt");
        for (int i = 0; i < size; i++) {
            // The default instance's entry is read into the default instance itself, so that a
            // reload keeps it one object (and one entry) with the one getDefaultInstance() gives.
            ActivationState instance = "DIGIPASS+".equals(getString(source, "instance" + i + "name")) ? getDefaultInstance() : new ActivationState();
            String prefix = "instance" + i;
            instance.setInitialized(getBoolean(source, prefix + "initialized"));
            // Uninitialized slots are skipped, but the loop keeps reading later indexes.
            if (instance.isInitialized()) {
                instance.setName(getString(source, prefix + "name"));
                instance.setStaticVector(getBytes(source, prefix + "sv"));
                instance.setDynamicVector(getBytes(source, prefix + "dv"));
                instance.setUserId(getString(source, prefix + "uId"));
                instance.setRegistrationId(getString(source, prefix + "rId"));
                instance.setTds(getString(source, prefix + "tds"));
                instance.setPostActivated(getBoolean(source, prefix + "postAct"));
                instance.setBiometricUsed(getBoolean(source, prefix + "biometricUsed"));
                instance.setBiometricAsked(getBoolean(source, prefix + "biometricAsked"));
                instance.setNotificationId(getString(source, prefix + "notifId"));
                instance.setPasswordFormat(getInt(source, prefix + "pwdFrmt"));
                int fingerprintVersion = getInt(source, prefix + "fingerprintVersion");
                // getInt() returns 0 for a missing key, so both an absent version and a stored 0
                // become 3.
                if(fingerprintVersion == 0){
                    // Missing fingerprint version defaults to 3
                    fingerprintVersion = 3;
                }
                instance.setFingerprintVersion(fingerprintVersion);

                // Do not permit orphan instances
                if (instance.getName() != null)
                    target.saveInstance(instance);
            }
        }
    }

    /**
     * Throws ClassCastException if the stored value is not a String.
     */
    private int getInt(Hashtable<String, Object> map, String key) {
        String value = (String) map.get(key);
        return Integer.parseInt(value == null ? "0" : value);
    }

    private boolean getBoolean(Hashtable<String, Object> map, String key) {
        // Only the exact string "true" counts. Missing keys and any other value give false.
        return "true".equals(map.get(key));
    }

    private String getString(Hashtable<String, Object> map, String key) {
        return (String) map.get(key);
    }

    private byte[] getBytes(Hashtable<String, Object> map, String key) {
        return (byte[]) map.get(key);
    }

    /**
     * Writes through putString()/putBytes(), which delete the entry of a null or empty value, so
     * a cleared field or an instance moved to a lower index keeps no older value.
     */
    private void writeState(InstanceStore source) {
        putString("v", "" + source.getVersion());
        putString("cVersion", "" + source.getCryptoVersion());
        // Counts every instance, including unnamed ones whose fields are not written. With instCnt
        // 2 and the second instance unnamed, a reload yields one instance, because no name is
        // stored for index 1.
        putString("instCnt", "" + source.getInstances().size());
        putString("lg", source.getLanguage());
        putString("eula", "" + source.isEulaAccepted());
        putString("ts", "" + source.getTimestamp(false));
        putString("ivr", source.getIvr());

        // The pending flag is cleared here, so the two notification entries are deleted on one
        // save only.
        if (source.isNotificationRemovalPending()) {
            source.setNotificationRemovalPending(false);
            deleteEntry("notifSN");
            deleteEntry("notifTdsId");
        } else {
            putString("notifTdsId", source.getNotificationTdsId());
            putString("notifSN", source.getNotificationSerialNumber());
        }

        // Initialization of post activation Digipass.
        if (source.isPostActivationResetPending()) {
            // Only the flag is written. "dppSv"/"dppDv" stay, and parseHashtable() ignores them
            // while this flag is "false".
            putString("dppPostAct", "false");
            source.setPostActivationResetPending(false);
        } else if (source.getPostActivationInstance() != null) {
            ActivationState instance = source.getPostActivationInstance();
            putBytes("dppSv", instance.getStaticVector());
            putBytes("dppDv", instance.getDynamicVector());
            putString("dppPostAct", "" + instance.isPostActivated());
            putString("dppTs", "" + source.getTimestamp(true));
        }

        int size = source.getInstances().size();
        for (int i = 0; i < size; i++) {
            ActivationState instance = source.getInstances().get(i);
            String prefix = "instance" + i;
            putString(prefix + "initialized", "" + instance.isInitialized());

            // Do not permit orphan instances
            if (instance.getName() != null) {
                putString(prefix + "name", instance.getName());
                putBytes(prefix + "sv", instance.getStaticVector());
                putBytes(prefix + "dv", instance.getDynamicVector());
                putString(prefix + "uId", instance.getUserId());
                putString(prefix + "rId", instance.getRegistrationId());
                putString(prefix + "tds", instance.getTds());
                putString(prefix + "postAct", "" + instance.isPostActivated());
                putString(prefix + "biometricUsed", "" + instance.isBiometricUsed());
                putString(prefix + "biometricAsked", "" + instance.isBiometricAsked());
                putString(prefix + "notifId", instance.getNotificationId());
                putString(prefix + "pwdFrmt", "" + instance.getPasswordFormat());
                putString(prefix + "fingerprintVersion", "" + instance.getFingerprintVersion());
            } else { // the name of an instance removed from this index would bring it back
                deleteEntry(prefix + "name");
            }
        }
    }

    /**
     * Null and empty strings are not written as empty entries: the key's older entry is deleted.
     */
    private void putString(String key, String value) {
        if (!StringUtils.isEmpty(value)) {
            writeEntry(key, value);
        } else {
            deleteEntry(key);
        }
    }

    private void putBytes(String key, byte[] value) {
        if (value != null) {
            writeBytes(key, value);
        } else {
            deleteEntry(key);
        }
    }

    /**
     * The error code placeholder becomes "-100". With no active config nothing is thrown, and the
     * caller returns normally.
     */
    private void throwInternalError(Exception e) throws CodedException {
        if (ConfigurationManager.getActiveConfig() != null) {
            String message = ConfigurationManager.getActiveConfig().getAppSettings().getText("InternalError").getText();
            message = TextUtils2.replaceAll(message,
                    "%_ErrorCode_%", "-100");
            throw new CodedException("InternalError", message, e);
        }
    }

    /**
     * Saves the instance's data in the storage when its state allows it.
     *
     * @throws CodedException
     */
    private void persistInstance(ActivationState newInstance) throws CodedException {
        // Not yet post-activated: always saved. Post-activated: saved only for a non-default
        // type-two device without slot M, or when there is no device, or for type zero or type
        // four. Other post-activated devices are not saved here.
        try {
            //Persist on all cases if not been post act
            if(!newInstance.isPostActivated()) {
                state.saveInstance(newInstance);
                saveStorage();
            } else {
                DigipassDevice device = AbstractStorageManager.createDevice(newInstance);

                //Type two device without slotM
                if (!newInstance.isDefaultInstance() && device != null && device.isTypeTwo() && !AuthPolicy.isRenewable()) {
                    state.saveInstance(newInstance);
                    saveStorage();

                    //No device, type zero or type four device
                } else if (device == null || device.isTypeZero() || device.isTypeFour()) {
                    state.saveInstance(newInstance);
                    saveStorage();
                }
            }
        } catch(Exception e) {
            //If creation issue, then not creatable so save

            state.saveInstance(newInstance);
            // Any exception in the try, including from createDevice() or a failed saveStorage(),
            // leads to one more save attempt. If this attempt fails, the exception propagates.
            saveStorage();
        }
    }

    /**
     * Search for an instance in the list while he is not found.
     *
     * @param name the name for the instance to find.
     * @return the instance found.
     */
    protected static ActivationState findInstance(String name) {

        // Returns the first stored instance whose device name equals name, or null. name must not
        // be null.
        List<ActivationState> res = AbstractStorageManager.getInstance().getState().getInstances();
        ActivationState instance = null;

        // Return the first value corresponding to chosen digipass.
        for (int i = 0; instance == null && i < res.size(); i++) {
            DigipassDevice temp = AbstractStorageManager.createDevice(res.get(i));
            if (temp != null && name.equals(temp.getName()))
                instance = res.get(i);
        }
        return instance;
    }

    /**
     * Reads the stored data.
     *
     * @return the decrypted data.
     */
    protected abstract Hashtable<String, Object> readStorage() throws StorageException;

    /**
     * Writes the key value in storage.
     */
    protected abstract void writeKey(String value);

    /**
     * Writes the value in storage for key id.
     *
     * @throws StorageException
     */
    protected abstract void writeValue(String keyId, String value) throws StorageException;

    /**
     * Writes the bytes values in the mobile file storage.
     *
     * @param key
     * @param value
     */
    protected abstract void writeBytes(String key, byte[] value);

    /**
     * Reads the value in storage.
     *
     * @return The key value.
     * @throws CodedException
     */
    protected abstract String readKey() throws CodedException;

    /**
     * Clears the entry value in storage.
     */
    protected abstract void clearEntry(String keyId);

    /**
     * Writes the value in the mobile file storage.
     */
    protected abstract void writeEntry(String key, String value);


    /**
     * Deletes the value from the mobile file storage.
     */
    protected abstract void deleteEntry(String key);

}
