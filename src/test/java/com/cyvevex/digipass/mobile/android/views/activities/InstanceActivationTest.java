package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import com.OrangeMoneyToken.R;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10 reactivation of the current instance (scanned: another token, then a new code for it); J11 the default instance by a long press (the profile's modal main screen). */
@RunWith(RobolectricTestRunner.class)
public class InstanceActivationTest {

    @org.junit.Before
    public void freshPhone() {
        AppLaunch.wipeFiles();
    }

    /** The stand-in server, started before each test and stopped after it. */
    @Rule
    public final ExternalResource server = AppLaunch.standInServer();

    @Test
    public void reactivationWithAnotherTokenThenANewCodeGivesCodesTheServerAccepts() throws Exception {
        DigipassActivity a = AppLaunch.activateOffline("ABC7654321", "13579");
        AppLaunch.tap(a, "OK");
        Object instance = FlowManager.getInstance().getSelectedRecord();
        // The first token's event counter moves past the server's window for a new token.
        for (int i = 0; i < 6; i++) {
            AppLaunch.tap(a, "One-time password");
            a.onBackPressed();
            AppLaunch.idle();
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        String[] code = {"activationCode"};
        String serial = AppLaunch.admin("/admin/token", "userIdentifier=alice", "serialNumber", code);
        reactivateByScan(a, serial, code[0]);
        reactivateByScan(a, serial, AppLaunch.admin("/admin/token", "userIdentifier=alice&serialNumber=" + serial, "activationCode"));
        assertEquals(java.util.List.of(instance), AbstractStorageManager.getInstance().getState().getInstances());
    }

    /** Reactivates the token from the settings by scanning SERIAL and CODE, then has a one-time password validated. */
    private static void reactivateByScan(DigipassActivity a, String serial, String code) throws Exception {
        a.findViewById(R.id.header_settings).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Reactivation");
        AppLaunch.tap(a, "Offline activation");
        AppLaunch.scan(a, "<QRCode><SN>" + serial + "</SN><AC>" + code + "</AC></QRCode>");
        // The serial and activation code fields keep what they show: the scanned values are used.
        AppLaunch.type(a, AppLaunch.fields(a).get(0).getText().toString(), "", "24680", "24680");
        AppLaunch.tap(a, "OK");
        AppLaunch.tap(a, "OK");
        AppLaunch.tap(a, "One-time password");
        AppLaunch.tap(a, "Go Online!");
        assertEquals("Code of " + serial + " accepted", AppLaunch.dismiss());
    }

    @Test
    public void longPressEnablesTheDefaultInstance() throws Exception {
        DigipassActivity a = AppLaunch.activateOffline("ABC7654321", "13579");
        AppLaunch.tap(a, "OK");
        AppLaunch.find(a, "One-time password").performLongClick();
        AppLaunch.idle();
        assertTrue(AppLaunch.tapInDialog("Yes"));
        assertSame(AbstractStorageManager.getInstance().getDefaultInstance(), FlowManager.getInstance().getSelectedRecord());
        assertNotNull(AppLaunch.find(a, "Offline activation"));
        for (int i = 0; i < 3; i++) {
            a = AppLaunch.start();
        }
        assertNotNull(AppLaunch.find(a, "Select a DIGIPASS"));
        assertEquals(2, AbstractStorageManager.getInstance().getState().getInstances().size());
    }
}
