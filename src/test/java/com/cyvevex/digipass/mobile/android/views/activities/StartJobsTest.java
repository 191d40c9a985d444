/*
 * Checks the jobs that run at app start: root detection triggered by ShadowBuild's test-keys tag,
 * migration of an older store written by LegacyStore, the update check against a StandInServer
 * seeded with high version numbers, and otpapp links that start an action. popupThenBack waits for
 * a showing dialog that is not a progress dialog, reads its message and cancels it. The
 * link-while-rooted test runs the start-up task on a separate executor and uses a watchdog thread
 * to detect a stop that blocks.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.LegacyStore;
import com.cyvevex.stubs.server.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs that start with the app: root detection (J03), storage migration (J04), update check (J05), deep link (J27). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** The shown popup's message (a task's popup comes from its own thread); Back on it. */
    private static String popupThenBack() throws InterruptedException {
        // Polls up to 250 times at 20 ms, idling the main looper each round so that a popup posted
        // from another thread gets shown. Progress dialogs are skipped, and when several dialogs
        // are showing, the last one listed is kept.
        Dialog d = null;
        for (int i = 0; d == null && i < 250; i++) {
            AppLaunch.idle();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                d = shown.isShowing() && !(shown instanceof ProgressDialog) ? shown : d;
            }
            Thread.sleep(d == null ? 20 : 0);
        }
        assertNotNull("a popup is shown", d);
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // cancel takes the same path as Back on the dialog.
        d.cancel();
        AppLaunch.idle();
        return text;
    }

    @Test
    public void aRootedDeviceIsRefusedWhenTheProfileBlocksIt() throws Exception {
        // With the test-keys build tag, the device counts as rooted for the start-up check.
        ShadowBuild.setTags("test-keys");
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        assertEquals("Your device is jailbroken or rooted. The application cannot be executed.", popupThenBack());
        assertTrue(a.isFinishing());
    }

    /** The app is left while a link's error is on its way to the screen: leaving does not hang, and the stop's reset follows the error. */
    @Test
    public void leavingWhileALinksErrorComesUpDoesNotHang() throws Exception {
        ShadowBuild.setTags("test-keys");
        AppLaunch.prepare();
        ExecutorService tasks = Executors.newSingleThreadExecutor(); // the start-up task on its own thread, as on a phone
        CountDownLatch go = new CountDownLatch(1);
        // This first job blocks the single thread until go counts down, so the start-up task
        // queued behind it cannot run before setup returns.
        tasks.execute(() -> {
            try {
                go.await(); // holds the task until the activity is up
            } catch (InterruptedException e) {
            }
        });
        // Sends AsyncTasks to this executor instead of Robolectric's paused one, so the start-up
        // task runs on a real background thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<DigipassActivity> c = Robolectric.buildActivity(DigipassActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("otpapp://CR"))).setup();
        go.countDown();
        // The loop ends as soon as something is queued on the main looper, at most 250 rounds of
        // 20 ms.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20); // until the task waits for the screen to show its error
        }
        AtomicBoolean hung = new AtomicBoolean();
        Thread main = Thread.currentThread();
        // After five seconds the watchdog sets hung and interrupts the main thread to free a stop
        // that is blocked in an interruptible wait. Interrupting the watchdog once stop returns
        // ends it without setting the flag.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                hung.set(true);
                main.interrupt();
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        c.pause().stop();
        watchdog.interrupt();
        assertFalse("leaving waited for the task, which waited for the screen", hung.get());
        Dialog error = null;
        // Idles until the latest dialog exists and is no longer showing, so the error has to
        // appear and then be cleared by the stop.
        for (int i = 0; i < 250 && (error == null || error.isShowing()); i++) {
            AppLaunch.idle();
            Thread.sleep(20);
            error = ShadowDialog.getLatestDialog();
        }
        assertFalse("the error came up, then the stop's reset cleared the screen", error.isShowing());
        assertEquals("Your device is jailbroken or rooted. The application cannot be executed.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theOlderStoreIsMigratedAtStartAndItsTokenWorks() throws Exception {
        AppLaunch.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // made, not started: the phone gets the id the older store's key is made from
        ActivityController<DigipassActivity> c = Robolectric.buildActivity(DigipassActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        // Set on the created activity's TelephonyManager before LegacyStore writes, so the written
        // store and the migration at start use the same id.
        shadowOf(c.get().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        ConfigurationManager.getInstance().loadConfigs();
        byte[] sv = ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector();
        // The older store gets ABC7654321 with an activation code computed from the profile's
        // static vector and the password 13579.
        LegacyStore.writeToken(app, "ABC7654321", ActivationCodeWriter.write(sv, "ABC7654321", null, null, null).activationCode, "13579");

        // Finishing the lifecycle runs the start-up jobs, the migration among them.
        DigipassActivity a = c.start().postCreate(null).resume().visible().get();
        AppLaunch.settle();
        // The older store's file, dms, must be gone from the app's file list after migration.
        assertFalse("the older store is removed", Arrays.asList(app.fileList()).contains("dms"));
        AppLaunch.tap(a, "One-time password");
        AppLaunch.type(a, "13579");
        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "Generated response:"));
    }

    @Test
    public void aVersionBelowTheServersMinimumStopsTheApp() throws Exception {
        File seed = File.createTempFile("seed", ".properties");
        // With both versions at 99.0, the running app is below the server's minimum, so the update
        // check ends it.
        Files.writeString(seed.toPath(), "version.current=99.0\nversion.minimum=99.0\n");
        System.setProperty("standin.seed", seed.getPath());
        StandInServer server = StandInServer.start();
        try {
            AppLaunch.prepare();
            DigipassActivity a = AppLaunch.start();
            assertTrue(popupThenBack().startsWith("A mandatory update of the application is available."));
            assertTrue(a.isFinishing());
        } finally {
            server.stop();
            // Cleared so that later servers use the default seed.
            System.clearProperty("standin.seed");
        }
    }

    @Test
    public void aLinkStartsTheActionItNamesWithItsData() throws Exception {
        // A first activity is left in the middle of a signature, then paused and stopped, to show
        // that the link opens with its own data instead of resuming that screen.
        DigipassActivity signing = AppLaunch.activateOffline("ABC7654321", "13579");
        AppLaunch.tap(signing, "OK");
        AppLaunch.tap(signing, "Signature");
        AppLaunch.type(signing, "12345678");
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(signing);
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnStop(signing); // the link interrupts it
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("otpapp://CR?serialnumber=ABC7654321&challenge=1234"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's intent filter has to route a browsable otpapp link to DigipassActivity.
        assertEquals(DigipassActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // setup takes the new activity through create, start and resume with the link's serial and
        // challenge.
        DigipassActivity a = Robolectric.buildActivity(DigipassActivity.class, link).setup().get();
        AppLaunch.idle();
        assertNotNull(AppLaunch.find(a, "Challenge response"));
        assertNotNull("the challenge of the link", AppLaunch.find(a, "1234"));
        AppLaunch.type(a, "13579");
        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "Generated response:"));
    }
}
