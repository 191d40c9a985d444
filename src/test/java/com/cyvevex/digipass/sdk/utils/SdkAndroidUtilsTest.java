/*
 * Runs four Android-side SDK utilities on Robolectric's simulated device: password-encrypted
 * key-value storage, a device fingerprint built from settings such as the secure Android ID, GPS
 * fixes with bounds checks through the shadowed LocationManager, and root detection against a path
 * list. Each test prepares its device state through shadows, Settings or a temporary file before
 * calling the utility, then checks the result or status code.
 */
package com.cyvevex.digipass.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.cyvevex.RootDetector;
import com.cyvevex.digipass.sdk.utils.fingerprint.DeviceFingerprint;
import com.cyvevex.digipass.sdk.utils.fingerprint.FingerprintParams;
import com.cyvevex.digipass.sdk.utils.location.LocationHelper;
import com.cyvevex.digipass.sdk.utils.location.LocationReading;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage;
import com.cyvevex.digipass.sdk.utils.securestorage.StorageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The SDK's Android-side utilities on Robolectric's device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkAndroidUtilsTest {

    /**
     * The Robolectric application is the Context every utility call receives, so settings, stored
     * files and location state all live on this simulated device.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storagePersistsAcrossReopenAndRefusesWrongPassword() {
        SecureStorage storage = SecureStorage.create("t", "pw", 320, app);
        storage.putString("k", "v");
        storage.putBytes("b", new byte[] {1, 2});
        // persist rewrites the store under the new password "pw2", so the reopen below must use it
        // and the old password is then refused; 320 matches every other create and persist call
        // here.
        storage.persist("pw2", 320, app);

        SecureStorage reopened = SecureStorage.create("t", "pw2", 320, app);
        assertEquals("v", reopened.getString("k"));
        // getAll returns untyped values, so the byte entry is cast back to byte[]; its length of 2
        // shows the array survived the reopen.
        assertEquals(2, ((byte[]) reopened.getAll().get("b")).length);
        assertThrows(StorageException.class, () -> SecureStorage.create("t", "pw", 320, app));

        SecureStorage.deleteStorage("t", app);
        // After deleteStorage, create with the old password "pw" no longer fails and starts with
        // zero entries.
        assertEquals(0, SecureStorage.create("t", "pw", 320, app).getAll().size());
    }

    @Test
    public void fingerprintIsStableAndFollowsTheIdentifier() {
        // ANDROID_ID is read when compute runs, not when FingerprintParams is built: the same
        // params object gives a different value once the ID becomes "a2".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        FingerprintParams params = new FingerprintParams("mask", app);
        String first = DeviceFingerprint.compute(params);
        assertEquals(first, DeviceFingerprint.compute(new FingerprintParams("mask", app)));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a2");
        assertNotEquals(first, DeviceFingerprint.compute(params));
        // Dropping the Android ID and adding the serial changes the value again, so these flags
        // choose which device properties enter the computation.
        params.setIncludeAndroidId(false);
        params.setIncludeSerial(true);
        assertNotEquals(first, DeviceFingerprint.compute(params));
    }

    @Test
    public void locationFixInsideAndOutsideBounds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.85);
        here.setLongitude(4.35);
        here.setAccuracy(10);
        here.setTime(1000);
        shadowOf(lm).simulateLocation(here);

        assertTrue(LocationHelper.isLocationEnabled(app));
        LocationReading fix = LocationHelper.getLocation(0, app, 30);
        assertEquals(10, fix.getAccuracy(), 0);
        // 0.01 degree of latitude is about 1.1 km.
        assertTrue(LocationHelper.isInsideBounds(fix, List.of(new LocationReading(50.86, 4.35, 2000, 0))));
        // The same point with 500 instead of 2000 as its third value no longer holds the fix about
        // 1.1 km away, so that value bounds the allowed distance.
        assertFalse(LocationHelper.isInsideBounds(fix, List.of(new LocationReading(50.86, 4.35, 500, 0))));
    }

    @Test
    public void rootDetectionFindsSuInACheckedPath() throws Exception {
        assertEquals(0, RootDetector.detect("").getStatus());
        // su sits in a fresh temporary directory so the check depends on no real device path;
        // deleteOnExit removes it when the JVM exits.
        File su = new File(Files.createTempDirectory("xbin").toFile(), "su");
        assertTrue(su.createNewFile());
        su.deleteOnExit();
        // Entries are a prefix letter, a colon, a path and a semicolon; with prefix "f" the
        // existing file yields status -4601, while the empty list above yields 0.
        assertEquals(-4601, RootDetector.detect("f:" + su.getPath() + ";").getStatus());
        // The same path under prefix "x" is reported through getErrorCode as -4602 rather than
        // through getStatus.
        assertEquals(-4602, RootDetector.detect("x:" + su.getPath() + ";").getErrorCode());
    }
}
