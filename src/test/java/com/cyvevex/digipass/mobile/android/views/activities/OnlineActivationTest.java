package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.OrangeMoneyToken.R;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J06 online activation and J09 its confirmation, through the app's ActivationTask and LoginTask
 * against the stand-in server (seed registration REG0001 / AUTH01 / 246810): an empty field, a
 * wrong authorization code and a mismatched password confirmation are refused, then the retry
 * activates and the server confirms the new token.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineActivationTest {

    /** The stand-in server, started before each test and stopped after it. */
    @Rule
    public final ExternalResource server = AppLaunch.standInServer();

    @Test
    public void refusalsThenActivationConfirmedByTheServer() throws InterruptedException {
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        a.findViewById(R.id.command_ok).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Online activation");
        AppLaunch.tap(a, "OK");
        assertEquals("You must enter an identifier.", AppLaunch.dismiss());

        AppLaunch.type(a, "REG0001", "AUTH99", "246810");
        AppLaunch.tap(a, "OK");
        AppLaunch.settle();
        assertEquals("Wrong authorization code", AppLaunch.dismiss());

        AppLaunch.type(a, "REG0001", "AUTH01", "246810");
        AppLaunch.tap(a, "OK");
        AppLaunch.settle();
        AppLaunch.type(a, "13579", "13570");
        AppLaunch.tap(a, "OK");
        assertEquals("The confirmation password does not match to the password.", AppLaunch.dismiss());

        AppLaunch.type(a, "13579", "13579");
        AppLaunch.tap(a, "OK");
        AppLaunch.settle();
        String serial = AbstractStorageManager.getActiveDevice().getName();
        assertEquals("Activation of " + serial + " confirmed", AppLaunch.dismiss());
        assertTrue(FlowManager.getInstance().getSelectedRecord().isPostActivated());
        assertNotNull(AppLaunch.find(a, "One-time password"));
    }

    @Test
    public void anAccentedIdentifierReachesTheServer() throws Exception {
        AppLaunch.admin("/admin/registration", "registrationIdentifier=R%C3%89G3&userIdentifier=carol"
                + "&authorizationCode=AUTH03&activationPassword=246810", "retCode");
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        a.findViewById(R.id.command_ok).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Online activation");
        AppLaunch.type(a, "R\u00c9G3", "AUTH03", "246810");
        AppLaunch.tap(a, "OK");
        AppLaunch.settle();
        assertNotNull(AppLaunch.find(a, "Create local password"));
    }
}
