package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.core.storage.InstanceStore;
import com.cyvevex.dp4mobile.common.core.storage.LegacyRecord;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.utils.crypto.Pbkdf2;

import java.io.IOException;

/**
 * Reads storage written before the current key/value format into an InstanceStore. Subclasses
 * supply legacy reads, cleanup and the salt.
 */
public abstract class AbstractStorageMigrationManager {

    /**
     * The singleton instance for this class.
     */
    protected static AbstractStorageMigrationManager instance;

    /**
     * Static method to get the instance of the singleton.
     * @return The AbstractStorageMigrationManager instance of the singleton.
     */
    public static AbstractStorageMigrationManager getInstance(){
        if (instance == null)
            throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
        return instance;
    }

    /**
     * migrates from old storage
     *
     * @param store
     * @throws CodedException
     */
    public void migrate(InstanceStore store) throws CodedException, IOException {
        // The encrypted payload is tried first. The record format is read only when
        // readLegacyPayload() returned null. The boolean from migrateDefaultInstance() is ignored.
        if (!migrateEncryptedStore(store) ) {
            migrateDefaultInstance(store);
        }
    }

    /**
     * Migrate encrypted storage to default instance value (no multi-digipass management).
     *
     * @throws CodedException
     */
    private boolean migrateDefaultInstance(InstanceStore store) throws CodedException, IOException {
        // With no record, store is left as migrateEncryptedStore() left it, with its instances
        // cleared.
        LegacyRecord record = readLegacyRecord();
        if (record == null)
            return false;

        //Parse version
        store.setCryptoVersion(1);
        store.setVersion(5);

        store.setTimestamp(record.getTimestamp(), false);

        store.setIvr(record.getIvr());
        store.setLanguage(record.getLanguage());
        ActivationState instance;

        // An instance is built only when both vectors exist, so createDevice() builds from them
        // and returns a device. Type-zero devices are dropped. Others take the device's name.
        if (record.getStaticVector() != null && record.getDynamicVector() != null) {
            instance = new ActivationState();
            instance.setPostActivated(true);

            instance.setStaticVector(record.getStaticVector());
            instance.setDynamicVector(record.getDynamicVector());
            instance.setRegistrationId(record.getRegistrationId());
            instance.setUserId(record.getUserId());
            instance.setTds(record.getTds());

            DigipassDevice device = AbstractStorageManager.createDevice(instance);
            if (!device.isTypeZero()) {
                instance.setName(device.getName());
                store.getInstances().add(instance);
            }
        }

        // True even when no instance was added.
        return true;
    }

    /**
     * Crypto id 0 runs command 2 and keeps only the first 56 bytes, so its output must be at least
     * 56 bytes. Other ids use decryptData with 3 and return the output uncut. A nonzero decrypt
     * return code becomes a CodedException.
     */
    protected byte[] transformBytes(byte[] bytes, int idCrypto, boolean decrypt) throws CodedException {
        if (idCrypto == 0) {
            String key = "";
            // The key is decrypted only while detection is not active.
            if (!FlowManager.isDetectionActive()) {
                CryptoResult result = StringUtils.decrypt(
                        StringUtils.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5"),
                        StringUtils.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D2C543157" +
                                "588BC9987EBB5C495DC45AD5549DBBD8927278D4" +
                                "7342E60362D2F26AE7B7F021CEBAA4FC743C"));
                if (result.getReturnCode() != 0)
                    throw new CodedException(PasswordManager.createErrorResultForCode(result.getReturnCode()));

                key = new String(result.getOutput());
            }

            byte[] encryptedValue = AbstractKeyManager.getInstance().executeCryptoCommand(bytes, key, (byte) 2, decrypt);

            byte[] value = new byte[56];
            System.arraycopy(encryptedValue, 0, value, 0, value.length);
            return value;
        } else {
            CryptoResult result = StringUtils.decrypt(
                    StringUtils.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5"),
                    StringUtils.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D2C543157" +
                            "588BC9987EBB5C495DC45AD5549DBBD8927278D4" +
                            "7342E60362D2F26AE7B7F021CEBAA4FC743C"));

            if (result.getReturnCode() != 0)
                throw new CodedException(PasswordManager.createErrorResultForCode(result.getReturnCode()));

            String key = new String(result.getOutput());
            return AbstractKeyManager.getInstance().decryptData(bytes, key, (byte) 3);
        }
    }

    /**
     * Migrate encrypted storage to state (multi-digipass managment).
     *
     * @throws CodedException
     */
    private boolean migrateEncryptedStore(InstanceStore store) throws CodedException, IOException {
        // Cleared even when no payload is found, so the record fallback starts from an empty list.
        store.getInstances().clear();

        String encryptedData = readLegacyPayload();
        if (encryptedData == null)
            return false;

        // The first 4 characters are the version and the rest is hex ciphertext. For "0004AB12…"
        // the version is 4 and "AB12…" is decrypted.
        store.setVersion(Integer.parseInt(encryptedData.substring(0, 4)));
        // Must stay before decryptPayload(), which reads the crypto version from the storage
        // manager's state. loadStorage() passes that same state as store, so code 2 selects the key.
        store.setCryptoVersion(2);

        String clearData = decryptPayload(encryptedData.substring(4));
        parsePayload(clearData, store);

        //Parse version
        store.setVersion(5);
        return true;
    }

    /**
     * Decrypt and return data.
     *
     * @param encryptedPayload encrypted payload to decrypt.
     * @return decrypted data
     * @throws CodedException
     */
    private String decryptPayload(String encryptedPayload) throws CodedException {
        // A 32-byte key is derived from the key for this crypto version, readKey() and getSalt().
        // A nonzero SDK return code is thrown as a CodedException.
        int idCrypto = AbstractStorageManager.getInstance().getState().getCryptoVersion();
        int salt = getSalt();
        byte[] derivedKey = Pbkdf2.deriveKey(AbstractKeyManager.getInstance().getKeyByCode(idCrypto).getBytes(),
                AbstractStorageManager.getInstance().readKey().getBytes(), salt, 32);

        //Perform crypto operation
        CryptoResult result = DigipassSdk.decrypt((byte) 3,
                (byte) 3, derivedKey, null, StringUtils.hexToBytes(encryptedPayload));

        if (result.getReturnCode() != 0) {
            throw new CodedException(PasswordManager.createErrorResultForCode(result.getReturnCode()));
        }

        return new String(result.getOutput());
    }

    /**
     * Parse data stored in payload.
     *
     * @param payload the data to parse.
     * @param state the InstanceStore receiving the old data.
     */
    private void parsePayload(String payload, InstanceStore state) {
        // Entries are split on "§" and each is split into key and value on "¨". Entries that don't
        // give exactly two parts are ignored, for example "lg¨en§eula¨true§bad".
        String[] data = TextUtils2.splitString(payload, "§");
        String key, value;
        // One default instance is shared by all "dpp" keys. It becomes the post-activation
        // instance only if one of those keys appears.
        ActivationState instance = new ActivationState();
        instance.setName("DIGIPASS+");
        instance.setDefaultInstance(true);

        // Parse the payload to fill storage data.
        for (int i = 0; i < data.length; i++) {
            String[] pairs = TextUtils2.splitString(data[i], "¨");
            if (pairs.length == 2) {
                key = pairs[0];
                value = pairs[1];

                if ("lg".equals(key)) {
                    state.setLanguage(value);
                } else if ("eula".equals(key)) {
                    state.setEulaAccepted(value.equals("true"));
                } else if ("ivr".equals(key)) {
                    state.setIvr(value);
                } else if ("ts".equals(key)) {
                    // Integer.parseInt throws on a non-numeric timestamp, which aborts the
                    // migration.
                    state.setTimestamp(Integer.parseInt(value), false);
                } else if ("dppSv".equals(key)) {
                    state.setPostActivationInstance(instance);
                    instance.setStaticVector(StringUtils.hexToBytes(value));
                } else if ("dppDv".equals(key)) {
                    state.setPostActivationInstance(instance);
                    instance.setDynamicVector(StringUtils.hexToBytes(value));
                } else if ("dppPostAct".equals(key)) {
                    state.setPostActivationInstance(instance);
                    instance.setPostActivated(value.equals("true"));
                } else if ("dppTs".equals(key)) {
                    state.setTimestamp(Integer.parseInt(value), true);
                } else if ("instance".equals(key)) {
                    // Each "instance" entry adds a new instance, even if none of its "¦"-separated
                    // "key¯value" fields is valid.
                    ActivationState newInstance = new ActivationState();
                    state.getInstances().add(newInstance);

                    String[] fields = TextUtils2.splitString(value, "¦");
                    for (int j = 0; j < fields.length; j++) {
                        String[] instanceData = TextUtils2.splitString(fields[j], "¯");
                        if (instanceData.length == 2) {
                            key = instanceData[0];
                            value = instanceData[1];

                            if ("name".equals(key)) {
                                newInstance.setName(value);
                            } else if ("sv".equals(key)) {
                                newInstance.setStaticVector(StringUtils.hexToBytes(value));
                            } else if ("dv".equals(key)) {
                                newInstance.setDynamicVector(StringUtils.hexToBytes(value));
                            } else if ("uId".equals(key)) {
                                newInstance.setUserId(value);
                            } else if ("rId".equals(key)) {
                                newInstance.setRegistrationId(value);
                            } else if ("tds".equals(key)) {
                                newInstance.setTds(value);
                            } else if ("postAct".equals(key)) {
                                newInstance.setPostActivated(value.equals("true"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the legacy record in storage.
     * @return The legacy record.
     */
    protected abstract LegacyRecord readLegacyRecord() throws CodedException, IOException;

    /**
     * Clears old storage.
     */
    public abstract void clearLegacyStore();

    /**
     * Load storage and return data as a string.
     * @return data as a string.
     */
    protected abstract String readLegacyPayload() throws IOException;

    /**
     * Removes old storage.
     */
    public abstract void removeLegacyStore();

    /**
     * returns salt used when decrypting data.
     * @return the salt number.
     */
    protected abstract int getSalt();
}
