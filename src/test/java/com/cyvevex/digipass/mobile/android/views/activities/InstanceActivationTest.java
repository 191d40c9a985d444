package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10 reactivation of the current instance; J11 the default instance by a long press (the profile's modal main screen). */
@RunWith(RobolectricTestRunner.class)
public class InstanceActivationTest {

    @org.junit.Before
    public void freshPhone() {
        AppLaunch.wipeFiles();
    }

    @Test
    public void reactivationActivatesTheSameInstanceAgain() throws Exception {
        DigipassActivity a = AppLaunch.activateOffline("ABC7654321", "13579");
        AppLaunch.tap(a, "OK");
        Object instance = FlowManager.getInstance().getSelectedRecord();
        a.findViewById(R.id.header_settings).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Reactivation");
        AppLaunch.tap(a, "Offline activation");
        byte[] staticVector = ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector();
        AppLaunch.type(a, "ABC7654321", ActivationCodeWriter.write(staticVector, "ABC7654321", null, null, null).activationCode, "24680", "24680");
        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "Generated response:"));
        assertEquals(java.util.List.of(instance), AbstractStorageManager.getInstance().getState().getInstances());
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
