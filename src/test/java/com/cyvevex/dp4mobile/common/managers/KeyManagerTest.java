/*
 * Tests the key AbstractKeyManager derives from the device and its encrypt and decrypt commands
 * under Robolectric, with the English profile active. It also tests the SecureSessionStore
 * password cache, which depends on the lock settings. getDefaultKey is read again after each
 * ANDROID_ID change and gives a different key. Data sealed under one device's key does not decrypt
 * to the same bytes under the other's.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.sdk.DeviceInfoProvider;
import com.cyvevex.dp4mobile.common.c.a.settings.LockSettings;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device-bound keys and the crypto of AbstractKeyManager, and the password cache built on them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyManagerTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ProfileFixture.loadEnglish();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
        DeviceInfoProvider.init();
    }

    /**
     * Writes the ANDROID_ID that the keys below depend on, into the started activity's content
     * resolver.
     */
    private void setAndroidId(String id) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void dataRoundTripsUnderTheDeviceKeyAndAnotherDeviceGetsAnotherKey() throws Exception {
        AbstractKeyManager keys = AbstractKeyManager.getInstance();
        setAndroidId("device-one");
        String key = keys.getDefaultKey();
        // Tokens activated with the default key are later opened with the record's key.
        assertEquals(key, keys.getKeyForRequest(new ActivationState()));

        byte[] plain = "a value of 25 bytes long.".getBytes();
        // The same mode byte must be given to encryptData and to decryptData.
        byte[] sealed = keys.encryptData(plain, key, (byte) 3);
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, keys.decryptData(sealed, key, (byte) 3));
        // With false, executeCryptoCommand produces the sealed form; with true, it gives back the
        // original under the same mode 2.
        byte[] legacy = keys.executeCryptoCommand(plain, key, (byte) 2, false);
        assertArrayEquals(plain, keys.executeCryptoCommand(legacy, key, (byte) 2, true));

        setAndroidId("device-two");
        String otherKey = keys.getDefaultKey();
        assertNotEquals(key, otherKey);
        // Decrypting with the other device's key returns bytes rather than throwing, but they
        // differ from the original.
        assertFalse(Arrays.equals(plain, keys.decryptData(sealed, otherKey, (byte) 3)));
    }

    @Test
    public void sessionStoreGivesThePasswordBackWithinItsTimeoutOnly() throws Exception {
        setAndroidId("device-one");
        LockSettings lock = ConfigurationManager.getActiveConfig().getAppSettings().getLockSettings();
        lock.setLockEnabled(true);
        // A lock timeout of 1 must lapse within the 2.5 seconds slept below.
        lock.setLockTimeout(1);

        SecureSessionStore.store("1234");
        assertTrue(SecureSessionStore.isActive());
        assertEquals("1234", SecureSessionStore.retrieve());

        Thread.sleep(2500);
        assertFalse(SecureSessionStore.isActive());
        // An expired store returns an empty string, not null.
        assertEquals("", SecureSessionStore.retrieve());
    }
}
