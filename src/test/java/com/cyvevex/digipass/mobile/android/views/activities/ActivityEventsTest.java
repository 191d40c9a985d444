/*
 * Checks that the launcher activity's user events reach the flow controller with the expected
 * action codes. A Recorder subclass is installed as the controller's instance before launch, so
 * every action code passes through it, and each test drives the activity, runs the main looper,
 * and reads the codes it noted.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.mobile.android.sdk.ActivityController;
import com.cyvevex.digipass.mobile.android.views.widgets.CommandIdentifiable;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activity's events reach the flow: a list tap with its action code, Back as 0, a scan as inputs 12 and 15. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEventsTest {

    /** The app's own controller, noting each action code and what the screen holds under 12 and 15 when 17 comes. */
    static class Recorder extends ActivityController {
        final List<Integer> codes = new ArrayList<>();
        String input12;
        String input15;

        static Recorder install() {
            Recorder r = new Recorder();
            instance = r;
            return r;
        }

        private void note(int code) {
            codes.add(code);
            // Snapshot taken at the moment 17 arrives, before super hands the action on, so the
            // values are those the screen held then.
            if (code == 17 && getScreen() != null) {
                input12 = getScreen().getMessageForCode(12);
                input15 = getScreen().getMessageForCode(15);
            }
        }

        @Override
        public void performAction(int code) {
            note(code);
            // The code is noted first, then passed to the real handling so the app keeps behaving
            // normally.
            super.performAction(code);
        }

        @Override
        public void triggerAction(int code) {
            note(code);
            super.triggerAction(code);
        }
    }

    private Recorder flow;
    private DigipassActivity a;

    private void idle() {
        // Runs what was posted to the main looper so the flow's work has finished before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launch from the manifest with the recorder as the flow, and accept the EULA: the list of activations shows. */
    @Before
    public void launch() {
        AppLaunch.prepare();
        // Installed after prepare and before start so the launch's own actions are recorded;
        // tapping OK accepts the EULA, which ends with action 17.
        flow = Recorder.install();
        a = AppLaunch.start();
        a.findViewById(R.id.command_ok).performClick();
        idle();
        assertEquals(17, (int) flow.codes.get(flow.codes.size() - 1));
    }

    @Test
    public void tapOnListEntrySendsItsActionCode() {
        View row = AppLaunch.find(a, "Offline activation");
        assertTrue("a rendered list entry", row instanceof CommandIdentifiable);
        int code = ((CommandIdentifiable) row).getCommandId();
        row.performClick();
        idle();
        // The row's command id is exactly the code the tap sends.
        assertEquals(code, (int) flow.codes.get(flow.codes.size() - 1));
        assertNull("the flow moved on from the list", AppLaunch.find(a, "Offline activation"));
    }

    @Test
    public void backSendsZero() {
        int before = flow.codes.size();
        a.onBackPressed();
        idle();
        // Back adds exactly one code, 0, and nothing more.
        assertEquals(List.of(0), flow.codes.subList(before, flow.codes.size()));
    }

    @Test
    public void scannerResultReachesTheFlowAsInputs12And15() {
        Intent data = new Intent().putExtra("output_result", "0123ABCD").putExtra("output_code_type", 2);
        a.onActivityResult(0, Activity.RESULT_OK, data);
        idle();
        assertEquals(17, (int) flow.codes.get(flow.codes.size() - 1));
        assertEquals("0123ABCD", flow.input12);
        // A scanner code type of 2 reaches the flow as "1" under input 15.
        assertEquals("1", flow.input15);
    }
}
