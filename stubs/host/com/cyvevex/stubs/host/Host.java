package com.cyvevex.stubs.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import com.cyvevex.digipass.mobile.android.views.activities.KillableQRCodeScannerSDKActivity;
import com.cyvevex.dp4mobile.common.managers.LegacyStore;
import com.cyvevex.stubs.server.StandInServer;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * Stand-in for the phone and its user (not part of the app, not a test): boots the app from its
 * manifest under Robolectric, beside the stand-in server, and drives it from standard input, one command a line, printing the
 * screen after each. Commands: show, tap TEXT (or #id), long TEXT, type N TEXT, menu TEXT, back, home,
 * scan TEXT, push TEXT, open URI, allow, deny, wait SECONDS, shot FILE, quit. The phone grants the app's
 * permissions before it starts, unless -Dhost.permissions=ask: it then asks the user when the app requests
 * one, and allow or deny answers (a permission denied twice is not asked again). The system property host.qualifiers
 * (e.g. -Dhost.qualifiers=fr) sets the device's configuration, as a test's @Config(qualifiers) does;
 * -Dhost.playservices=true gives the phone Play services ({@link PlayServices}); -Dhost.buildTags=test-keys
 * makes it a rooted build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Host {

    public static void main(String[] args) throws Exception {
        StandInServer.start();
        Result r = new JUnitCore().run(Host.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's main thread never ends, and exec:java waits for non-daemon threads.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<? extends Activity> controller;

    @Test
    public void run() throws Exception {
        if (System.getProperty("host.qualifiers") != null) {
            // The device's configuration (e.g. "fr": the locale that picks the profile), as a test's @Config(qualifiers).
            RuntimeEnvironment.setQualifiers(System.getProperty("host.qualifiers"));
        }
        if (Boolean.getBoolean("host.camera")) {
            // -Dhost.camera=true: a phone with a camera; actions with scanned fields are listed
            // (and the offline activation then scans its code).
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        }
        if (System.getProperty("host.buildTags") != null) {
            // The device's build tags (e.g. "test-keys": a rooted build), as a test's ShadowBuild.setTags.
            ShadowBuild.setTags(System.getProperty("host.buildTags"));
        }
        Application app = RuntimeEnvironment.getApplication();
        if (!"ask".equals(System.getProperty("host.permissions"))) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (SENSOR != null) {
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            if (SENSOR.equals("samsung")) {
                Spass.setSensor(true, true);
            } else {
                ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
                fm.setIsHardwareDetected(true);
                fm.setDefaultFingerprints(1);
            }
            ExecutorService serial = Executors.newSingleThreadExecutor(r -> new Thread(r, "flow task"));
            ShadowPausedAsyncTask.overrideExecutor(r -> { // one after another, as AsyncTask.execute does
                FLOW_TASKS.incrementAndGet();
                serial.execute(() -> {
                    try {
                        r.run();
                    } finally {
                        FLOW_TASKS.decrementAndGet();
                    }
                });
            });
        }
        if (Boolean.getBoolean("host.playservices")) {
            PlayServices.install(app); // -Dhost.playservices=true: a phone with Play services, the app registers for pushes
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, launch).create();
        if (System.getProperty("host.imei") != null) {
            // -Dhost.imei=ID: the phone's telephony id, as the app (granted READ_PHONE_STATE) reads it
            for (Context c : new Context[]{app, controller.get()}) {
                shadowOf(c.getSystemService(TelephonyManager.class)).setDeviceId(System.getProperty("host.imei"));
            }
        }
        if (System.getProperty("host.olderToken") != null) {
            olderVersion(app, System.getProperty("host.olderToken").split(",", 2));
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                if (!command(line)) {
                    System.out.println("commands: show | tap TEXT | long TEXT | type N TEXT | menu TEXT | back | home | finger yes|no"
                            + " | scan TEXT | push TEXT | open URI | allow | deny | wait SECONDS | shot FILE | quit");
                }
            } catch (Exception e) {
                Throwable root = e;
                while (root.getCause() != null) {
                    root = root.getCause();
                }
                System.out.println("error: " + root);
                e.printStackTrace();
            }
            settle();
            for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                // what the app asked the phone to open (e.g. a browser for a URL); the scanner is answered by scan
                System.out.println("started: " + (i.getComponent() != null ? i.getComponent().getShortClassName()
                        : i.getAction() + " " + i.getDataString()));
            }
            if (!line.equals("show") && !line.startsWith("shot ")) {
                show();
            }
            System.out.flush();
        }
    }

    /**
     * -Dhost.olderToken=USER,PASSWORD: the older version of the app has run on the phone (needs -Dhost.imei):
     * the stand-in server issued USER a token (/admin/token), and its store ({@link LegacyStore}) holds
     * that token, activated offline with PASSWORD, and the EULA accepted.
     */
    private static void olderVersion(Application app, String[] userAndPassword) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.port() + "/admin/token").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("userIdentifier=" + URLEncoder.encode(userAndPassword[0], UTF_8)).getBytes(UTF_8));
        String answer = new String(c.getInputStream().readAllBytes(), UTF_8);
        Matcher serial = Pattern.compile("serialNumber=\"([^\"]*)\"").matcher(answer);
        Matcher code = Pattern.compile("activationCode=\"([^\"]*)\"").matcher(answer);
        if (!serial.find() || !code.find()) {
            throw new IllegalStateException("/admin/token answered " + answer);
        }
        LegacyStore.writeToken(app, serial.group(1), code.group(1), userAndPassword[1]);
        System.out.println("older version's token: " + serial.group(1) + " (activation code " + code.group(1) + ")");
    }

    private boolean command(String line) throws Exception {
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        Activity a = controller.get();
        switch (w[0]) {
            case "show":
                settle();
                show();
                return true;
            case "tap":
            case "long":
                // "#name" is the shown view with that resource id (e.g. #header_settings, the header's settings button).
                View v = arg.startsWith("#") ? a.findViewById(a.getResources().getIdentifier(arg.substring(1), "id", a.getPackageName())) : find(arg);
                if (v != null && w[0].equals("tap") && v.getParent() instanceof AdapterView) {
                    // a row of a list dialog (a popup's answers): the list's item click, as a finger on that row
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int at = list.getPositionForView(v);
                    System.out.println("tapped: " + list.performItemClick(v, at, list.getItemIdAtPosition(at)));
                    return true;
                }
                System.out.println(v == null ? "no view with text: " + arg
                        : w[0].equals("tap") ? "tapped: " + v.performClick() : "long pressed: " + v.performLongClick());
                return true;
            case "type":
                String[] nt = arg.split(" ", 2);
                List<EditText> fields = new ArrayList<>();
                for (View root : roots()) {
                    collectFields(root, fields);
                }
                fields.get(Integer.parseInt(nt[0]) - 1).setText(nt.length > 1 ? nt[1] : "");
                return true;
            case "menu":
                RoboMenu menu = new RoboMenu(a);
                a.onPrepareOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (arg.equals(String.valueOf(item.getTitle()))) {
                        return a.onOptionsItemSelected(item) || true;
                    }
                }
                System.out.println("no menu entry: " + arg);
                return true;
            case "home":
                // The user leaves the app (it is stopped, as by the Home key) and opens it again.
                Instrumentation phone = ShadowInstrumentation.getInstrumentation();
                phone.callActivityOnPause(a);
                phone.callActivityOnStop(a);
                phone.callActivityOnRestart(a);
                phone.callActivityOnStart(a);
                phone.callActivityOnResume(a);
                return true;
            case "back":
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) {
                    d.onBackPressed();
                } else {
                    a.onBackPressed();
                }
                return true;
            case "scan":
                ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
                if (started == null) {
                    System.out.println("no scanner is open");
                    return true;
                }
                // the scanner is another activity: the app's is stopped while it shows, and gets its result when it
                // comes back (restarted, the result, resumed)
                controller.pause().stop();
                Activity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).setup().get();
                if (!KillableQRCodeScannerSDKActivity.scan(arg, 1)) {
                    KillableQRCodeScannerSDKActivity.scan(arg, 2);
                }
                controller.restart();
                shadowOf(a).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
                controller.resume();
                return true;
            case "push":
                // as Android delivers an intent to the running singleTask activity: paused, the new intent, resumed
                controller.pause().newIntent(new Intent(a, a.getClass()).putExtra("notification_content", arg)).resume();
                return true;
            case "open":
                // as a link tapped in another app: the manifest's filters pick the app, which goes to the
                // background, gets the intent and comes back
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
                if (a.getPackageManager().resolveActivity(link, 0) == null) {
                    System.out.println("no app opens " + arg);
                    return true;
                }
                controller.pause().stop();
                controller.newIntent(link);
                controller.restart().resume();
                return true;
            case "allow":
            case "deny":
                // the phone's prompt for the permissions the app requested (-Dhost.permissions=ask) is in front
                // (the app's activity paused) until the user answers; its result comes back as the phone's
                // does; a refusal after the app's rationale is for good (no rationale after it)
                ShadowActivity.IntentForResult prompt = shadowOf(a).peekNextStartedActivityForResult();
                if (prompt == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
                    System.out.println("no permission is asked");
                    return true;
                }
                shadowOf(a).getNextStartedActivityForResult();
                String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[asked.length];
                for (int i = 0; i < asked.length; i++) {
                    if (w[0].equals("allow")) {
                        shadowOf(a.getApplication()).grantPermissions(asked[i]);
                    } else {
                        results[i] = PackageManager.PERMISSION_DENIED;
                        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(asked[i], !a.shouldShowRequestPermissionRationale(asked[i]));
                    }
                }
                controller.pause();
                shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                controller.resume();
                return true;
            case "finger":
                if ("samsung".equals(SENSOR)) {
                    SpassFingerprint.touch(arg.equals("yes"));
                } else {
                    ShadowFingerprintManager fm = Shadow.extract(a.getSystemService(FingerprintManager.class));
                    if (arg.equals("yes")) {
                        fm.authenticationSucceeds();
                    } else {
                        fm.authenticationFails();
                    }
                }
                return true;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                return true;
            case "shot":
                View root = a.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg + " " + b.getWidth() + "x" + b.getHeight());
                return true;
            default:
                return false;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles until 5 quiet rounds of 20 ms, at most 30 s, as a user waits while "please wait" shows:
     * no background task of the app runs (busy), the main thread has run what they posted (their
     * answers), and no flow task runs (one waiting for a finger stays: it counts for 3 s at most).
     */
    private static void settle() throws InterruptedException {
        idle();
        for (long end = System.currentTimeMillis() + 30000, quiet = 0, flow = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
            quiet = busy() || !shadowOf(Looper.getMainLooper()).isIdle() || flowTaskRuns() && flow++ < 150 ? 0 : quiet + 1;
        }
    }

    /**
     * -Dhost.sensor gives the phone a fingerprint sensor with a finger enrolled: the platform's
     * ("fingerprint": Robolectric's FingerprintManager shadow) or Samsung's ("samsung": the
     * stubs/platform Samsung Pass stand-in); "finger yes" puts the enrolled finger on it, "finger no"
     * another one. A biometric prompt blocks the flow's task until then, so with a sensor the flow's
     * tasks run on their own threads ("flow task"), and each command waits for them at most 3 s.
     */
    private static final String SENSOR = System.getProperty("host.sensor");

    private static final AtomicInteger FLOW_TASKS = new AtomicInteger();

    private static boolean flowTaskRuns() {
        return FLOW_TASKS.get() > 0;
    }

    /**
     * A background task of the app runs: one of the app's one-off threads (anonymous Thread classes: the
     * tasks, named after their task class, and the unnamed one that starts a transaction signing), the
     * retry tasks that wait between tries aside; its watchdogs (named classes) do not count.
     */
    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().isAnonymousClass() && t.getClass().getName().startsWith("com.cyvevex.")
                    && !t.getName().endsWith("RetryTask")) {
                return true;
            }
        }
        return false;
    }

    /** The activity's window, then each open dialog's, topmost last. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(controller.get().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private void show() {
        System.out.println("--- " + controller.get().getClass().getSimpleName()
                + (controller.get().isFinishing() ? " (finished)" : ""));
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                System.out.println("--- dialog");
            }
            print(roots.get(i));
        }
    }

    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v.isClickable() || v.isLongClickable() ? "button" : "text";
            String text = t.getText().toString();
            if (!text.isEmpty() || v instanceof EditText) {
                System.out.println(kind + ": " + text
                        + (v instanceof EditText && t.getHint() != null ? " (" + t.getHint() + ")" : "")
                        + (v instanceof EditText && !v.isEnabled() ? " [read-only]" : ""));
            }
        } else if (v.isClickable() && !(v instanceof ViewGroup)) {
            System.out.println("button: " + iconName(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }

    /** A button without text: [its description], else [its class] (the header's settings icon is [ImageButton]). */
    private static String iconName(View v) {
        return "[" + (v.getContentDescription() != null ? v.getContentDescription() : v.getClass().getSimpleName()) + "]";
    }

    private static void collectFields(View v, List<EditText> out) {
        if (v instanceof EditText && v.isShown()) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectFields(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The shown view with this text, or the clickable row that holds it; the topmost window first. */
    private View find(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View f = find(roots.get(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            View c = v;
            while (!c.isClickable() && !c.isLongClickable() && c.getParent() instanceof View
                    && !(c.getParent() instanceof AdapterView)) {
                c = (View) c.getParent();
            }
            return c.isClickable() || c.isLongClickable() ? c : v;
        }
        if (v.isClickable() && !(v instanceof ViewGroup) && text.equals(iconName(v))) {
            return v; // a button without text (e.g. the header's settings icon), named as show prints it
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
