/*
 * Launches DigipassActivity through AppLaunch and checks the start sequence: permission dialogs
 * first, then the EULA, whose acceptance is kept across restarts and whose refusal ends the app.
 * launch calls AppLaunch.prepare before starting; the permission test starts without it and meets
 * the permission prompt instead of the EULA.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import com.OrangeMoneyToken.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** J01/J02, launched from the manifest: permissions first, then the EULA once; accepting leads on, declining ends the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private DigipassActivity launch() {
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        // Fails early if the EULA is not the first screen.
        assertNotNull("the EULA is shown", a.findViewById(R.id.eula_text));
        return a;
    }

    @Test
    public void acceptingTheEulaLeadsToActivationAndIsKeptAcrossRestarts() {
        DigipassActivity a = launch();
        a.findViewById(R.id.command_ok).performClick();
        AppLaunch.idle();
        // Once accepted, the EULA view is gone from the hierarchy.
        assertNull(a.findViewById(R.id.eula_text));
        assertNotNull(AppLaunch.find(a, "Offline activation"));

        // A second start has to read the stored acceptance.
        DigipassActivity again = AppLaunch.start();
        assertNull("no EULA on the next start", again.findViewById(R.id.eula_text));
        assertNotNull(AppLaunch.find(again, "Offline activation"));
    }

    @Test
    public void decliningTheEulaEndsTheApp() {
        DigipassActivity a = launch();
        a.findViewById(R.id.command_cancel).performClick();
        AppLaunch.idle();
        // Declining may either finish the activity or kill the process, so either outcome passes.
        assertTrue(a.isFinishing() || ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** A missing permission is asked with its reason and no flow starts; a camera refused for good leaves only the settings dialog. */
    @Test
    public void missingPermissionsAreAskedAndAPermanentRefusalStopsTheStart() {
        DigipassActivity a = AppLaunch.start();
        assertNull("no flow before the permissions", a.findViewById(R.id.eula_text));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ReadPhoneStateUsageDescription), shadowOf(asked).getMessage().toString());
        // The reason dialog's positive button triggers the system request, which the shadow
        // records.
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLaunch.idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE is granted while the camera result reports a denial; the next start
        // then shows only the mandatory-permissions message and no EULA.
        a.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        DigipassActivity again = AppLaunch.start();
        assertEquals(again.getString(R.string.MandatoryPermissionsMissing),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(again.findViewById(R.id.eula_text));
    }
}
