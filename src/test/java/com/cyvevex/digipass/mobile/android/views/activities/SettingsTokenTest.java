/*
 * Exercises the token's settings entries after AppLaunch.settings has activated ABC7654321 with
 * the password 13579: derivation code, password change, rename and deletion. Each test acts
 * through AppLaunch taps and typing. It checks either the dismissed error text or the instances
 * that AbstractStorageManager stores.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J18-J22 from the settings screen (the header's settings button) after an offline activation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTokenTest {

    @Test
    public void derivationAsksThePasswordOnceTheSessionIsOverAndShowsTheCode() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        // Clearing the secure session forces the password prompt; a still-open session would skip
        // it.
        SecureSessionStore.clear();
        AppLaunch.tap(a, "Re-generate derivation code");
        // fields counts the visible input fields, and exactly one means that only the password is
        // asked.
        assertEquals("the password is asked", 1, AppLaunch.fields(a).size());
        AppLaunch.type(a, "13579");
        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "Generated response:"));
        AppLaunch.tap(a, "OK");
        assertNotNull("back to the settings", AppLaunch.find(a, "Change password"));
    }

    /** The old password is checked by the token, the confirmation and the minimum length before it. */
    @Test
    public void changePasswordChecksTheOldOneTheConfirmationAndTheLength() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        AppLaunch.tap(a, "Change password");
        // Each row holds the old password, the new one, its confirmation and the expected error.
        // The rows fix the order of the checks: a wrong old password fails even with matching new
        // ones, a mismatch is reported before the length, and 246 has three characters, one below
        // the minimum of 4.
        String[][] refused = {
                {"11111", "24680", "24680", "The validation of the old local password failed."},
                {"13579", "24680", "24681", "The confirmation password does not match to the password."},
                {"13579", "246", "246", "The new local password is too short. The minimal length is 4."}};
        for (String[] r : refused) {
            AppLaunch.type(a, r[0], r[1], r[2]);
            AppLaunch.tap(a, "OK");
            assertEquals(r[3], AppLaunch.dismiss());
        }
        // A valid change to 24680. The next change can only pass the old-password check if 24680
        // is now the stored password.
        AppLaunch.type(a, "13579", "24680", "24680");
        AppLaunch.tap(a, "OK");
        AppLaunch.tap(a, "Change password");
        AppLaunch.type(a, "24680", "97531", "97531");
        AppLaunch.tap(a, "OK");
        assertNotNull("the new password opened the token", AppLaunch.find(a, "Re-generate derivation code"));
    }

    @Test
    public void renameRefusesAnEmptyNameAndStoresTheTrimmedOne() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        AppLaunch.tap(a, "Rename the DIGIPASS");
        // A single space is refused as empty, so the name is trimmed before the emptiness check.
        AppLaunch.type(a, " ");
        AppLaunch.tap(a, "OK");
        assertEquals("You must enter a DIGIPASS name.", AppLaunch.dismiss());
        AppLaunch.type(a, " Savings ");
        AppLaunch.tap(a, "OK");
        assertEquals("Savings", AbstractStorageManager.getInstance().getState().getInstances().get(0).getName());
    }

    /** A second instance added from the settings is kept beside the first; deleting one shows the list to choose from. */
    @Test
    public void deletingOneOfTwoInstancesLeadsToTheListToChooseFrom() throws Exception {
        DigipassActivity a = AppLaunch.settings();
        AppLaunch.tap(a, "Add a DIGIPASS instance");
        AppLaunch.tap(a, "Offline activation");
        byte[] staticVector = ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector();
        // The activation code for the second serial ABC7654322 is computed from the profile's
        // static vector, so the app accepts it without a server.
        AppLaunch.type(a, "ABC7654322", ActivationCodeWriter.write(staticVector, "ABC7654322", null, null, null).activationCode,
                "13579", "13579");
        AppLaunch.tap(a, "OK");
        AppLaunch.tap(a, "OK");
        assertEquals(2, AbstractStorageManager.getInstance().getState().getInstances().size());

        a.findViewById(R.id.header_settings).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Delete the DIGIPASS");
        // Item 0 of the dialog's list is the instance deleted; afterwards one instance remains and
        // the list offers ABC7654321.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppLaunch.idle();
        assertEquals(1, AbstractStorageManager.getInstance().getState().getInstances().size());
        AppLaunch.tap(a, "ABC7654321");
        assertNotNull("the chosen instance's applications", AppLaunch.find(a, "One-time password"));

        a.findViewById(R.id.header_settings).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Delete the DIGIPASS");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppLaunch.idle();
        // A fresh AppLaunch.start reads storage again; the offline activation entry shows that no
        // instance survived the second deletion.
        assertNotNull("the last one stays deleted after a restart", AppLaunch.find(AppLaunch.start(), "Offline activation"));
    }
}
