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

    /** The launcher activity, set up and idle. */
    static DigipassActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DigipassActivity a = Robolectric.buildActivity(DigipassActivity.class, intent).setup().get();
        idle();
        return a;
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
        idle();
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
}
