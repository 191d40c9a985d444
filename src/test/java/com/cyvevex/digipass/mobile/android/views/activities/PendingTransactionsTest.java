/*
 * Drives the activity through pending-transaction signing, push-notification handling and push
 * registration against a StandInServer that each test starts through activate and the @After hook
 * stops. activate loads the seed properties and, for a secure channel, rewrites the static vector
 * with binding required and points the server at that copy through the standin.seed system
 * property. It then offline-activates a token that the server's admin endpoint issues to alice.
 * The tests act through AppLaunch taps, typing and settle calls, and read their results from
 * dismissed popups and from FlowManager's selected record.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.obfuscated.EngineFixtures;
import com.cyvevex.digipass.sdk.utils.notification.client.PushClient;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.task.TransactionValidationTask;
import com.cyvevex.stubs.host.PlayServices;
import com.cyvevex.stubs.server.StandInServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J15 transaction data signing, J28 push registration and J29 an incoming notification, through
 * the app's TransactionListTask/TransactionValidationTask and NotificationRetryTask against the stand-in
 * server (seed: transaction T1 "Transfer to savings" 12345678 / 250 for alice).
 */
@RunWith(RobolectricTestRunner.class)
public class PendingTransactionsTest {

    /**
     * Assigned in activate just before the app starts, and stopped after each test.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that a rewritten seed from a secure-channel test does not carry into the next
        // test's server.
        System.clearProperty("standin.seed");
    }

    @Test
    public void listedRejectedWrongSignatureRefusedThenSignedAndAccepted() throws Exception {
        DigipassActivity a = activate(false);
        // Adds a second pending transaction for alice, so the list holds both T1 from the seed and
        // Pay rent.
        AppLaunch.admin("/admin/transaction", "userIdentifier=alice&name=Pay+rent&dtf1=87654321&dtf2=900", "retCode");
        AppLaunch.tap(a, "Pending transactions");
        AppLaunch.settle();
        assertNotNull(AppLaunch.find(a, "Transfer to savings"));
        AppLaunch.tap(a, "Pay rent");
        // Denying Pay rent leaves T1 as the only pending transaction.
        AppLaunch.tap(a, "Deny");
        AppLaunch.settle();
        assertEquals("Transaction Pay rent rejected", AppLaunch.dismiss());

        // The fourth entry of the active profile's application list; the cast throws
        // ClassCastException if that entry is not a TransactionDataSigning.
        TransactionDataSigning tds = (TransactionDataSigning) ConfigurationManager.getActiveConfig().getApplicationList().getItems().get(3);
        // Runs the validation directly with the signature 0000000 for T1, so the server's refusal
        // is reached without going through the signing screen.
        new TransactionValidationTask(tds, a, "0000000", "T1").execute(TransactionValidationTask.class.getName(), null, null);
        AppLaunch.settle();
        assertEquals("Wrong signature", AppLaunch.dismiss());

        AppLaunch.tap(a, "Pending transactions");
        AppLaunch.settle();
        // With Pay rent rejected, only T1 remains and its data field 12345678 is shown without
        // picking it from a list.
        assertNotNull("the one left opens at once", AppLaunch.find(a, "12345678"));
        AppLaunch.tap(a, "Accept");
        AppLaunch.tap(a, "Go Online!");
        AppLaunch.settle();
        assertTrue(AppLaunch.dismiss().startsWith("Transaction Transfer to savings accepted"));
    }

    @Test
    public void aNotificationOpensItsPendingTransaction() throws Exception {
        DigipassActivity a = activate(false);
        String serial = FlowManager.getInstance().getSelectedRecord().getName();
        a.onPause(); // as Android brings the notification to the running activity
        // The extra carries the selected record's serial. Calling onNewIntent between onPause and
        // onResume follows the order Android uses for an intent delivered to a running activity.
        a.onNewIntent(new Intent(a, DigipassActivity.class).putExtra(PushClient.EXTRA_CONTENT, "XX" + serial + "YYTDS"));
        a.onResume();
        AppLaunch.settle();
        // The password 13579 set during activation unlocks the token before the transaction is
        // shown.
        AppLaunch.type(a, "13579");
        AppLaunch.tap(a, "OK");
        AppLaunch.settle();
        assertNotNull(AppLaunch.find(a, "12345678"));
    }

    /** A phone with Play services and a token with a secure channel (the gate of Notifier.refresh) registers its push token. */
    @Test
    public void pushRegistrationKeepsTheTokenTheServerTook() throws Exception {
        // Installed before activate, so Play services are present when the token is created and
        // registration runs.
        PlayServices.install(RuntimeEnvironment.getApplication());
        activate(true);
        String token = PushClient.register(RuntimeEnvironment.getApplication(), "100200300400");
        // Polls up to 500 times at 20 ms, about ten seconds plus the settle calls, until the
        // record holds a notification id. If none arrives, the assert compares the token with null
        // and fails.
        for (int i = 0; i < 500 && FlowManager.getInstance().getSelectedRecord().getNotificationId() == null; i++) {
            AppLaunch.settle();
            Thread.sleep(20);
        }
        assertEquals(token, FlowManager.getInstance().getSelectedRecord().getNotificationId());
    }

    /**
     * Starts the server and the app, activates a token the server issued to alice (with a secure
     * channel: the seed's and the profile's static vector with that flag): the applications show.
     */
    private DigipassActivity activate(boolean secureChannel) throws Exception {
        Properties seed = new Properties();
        seed.load(new FileInputStream("stubs/server/seed.properties"));
        // Parses the seed's hex static vector into a device, requires binding on it and writes it
        // back to hex. This runs for both flag values, but the result is used only when
        // secureChannel is true.
        DigipassDevice dev = DeviceStore.loadStatic(StringUtils.hexToBytes(seed.getProperty("staticVector")));
        dev.settings.bindingRequired = true;
        String staticVector = StringUtils.bytesToHex(EngineFixtures.saveStatic(dev));
        if (secureChannel) {
            seed.setProperty("staticVector", staticVector);
            // A temporary copy leaves the checked-in seed unchanged; standin.seed has to be set
            // before StandInServer.start for the server to read it.
            File file = File.createTempFile("seed", ".properties");
            file.deleteOnExit();
            seed.store(new FileOutputStream(file), null);
            System.setProperty("standin.seed", file.getPath());
        }
        server = StandInServer.start();
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        if (secureChannel) {
            // Gives the profile's activation definition the same hex vector, so the app and the
            // server share the secure-channel setting.
            ConfigurationManager.getActiveConfig().getActivationDefinition().setName(staticVector);
        }
        // One-element array that the admin call fills with the activationCode field, while it
        // returns the serialNumber field.
        String[] code = {"activationCode"};
        String serial = AppLaunch.admin("/admin/token", "userIdentifier=alice", "serialNumber", code);
        // Accepts the EULA before the activation choice appears.
        a.findViewById(R.id.command_ok).performClick();
        AppLaunch.idle();
        AppLaunch.tap(a, "Offline activation");
        // Serial and activation code, then 13579 twice as the password and its confirmation.
        AppLaunch.type(a, serial, code[0], "13579", "13579");
        AppLaunch.tap(a, "OK");
        AppLaunch.tap(a, "OK");
        AppLaunch.settle();
        return a;
    }
}
