package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J07: offline activation with a serial number and an activation code leads to the generated response, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivationTest {

    private static final String SERIAL = "ABC7654321";

    /** The shown view with this text, or the clickable row that holds it. */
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

    private static void fields(View v, List<EditText> out) {
        if (v instanceof EditText && v.isShown()) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                fields(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void tap(DigipassActivity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text + " is shown", v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineActivationShowsTheResponseThenTheApplications() throws Exception {
        AppLaunch.prepare();
        DigipassActivity a = AppLaunch.start();
        a.findViewById(R.id.command_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(a, "Offline activation");

        byte[] staticVector = ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector();
        String code = ActivationCodeWriter.write(staticVector, SERIAL, null, null, null).activationCode;
        List<EditText> inputs = new ArrayList<>();
        fields(a.getWindow().getDecorView(), inputs);
        assertEquals(4, inputs.size());
        String[] values = {SERIAL, code, "13579", "13579"};
        for (int i = 0; i < values.length; i++) {
            inputs.get(i).setText(values[i]);
        }
        tap(a, "OK");
        assertNotNull("the activation result", find(a.getWindow().getDecorView(), "Generated response:"));

        tap(a, "OK");
        assertTrue(find(a.getWindow().getDecorView(), "One-time password") != null);
    }
}
