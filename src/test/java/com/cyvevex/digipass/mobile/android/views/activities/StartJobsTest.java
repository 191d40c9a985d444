package com.cyvevex.digipass.mobile.android.views.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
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
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.cyvevex.digipass.mobile.android.sdk.AssetProfileSource;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.LegacyStore;
import com.cyvevex.stubs.server.StandInServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Jobs that start with the app: root detection (J03), storage migration (J04), update check (J05), deep link (J27). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** The shown popup's message (a task's popup comes from its own thread); Back on it. */
    private static String popupThenBack() throws InterruptedException {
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
        d.cancel();
        AppLaunch.idle();
        return text;
    }

    /** The shipped profiles with one setting changed (the test's set-up). */
    private static void profileWith(String from, String to) {
        new AssetProfileSource() {
            {
                instance = this;
            }

            @Override
            protected InputStream openDefaultStream(String profile) throws CodedException {
                try (InputStream in = super.openDefaultStream(profile)) {
                    return new ByteArrayInputStream(new String(in.readAllBytes(), UTF_8).replace(from, to).getBytes(UTF_8));
                } catch (IOException e) {
                    throw new CodedException("profile", e);
                }
            }
        };
    }

    @Test
    public void aRootedDeviceIsRefusedWhenTheProfileBlocksIt() throws Exception {
        ShadowBuild.setTags("test-keys");
        profileWith("<RootDetectionMessage action=\"ignore\"", "<RootDetectionMessage action=\"block\"");
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        assertEquals("Your device is jailbroken or rooted. The application cannot be executed.", popupThenBack());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theOlderStoreIsMigratedAtStartAndItsTokenWorks() throws Exception {
        profileWith("updateCheckEnabled=", "legacyStorageSupported=\"true\" updateCheckEnabled=");
        AppLaunch.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // made, not started: the phone gets the id the older store's key is made from
        ActivityController<DigipassActivity> c = Robolectric.buildActivity(DigipassActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        shadowOf(c.get().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        ConfigurationManager.getInstance().loadConfigs();
        byte[] sv = ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector();
        String code = ActivationCodeWriter.write(sv, "ABC7654321", null, null, null).activationCode;
        byte[] dv = DigipassSdk.activate(sv, "ABC7654321", code, null, null, "13579",
                AbstractKeyManager.getInstance().getDefaultKey(), null).getDynamicVector();
        LegacyStore.write(app, "lg¨en.xml§eula¨true§instance¨name¯ABC7654321¦sv¯" + StringUtils.bytesToHex(sv)
                + "¦dv¯" + StringUtils.bytesToHex(dv) + "¦postAct¯true");

        DigipassActivity a = c.start().postCreate(null).resume().visible().get();
        AppLaunch.idle();
        assertFalse("the older store is removed", Arrays.asList(app.fileList()).contains("dms"));
        AppLaunch.tap(a, "One-time password");
        AppLaunch.type(a, "13579");
        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "Generated response:"));
    }

    @Test
    public void aVersionBelowTheServersMinimumStopsTheApp() throws Exception {
        File seed = File.createTempFile("seed", ".properties");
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
            System.clearProperty("standin.seed");
        }
    }

    @Test
    public void aLinkStartsTheActionItNamesWithItsData() throws Exception {
        AppLaunch.tap(AppLaunch.activateOffline("ABC7654321", "13579"), "OK");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("otpapp://CR?serialnumber=ABC7654321&challenge=1234"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DigipassActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        DigipassActivity a = Robolectric.buildActivity(DigipassActivity.class, link).setup().get();
        AppLaunch.idle();
        assertNotNull(AppLaunch.find(a, "Challenge response"));
        assertNotNull("the challenge of the link", AppLaunch.find(a, "1234"));
        AppLaunch.tap(a, "OK");
        assertNotNull(AppLaunch.find(a, "Generated response:"));
    }
}
