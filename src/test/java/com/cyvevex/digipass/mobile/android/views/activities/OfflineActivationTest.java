package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J07: offline activation with a serial number and an activation code leads to the generated response, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivationTest {

    @Test
    public void offlineActivationShowsTheResponseThenTheApplications() throws Exception {
        DigipassActivity a = AppLaunch.activateOffline("ABC7654321", "13579");
        assertNotNull("the activation result", AppLaunch.find(a, "Generated response:"));

        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "One-time password"));
        assertNotNull("a restart routes to the applications", AppLaunch.find(AppLaunch.start(), "One-time password"));
    }
}
