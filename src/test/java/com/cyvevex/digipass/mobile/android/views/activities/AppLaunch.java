package com.cyvevex.digipass.mobile.android.views.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.OrangeMoneyToken.R;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app from its manifest as a user would: permissions granted, background tasks run inline. */
final class AppLaunch {

    private AppLaunch() {
    }

    /** The user's grants, and the app's background tasks run on the calling thread. */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The launcher activity, set up and idle once its start-up requests (the update check) have answered. */
    static DigipassActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DigipassActivity a = Robolectric.buildActivity(DigipassActivity.class, intent).setup().get();
        settled();
        return a;
    }

    /** Settles after a user action: the tasks it started have answered. */
    private static void settled() {
        try {
            settle();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view with this text, or the clickable row that holds it; null when none is shown. */
    static View find(DigipassActivity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            View row = v;
            while (!row.isClickable() && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            return row.isClickable() ? row : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown input fields, in screen order. */
    static List<EditText> fields(DigipassActivity a) {
        List<EditText> out = new ArrayList<>();
        fields(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void fields(View v, List<EditText> out) {
        if (v instanceof EditText && v.isShown()) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                fields(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps the shown row or button with this text; fails when none is shown. */
    static void tap(DigipassActivity a, String text) {
        View v = find(a, text);
        if (v == null) {
            throw new AssertionError(text + " is not shown");
        }
        v.performClick();
        settled();
    }

    /** Types the values into the shown fields, first to last. */
    static void type(DigipassActivity a, String... values) {
        List<EditText> inputs = fields(a);
        for (int i = 0; i < values.length; i++) {
            inputs.get(i).setText(values[i]);
        }
    }

    /** Starts the app, accepts the EULA and activates SERIAL offline with this password: the activity then shows the result. */
    static DigipassActivity activateOffline(String serial, String password) throws Exception {
        prepare();
        DigipassActivity a = start();
        a.findViewById(R.id.command_ok).performClick();
        idle();
        tap(a, "Offline activation");
        byte[] staticVector = ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector();
        String code = ActivationCodeWriter.write(staticVector, serial, null, null, null).activationCode;
        type(a, serial, code, password, password);
        tap(a, "OK");
        return a;
    }

    /** Runs the main looper until the app's server tasks (threads named after their task class) have ended. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3000 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("com.cyvevex.dp4mobile.common.managers.task.") && !t.getName().endsWith("RetryTask")); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Empties the app's files (its stores), which an earlier test in the same JVM may have left. */
    static void wipeFiles() {
        for (java.io.File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            f.delete();
        }
    }

    /** Answers the open scanner with TEXT, as the camera would. */
    static void scan(DigipassActivity a, String text) {
        a.onActivityResult(0, android.app.Activity.RESULT_OK, new Intent().putExtra("output_result", text).putExtra("output_code_type", 1));
        idle();
    }

    /** An admin request to the in-process stand-in server (form BODY); the answer's attribute NAME, and the next ones in NEXT. */
    static String admin(String path, String body, String name, String... next) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                + com.cyvevex.stubs.server.StandInServer.port() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String xml = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < next.length; i++) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(" " + next[i] + "=\"([^\"]*)\"").matcher(xml);
            next[i] = m.find() ? m.group(1) : null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The shown view with this text in an open dialog (a popup, the fingerprint prompt), or null. */
    static View findInDialog(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the entry or button with this text in an open dialog (a popup's answers are list entries); false when none is shown. */
    static boolean tapInDialog(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.ListView list = d.isShowing() && d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : null;
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    idle();
                    return true;
                }
            }
        }
        View v = findInDialog(text);
        if (v != null) {
            v.performClick();
            idle();
        }
        return v != null;
    }

    /** A token activated offline (ABC7654321, password 13579), on the settings screen (the header's icon). */
    static DigipassActivity settings() throws Exception {
        DigipassActivity a = activateOffline("ABC7654321", "13579");
        tap(a, "OK");
        a.findViewById(R.id.header_settings).performClick();
        idle();
        return a;
    }

    /** The message of the dialog on top, which the user then cancels. */
    static String dismiss() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no message is shown");
        }
        String message = String.valueOf(shadowOf(d).getMessage());
        d.cancel();
        idle();
        return message;
    }

    /** A rule that starts the stand-in server (on its default port) before each test and stops it after. */
    static org.junit.rules.ExternalResource standInServer() {
        return new org.junit.rules.ExternalResource() {
            private com.cyvevex.stubs.server.StandInServer server;

            @Override
            protected void before() throws Throwable {
                server = com.cyvevex.stubs.server.StandInServer.start();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }
}
