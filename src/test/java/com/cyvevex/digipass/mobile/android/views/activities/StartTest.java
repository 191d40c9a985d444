package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.OrangeMoneyToken.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** First launch from the manifest: the EULA comes first; accepting leads on, declining ends the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private DigipassActivity launch() {
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        assertNotNull("the EULA is shown", a.findViewById(R.id.eula_text));
        return a;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.isShown();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void acceptingTheEulaLeadsToActivation() {
        DigipassActivity a = launch();
        a.findViewById(R.id.command_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.eula_text));
        assertTrue(shows(a.getWindow().getDecorView(), "Offline activation"));
    }

    @Test
    public void decliningTheEulaEndsTheApp() {
        DigipassActivity a = launch();
        a.findViewById(R.id.command_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing() || ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
