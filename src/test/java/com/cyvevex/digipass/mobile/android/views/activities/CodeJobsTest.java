package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * J12-J14 and J16 through the app (profile en.xml, password 13579): one-time password with its
 * countdown and password cache, wrong passwords, challenge typed and scanned, validation by the
 * stand-in server or by an opened URL, and a signature resumed after the app was stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeJobsTest {

    /** The stand-in server, started before each test and stopped after it. */
    @Rule
    public final ExternalResource server = AppLaunch.standInServer();

    /**
     * Set by activated() and read by the tests to build the server's "Code of … accepted" answer.
     */
    private String serial;

    /** An activated token the stand-in server knows, on the applications screen. */
    private DigipassActivity activated(boolean camera) throws Exception {
        // The array's single entry names a second field of the admin answer; afterwards code[0] is
        // typed as the activation code.
        String[] code = {"activationCode"};
        serial = AppLaunch.admin("/admin/token", "userIdentifier=alice", "serialNumber", code);
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        AppLaunch.tap(a, "Accept");
        AppLaunch.tap(a, "Offline activation");
        // Serial, activation code, then the password and its confirmation, in field order.
        AppLaunch.type(a, serial, code[0], "13579", "13579");
        AppLaunch.tap(a, "OK");
        // The camera flag is set before the last OK, which leaves the activation result for the
        // applications screen; j13 passes true so "Scan a challenge" can be used.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        AppLaunch.tap(a, "OK");
        return a;
    }

    /** The user leaves the app (it is stopped: the password cache is cleared) and comes back to it. */
    private static void leaveAndReturn(DigipassActivity a) {
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        // Pause, stop, restart, start, resume is the order Android follows for an activity that
        // leaves the screen and returns.
        phone.callActivityOnPause(a);
        phone.callActivityOnStop(a);
        phone.callActivityOnRestart(a);
        phone.callActivityOnStart(a);
        phone.callActivityOnResume(a);
        try {
            AppLaunch.settle();
        } catch (InterruptedException e) {
            // settle() throws a checked exception this helper does not declare, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The generated code shown on the result screen. */
    private static String code(View v) {
        // Only a shown TextView whose whole text is at least six digits counts: "123456" matches,
        // "12345" or "Code 123456" does not.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().matches("\\d{6,}")) {
            return ((TextView) v).getText().toString();
        }
        // Depth first, in child order, so the first match wins; a plain View skips the loop
        // because the instanceof check fails.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String found = code(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Null when no shown view holds such a number, which the tests assert against.
        return null;
    }

    private static String code(DigipassActivity a) {
        return code(a.getWindow().getDecorView());
    }

    @Test
    public void j12PasswordAskedThenCodeCountsDownAndTheNextDiffers() throws Exception {
        DigipassActivity a = activated(false);
        // Stopping the app clears the password cache, so the one-time password asks for the
        // password again.
        leaveAndReturn(a);
        AppLaunch.tap(a, "One-time password");
        assertNotNull("the password is asked again", AppLaunch.find(a, "Local password"));
        AppLaunch.type(a, "13579");
        AppLaunch.tap(a, "OK");
        String first = code(a);
        assertNotNull(first);
        assertNotNull(AppLaunch.find(a, "Remaining time"));

        // Running the main looper 61 seconds ahead lets the countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull("the countdown ends on the applications", AppLaunch.find(a, "Signature"));
        AppLaunch.tap(a, "One-time password");
        assertNotEquals(first, code(a));
    }

    @Test
    public void j12WrongPasswordsCountDownThenLock() throws Exception {
        DigipassActivity a = activated(false);
        leaveAndReturn(a);
        AppLaunch.tap(a, "One-time password");
        // Three wrong passwords: left takes 2, 1, then 0, and the third answer is the lock message
        // instead of a count.
        for (int left = 2; left >= 0; left--) {
            AppLaunch.type(a, "11111");
            AppLaunch.tap(a, "OK");
            assertEquals(left > 0 ? "The validation of the password failed. Tries remaining: " + left
                    : "The application has been locked. It must be reactivated.", AppLaunch.dismiss());
        }
        assertNotNull("a locked token is activated again", AppLaunch.find(a, "Offline activation"));
    }

    @Test
    public void j13ChallengeTypedThenScanned() throws Exception {
        DigipassActivity a = activated(true);
        AppLaunch.tap(a, "Challenge response");
        AppLaunch.type(a, "123456");
        AppLaunch.tap(a, "OK");
        // Challenge typed as "123456"; the scan below carries the same challenge in its DTF1
        // element.
        assertNotNull(code(a));
        AppLaunch.tap(a, "Go Online!");
        AppLaunch.settle();
        assertEquals("Code of " + serial + " accepted", AppLaunch.dismiss());

        AppLaunch.tap(a, "Scan a challenge");
        // The scan button starts the scanner for a result; scan() then answers it with the given
        // QR text.
        Intent scanner = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KillableQRCodeScannerSDKActivity.class.getName(), scanner.getComponent().getClassName());
        AppLaunch.scan(a, "<QRCode><DTF1>123456</DTF1></QRCode>");
        assertNotNull("the scanned challenge's response", code(a));
        AppLaunch.tap(a, "Go Online!");
        AppLaunch.settle();
        assertEquals("Code of " + serial + " accepted", AppLaunch.dismiss());
    }

    @Test
    public void j14CodeValidatedByTheServerOrSentByPhone() throws Exception {
        DigipassActivity a = activated(false);
        AppLaunch.tap(a, "One-time password");
        AppLaunch.tap(a, "Go Online!");
        AppLaunch.settle();
        assertEquals("Code of " + serial + " accepted", AppLaunch.dismiss());

        AppLaunch.tap(a, "Validate by phone");
        AppLaunch.tap(a, "Go Online!");
        // Validation by phone starts a view intent with a tel: URI instead of calling the server.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertTrue(dial.getDataString(), dial.getDataString().startsWith("tel:+15550100"));
    }

    @Test
    public void j16SignatureResumesAfterTheAppWasStopped() throws Exception {
        DigipassActivity a = activated(false);
        AppLaunch.tap(a, "Signature");
        // The account number is typed before the app is stopped, to check it survives the stop.
        AppLaunch.type(a, "12345678");
        leaveAndReturn(a);

        assertNotNull(AppLaunch.find(a, "Amount"));
        boolean kept = false;
        // Any field holding the typed account is enough, whatever its position.
        for (EditText field : AppLaunch.fields(a)) {
            kept |= "12345678".equals(field.getText().toString());
        }
        assertTrue("the typed account is back", kept);
        // Password, account, then amount, in field order.
        AppLaunch.type(a, "13579", "12345678", "100");
        AppLaunch.tap(a, "OK");
        AppLaunch.tap(a, "Go Online!");
        AppLaunch.settle();
        // Only the first line of the dialog text is compared.
        assertEquals("the amount typed after resuming is sent", "Code of " + serial + " accepted", AppLaunch.dismiss().split("\n")[0]);
        a.onBackPressed();
        AppLaunch.idle();
    }
}
