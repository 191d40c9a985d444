package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.OrangeMoneyToken.R;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J23: fingerprint protection on a phone with a sensor (the Samsung Pass stand-in), turned on and off from the settings. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    private static final String PROMPT = "Please authenticate using fingerprint recognition to protect your DIGIPASS";

    /** Runs the main looper while the flow's task works, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            AppLaunch.idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private static void tapInDialog(String text) throws InterruptedException {
        await(() -> AppLaunch.tapInDialog(text));
    }

    private static boolean protectedByFingerprint() {
        return AbstractStorageManager.getInstance().getState().getInstances().get(0).isBiometricUsed();
    }

    @After
    public void noSensor() {
        Spass.setSensor(false, false); // the stand-in's state is static: the next tests run on a phone without one
    }

    @Test
    public void fingerprintProtectionGoesOnAndOffFromTheSettings() throws Exception {
        Spass.setSensor(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        DigipassActivity first = AppLaunch.activateOffline("ABC7654321", "13579");
        tapInDialog("No"); // offered once after the activation
        assertNotNull(AppLaunch.find(first, "Generated response:"));
        DigipassActivity a = AppLaunch.start(); // and once at the next start, where Yes asks the password
        tapInDialog("Yes");
        assertNotNull(AppLaunch.find(a, "Local password"));
        a.onBackPressed();
        AppLaunch.idle();
        a.findViewById(R.id.header_settings).performClick();
        // The prompt holds the flow's task until a finger touches: the tasks run on a thread of their own, as on a phone.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());

        AppLaunch.tap(a, "Manage biometric protection");
        tapInDialog("Yes"); // activate
        await(() -> AppLaunch.find(a, "Local password") != null);
        assertTrue(AppLaunch.fields(a).get(0).isEnabled()); // the user can type it
        AppLaunch.type(a, "13579");
        AppLaunch.tap(a, "OK");
        await(() -> AppLaunch.findInDialog(PROMPT) != null);
        SpassFingerprint.touch(true);
        await(BiometricTest::protectedByFingerprint);

        await(() -> AppLaunch.find(a, "Settings") != null);
        AppLaunch.tap(a, "Re-generate derivation code"); // the finger opens the token
        await(() -> AppLaunch.findInDialog(PROMPT) != null);
        SpassFingerprint.touch(true);
        await(() -> AppLaunch.find(a, "Generated response:") != null);
        AppLaunch.tap(a, "OK");
        await(() -> AppLaunch.find(a, "Manage biometric protection") != null); // the settings, once the flow's task has answered
        AppLaunch.tap(a, "Manage biometric protection");
        tapInDialog("Yes"); // deactivate
        await(() -> AppLaunch.findInDialog(PROMPT) != null);
        SpassFingerprint.touch(true);
        await(() -> !protectedByFingerprint() && AppLaunch.find(a, "Settings") != null);
    }

    @Test
    public void aWrongPasswordStillCountsAfterARestart() throws Exception {
        Spass.setSensor(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        DigipassActivity a = AppLaunch.activateOffline("ABC7654321", "13579");
        tapInDialog("No");
        AppLaunch.tap(a, "OK");
        for (String left : new String[] { "2", "1" }) {
            a.findViewById(R.id.header_settings).performClick();
            AppLaunch.tap(a, "Manage biometric protection");
            tapInDialog("Yes");
            AppLaunch.type(a, "11111");
            AppLaunch.tap(a, "OK");
            assertTrue(AppLaunch.dismiss().endsWith("Tries remaining: " + left));
            a = AppLaunch.start(); // reads the store again
        }
    }
}
