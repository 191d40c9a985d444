package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.OrangeMoneyToken.R;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.task.CodeActivationTask;
import com.cyvevex.dp4mobile.common.managers.task.InstanceActivationTask;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J08 multi-device activation (French profile): scan-only path; the online path's tasks; J17. */
@RunWith(RobolectricTestRunner.class)
public class MultiDeviceActivationTest {

    /** The stand-in server, started before each test and stopped after it. */
    @Rule
    public final ExternalResource server = AppLaunch.standInServer();
    private DigipassActivity a;

    @Before
    public void startAtTheLicenceScanner() throws Exception {
        AppLaunch.wipeFiles();
        org.robolectric.RuntimeEnvironment.setQualifiers("fr");
        AppLaunch.prepare();
        a = AppLaunch.start();
        a.findViewById(R.id.command_ok).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Activation multi-appareil");
    }

    @Test
    public void scannedLicenceThenInstanceActivatesAndTheServerConfirms() throws Exception {
        AppLaunch.scan(a, "0123ABCD");
        assertEquals("Image is not a correct activation image.", AppLaunch.dismiss());

        AppLaunch.tap(a, "Activation multi-appareil");
        assertEquals("The confirmation password does not match to the password.", activateScanned("13570"));
        // an instance form left with a licence only (type two) drops the stored instances and closes
        assertTrue(a.isFinishing());
        assertTrue(AbstractStorageManager.getInstance().getState().getInstances().isEmpty());
        a = AppLaunch.start();
        AppLaunch.tap(a, "Activation multi-appareil");
        assertEquals("Activation of ABC1234567 confirmed", activateScanned("13579"));
        assertNotNull(AppLaunch.find(a, "Transaction sécurisée"));
        a.findViewById(R.id.header_settings).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Re-generate derivation code"); // J18: this token's code takes a challenge
        AppLaunch.type(a, "87654321");
        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "Generated response:"));
    }

    /** The user leaves the app after the licence: it opens on the activation again, which a new licence finishes. */
    @Test
    public void licenceThenRestartComesBackToTheActivation() throws Exception {
        AppLaunch.scan(a, AppLaunch.admin("/admin/licence", "userIdentifier=alice", "licenceMessage"));
        a = AppLaunch.start();
        AppLaunch.tap(a, "ABC1234567");
        AppLaunch.tap(a, "Activation multi-appareil");
        assertEquals("Activation of ABC1234567 confirmed", activateScanned("13579"));
        AppLaunch.tap(a, "Mot de passe à usage unique");
        AppLaunch.tap(a, "Go Online!");
        assertEquals("Code of ABC1234567 accepted", AppLaunch.dismiss());
    }

    /** J17: a scanned transaction is signed and validated, a linked one (J27) signed for the calling app; a deactivation removes the instance. */
    @Test
    public void secureTransactionSignsThenDeactivationRemovesTheInstance() throws Exception {
        assertEquals("Activation of ABC1234567 confirmed", activateScanned("13579"));
        Object activated = AbstractStorageManager.getInstance().getState().getInstances().get(0);
        AppLaunch.tap(a, "Transaction sécurisée");
        AppLaunch.scan(a, AppLaunch.admin("/admin/message", "serialNumber=ABC1234567&type=transaction&title=Virement&row1=Montant%3D100", "message"));
        AppLaunch.settle();
        assertEquals("Code of ABC1234567 accepted", AppLaunch.dismiss());

        // another app's link with a message (the password is in the session): its signature goes back to the link's x-success
        String back = "http%3A%2F%2F127.0.0.1%3A8765%2F";
        DigipassActivity linked = org.robolectric.Robolectric.buildActivity(DigipassActivity.class, new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("otpapp://app2app_secure_channel?x-success=" + back + "ok%3Fotp%3D%25_OTP_%25&x-error=" + back + "err&x-cancel="
                + back + "cancel&secure_message=" + AppLaunch.admin("/admin/message", "serialNumber=ABC1234567&type=transaction&row1=Montant%3D900", "message")))).setup().get();
        AppLaunch.idle();
        String otp = org.robolectric.Shadows.shadowOf(linked).getNextStartedActivity().getDataString();
        assertTrue(otp, otp.matches("http://127.0.0.1:8765/ok\\?otp=\\d{7}"));
        a = AppLaunch.start(); // the user opens the app again

        AppLaunch.tap(a, "Transaction sécurisée");
        AppLaunch.scan(a, AppLaunch.admin("/admin/message", "serialNumber=ABC1234567&type=deactivation", "message"));
        assertNotNull(view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ".*destroy your DIGIPASS.*"));
        assertTrue(AppLaunch.tapInDialog("Yes"));
        assertFalse(AbstractStorageManager.getInstance().getState().getInstances().contains(activated));
    }

    /** Licence, device code, instance message, challenge, password: the answer shown. */
    private String activateScanned(String confirmation) throws Exception {
        String[] licence = {"licenceMessage"};
        String id = AppLaunch.admin("/admin/licence", "userIdentifier=alice", "registrationIdentifier", licence);
        AppLaunch.scan(a, licence[0]);
        String deviceCode = ((TextView) view(a.getWindow().getDecorView(), "\\d{7}")).getText().toString();
        String instance = AppLaunch.admin("/admin/instance", "registrationIdentifier=" + id + "&deviceCode=" + deviceCode, "instanceActivationMessage");
        AppLaunch.tap(a, "Scan online image");
        AppLaunch.scan(a, instance);
        AppLaunch.type(a, "12345678");
        AppLaunch.tap(a, "OK");
        AppLaunch.type(a, "13579", confirmation);
        AppLaunch.tap(a, "OK");
        AppLaunch.settle();
        return AppLaunch.dismiss();
    }

    /** The licence registration ends in the envelope's -4501 (hidden curve name); R6 without a licence is refused. */
    @Test
    public void onlineTasksEndInTheEnvelopeErrorAndTheServersRefusal() throws Exception {
        new CodeActivationTask(a, "REG0001", "AUTH01", "246810").execute(CodeActivationTask.class.getName(), "", "");
        AppLaunch.settle();
        assertTrue(AppLaunch.dismiss().contains("-4501"));

        new InstanceActivationTask(a, "ABC1234567", "1234567", "REG0001", "00", "00").execute(InstanceActivationTask.class.getName(), "", "");
        AppLaunch.settle();
        assertEquals("No licence registration for this identifier and serial number", AppLaunch.dismiss());
    }

    private static View view(View v, String regex) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().matches(regex)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = view(((ViewGroup) v).getChildAt(i), regex);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
