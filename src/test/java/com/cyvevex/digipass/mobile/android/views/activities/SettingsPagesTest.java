/*
 * Opens the settings screen through AppLaunch.settings in each test and walks its language,
 * information, time-synchronization and help entries, returning through back. The time test also
 * starts a StandInServer for the online sync and stops it in a finally block, so a failed
 * assertion still frees the server.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.mobile.android.views.widgets.DateTimePicker;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stubs.server.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24, J25, J26, J30: the settings screen's language, information, time and help entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    /**
     * Idling after onBackPressed lets the posted screen change run before the next find or tap.
     */
    private static void back(DigipassActivity a) {
        a.onBackPressed();
        AppLaunch.idle();
    }

    @Test
    public void languageSwitchesToTheFrenchProfile() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        AppLaunch.tap(a, "Change language");
        AppLaunch.tap(a, "français");
        assertNotNull(AppLaunch.find(a, "Paramètres"));
        back(a);
        // The French profile also relabels the main screen, which is checked after leaving
        // settings.
        assertNotNull(AppLaunch.find(a, "Mot de passe à usage unique"));
    }

    @Test
    public void instanceAndProviderInformation() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        AppLaunch.tap(a, "DIGIPASS information");
        assertNotNull(AppLaunch.find(a, "ABC7654321"));
        assertNotNull(AppLaunch.find(a, "Client/Server time shift: "));
        back(a);
        AppLaunch.tap(a, "Provider information");
        assertEquals(14, a.getState());
        back(a);
        assertEquals(2, a.getState());
    }

    @Test
    public void offlineSyncTakesTheTypedTimeAndOnlineSyncTheServers() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        AppLaunch.tap(a, "Offline time synchronization");
        int hour = DateTimePicker.getTimePicker().getHour();
        // Moves the picker one hour ahead, or one hour back at 23 so the hour stays within 0-23.
        // For example, 14 becomes 15 with an expected shift of +3600 seconds, and 23 becomes 22
        // with -3600.
        DateTimePicker.getTimePicker().setHour(hour < 23 ? hour + 1 : hour - 1);
        // the picked time keeps the current seconds: the minute is the one at OK, should a minute have passed since the picker opened
        DateTimePicker.getTimePicker().setMinute(java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")).get(java.util.Calendar.MINUTE));
        AppLaunch.tap(a, "OK");
        long shift = FlowManager.getInstance().getTimeShift();
        // The one-second delta absorbs the seconds that pass between opening the picker and
        // pressing OK.
        assertEquals(hour < 23 ? 3600 : -3600, shift, 1);

        StandInServer server = StandInServer.start();
        try {
            AppLaunch.tap(a, "Online time synchronization");
            // Polls up to 250 times at 20 ms, about five seconds, until the online sync changes
            // the shift; idle runs the posted result on the main looper.
            for (int i = 0; i < 250 && FlowManager.getInstance().getTimeShift() == shift; i++) {
                Thread.sleep(20);
                AppLaunch.idle();
            }
            // The server runs on the same machine and clock, so the shift returns to within five
            // seconds of zero.
            assertEquals(0, FlowManager.getInstance().getTimeShift(), 5);
        } finally {
            server.stop();
        }
    }

    @Test
    public void helpPagesAndTheOnlineHelpUrl() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        AppLaunch.tap(a, "Help");
        assertNotNull(AppLaunch.find(a, "Settings hold the password, instances, time and language."));
        back(a);
        back(a);
        AppLaunch.tap(a, "About");
        assertNotNull(AppLaunch.find(a, "Security authenticator"));
        back(a);
        a.findViewById(R.id.header_settings).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Add a DIGIPASS instance");
        AppLaunch.tap(a, "Help");
        // Online help leaves the app through an ACTION_VIEW intent, which Robolectric records as
        // the next started activity instead of launching it.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/help"));
    }
}
