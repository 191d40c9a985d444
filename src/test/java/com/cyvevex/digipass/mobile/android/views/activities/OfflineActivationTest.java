package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J07: offline activation with a serial number and an activation code, typed or scanned, leads to the generated response, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivationTest {

    /** The stand-in server, started before each test and stopped after it. */
    @Rule
    public final ExternalResource server = AppLaunch.standInServer();

    @Test
    public void offlineActivationShowsTheResponseThenTheApplications() throws Exception {
        DigipassActivity a = AppLaunch.activateOffline("ABC7654321", "13579");
        assertNotNull("the activation result", AppLaunch.find(a, "Generated response:"));

        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "One-time password"));
        assertNotNull("a restart routes to the applications", AppLaunch.find(AppLaunch.start(), "One-time password"));
    }

    /** The passwords typed before any field had focus show as dots; the serial number shows as typed. */
    @Test
    public void typedPasswordsAreMasked() throws Exception {
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        AppLaunch.tap(a, "Accept");
        AppLaunch.tap(a, "Offline activation");
        AppLaunch.type(a, "ABC7654321", "", "13579", "13579");
        List<EditText> f = AppLaunch.fields(a);
        assertFalse(f.get(0).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(f.get(2).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(f.get(3).getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** With a camera the QR code of the server's token is scanned: a wrong activation code in it is refused, the right one activates. */
    @Test
    public void scannedActivationRefusesAWrongCodeThenActivates() throws Exception {
        String[] code = {"activationCode"};
        String serial = AppLaunch.admin("/admin/token", "userIdentifier=alice", "serialNumber", code);
        String wrong = code[0].substring(0, code[0].length() - 1) + (code[0].endsWith("0") ? "1" : "0");
        AppLaunch.prepare();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        DigipassActivity a = AppLaunch.start();
        AppLaunch.tap(a, "Accept");
        AppLaunch.tap(a, "Offline activation");
        AppLaunch.scan(a, "<QRCode><SN>" + serial + "</SN><AC>" + wrong + "</AC></QRCode>");
        assertEquals("the whole serial number", serial, AppLaunch.fields(a).get(0).getText().toString());
        AppLaunch.type(a, serial, "", "13579", "13579");
        AppLaunch.tap(a, "OK");
        assertEquals("The activation code is invalid.", AppLaunch.dismiss());

        a = AppLaunch.start();
        AppLaunch.tap(a, "Offline activation");
        AppLaunch.scan(a, "<QRCode><SN>" + serial + "</SN><AC>" + code[0] + "</AC></QRCode>");
        AppLaunch.type(a, serial, "", "13579", "13579");
        AppLaunch.tap(a, "OK");
        assertNotNull("the activation result", AppLaunch.find(a, "Generated response:"));
    }
}
