/*
 * Drives AuthHelper under Robolectric with a shadowed system FingerprintManager and the test Spass
 * classes, checking which provider runs, what the callback receives, and how cancelling and
 * restarting interact. Each callback method appends a tag to events, so a test asserts the whole
 * ordered sequence of callbacks, not just the last one. setUp grants the fingerprint permission
 * and turns the Samsung sensor off, so each test enables the sensors it needs. Results reach the
 * callback through the main looper, which is why tests idle it before asserting.
 */
package com.cyvevex.digipass.sdk.utils.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;

import com.cyvevex.digipass.sdk.utils.auth.provider.FingerprintProvider;
import com.cyvevex.digipass.sdk.utils.auth.provider.SamsungPassProvider;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

/** AuthHelper picks the system sensor when it is there, Samsung Pass otherwise, and none without either. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthHelperTest {

    private Activity activity;
    /**
     * Shadow of the platform FingerprintManager; tests use it to set hardware and enrolment and to
     * fire authentication results.
     */
    private ShadowFingerprintManager system;
    private final List<String> events = new ArrayList<>();
    /**
     * Each method appends one tag, with the code for errors and warnings, so an assertion on
     * events checks both the callbacks reached and their order.
     */
    private final AuthCallback callback = new AuthCallback() {
        public void onSuccess() { events.add("success"); }
        public void onCancel() { events.add("cancel"); }
        public void onUsePassword() { events.add("password"); }
        public void onError(int code, String message) { events.add("error " + code); }
        public void onWarning(int code, String message) { events.add("warning " + code); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        system = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        Spass.setSensor(false, false);
    }

    /**
     * Starts a run and idles the main looper so work posted during the start has run before the
     * caller asserts.
     */
    private void authenticate() throws AuthException {
        AuthHelper.authenticate(callback, activity, new DialogConfig.Builder(activity).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemSensorIsChosenOverSamsungPass() throws Exception {
        // Both the system sensor and Samsung Pass are present and enrolled here, so only the
        // provider choice decides which one runs.
        system.setIsHardwareDetected(true);
        system.setDefaultFingerprints(1);
        Spass.setSensor(true, true);

        authenticate();
        assertTrue(FingerprintProvider.getInstance().isAuthenticating());
        assertFalse(SamsungPassProvider.getInstance().isAuthenticating());
        system.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        // Only "success" is recorded: the Samsung provider never started, so nothing else reaches
        // the callback.
        assertEquals(List.of("success"), events);
    }

    @Test
    public void aCancelledRunsLateCancelErrorLeavesTheNextRunAlone() throws Exception {
        system.setIsHardwareDetected(true);
        system.setDefaultFingerprints(1);
        authenticate();
        AuthHelper.cancel();
        // The second run starts right after the cancel, before the first run's cancel error
        // arrives below.
        authenticate();
        // The platform delivers the first run's cancel error once the second has started.
        FingerprintProvider.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        system.authenticationSucceeds();
        system.authenticationFails(); // after the run has ended
        shadowOf(Looper.getMainLooper()).idle();
        // events holding only "success" shows that both the stale cancel error and the failure
        // after the run ended were dropped.
        assertEquals(List.of("success"), events);
    }

    @Test
    public void samsungPassRunStartedRightAfterACancelIsNotEndedByIt() throws Exception {
        Spass.setSensor(true, true);
        authenticate();
        AuthHelper.cancel();
        authenticate();
        // The dialog fragment is still present after the restart, so cancelling the first run did
        // not dismiss the second run's dialog.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fingerprintFragment"));
        SpassFingerprint.touch(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success"), events);
    }

    @Test
    public void samsungPassStartFailureIsReported() throws Exception {
        Spass.setSensor(true, true);
        AuthHelper.authenticate(callback, activity, new DialogConfig.Builder(activity).build());
        Spass.setSensor(true, false); // the finger is removed before the sensor starts
        // Idling runs the Samsung start only now, after the sensor was changed, so the callback
        // gets error -5211 and nothing else.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error -5211"), events);
    }

    @Test
    public void dialogRebuiltAfterTheProcessDiedCloses() throws Exception {
        Spass.setSensor(true, true);
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        AuthHelper.authenticate(callback, shown.get(), new DialogConfig.Builder(activity).build());
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        shown.saveInstanceState(saved);
        // The activity is rebuilt from the saved bundle, as after process death; the restored
        // fragment must close itself since no run belongs to it.
        Activity restored = Robolectric.buildActivity(Activity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getFragmentManager().findFragmentByTag("fingerprintFragment"));
        AuthHelper.cancel();
    }

    @Test
    public void samsungPassIsChosenWithoutSystemSensor() throws Exception {
        Spass.setSensor(true, true);
        assertTrue(AuthHelper.isAvailable(activity));

        authenticate();
        assertTrue(SamsungPassProvider.getInstance().isAuthenticating());
        // A non-matching touch gives warning -5214 and leaves the run going, as the next assertion
        // shows; the later matching touch then ends it with success.
        SpassFingerprint.touch(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SamsungPassProvider.getInstance().isAuthenticating());
        SpassFingerprint.touch(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("warning -5214", "success"), events);
        assertFalse(SamsungPassProvider.getInstance().isAuthenticating());
    }

    @Test
    public void withoutEnrolledSensorNothingIsAvailable() throws Exception {
        assertFalse(AuthHelper.isAvailable(activity));
        // Samsung Pass present without enrolled fingerprints makes isAvailable true while
        // hasEnrolledFingerprints stays false, so the two are reported separately.
        Spass.setSensor(true, false);
        assertTrue(AuthHelper.isAvailable(activity));
        assertFalse(AuthHelper.hasEnrolledFingerprints(activity));
    }
}
