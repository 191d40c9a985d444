package com.cyvevex.dp4mobile.common.managers;

import android.content.Context;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.utils.crypto.Pbkdf2;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the older version of the app (not part of the app): writes its store ("dms"), as
 * AbstractStorageMigrationManager reads it: version, then hex of the payload under its key (made
 * from the phone's telephony id). In the migration manager's package, for its salt.
 */
public final class LegacyStore {

    public static void write(Context context, String payload) throws Exception {
        byte[] key = Pbkdf2.deriveKey(AbstractKeyManager.getInstance().getKeyByCode(2).getBytes(),
                AbstractStorageManager.getInstance().readKey().getBytes(), AbstractStorageMigrationManager.getInstance().getSalt(), 32);
        byte[] data = StringUtils.encrypt((byte) 3, (byte) 3, key, null, payload.getBytes(StandardCharsets.UTF_8)).getOutput();
        try (OutputStream out = context.openFileOutput("dms", Context.MODE_PRIVATE)) {
            out.write(("0004" + StringUtils.bytesToHex(data)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The older version's store after its user accepted the EULA and activated the profile's token offline with this password. */
    public static void writeToken(Context context, String serial, String activationCode, String password) throws Exception {
        ConfigurationManager.getInstance().loadConfigs();
        byte[] sv = ConfigurationManager.getActiveConfig().getActivationDefinition().getStaticVector();
        ActivationResponse r = DigipassSdk.activate(sv, serial, activationCode, null, null, password,
                AbstractKeyManager.getInstance().getDefaultKey(), null);
        if (r.getReturnCode() != 0) {
            throw new IllegalArgumentException("The activation of " + serial + " failed: " + r.getReturnCode());
        }
        write(context, "lg¨en.xml§eula¨true§instance¨name¯" + serial + "¦sv¯" + StringUtils.bytesToHex(sv)
                + "¦dv¯" + StringUtils.bytesToHex(r.getDynamicVector()) + "¦postAct¯true");
    }
}
