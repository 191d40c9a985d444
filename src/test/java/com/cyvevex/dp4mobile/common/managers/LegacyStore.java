package com.cyvevex.dp4mobile.common.managers;

import android.content.Context;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.utils.crypto.Pbkdf2;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The older app's store ("dms"), as AbstractStorageMigrationManager reads it: version, then hex of the payload under its key. */
public final class LegacyStore {

    public static void write(Context context, String payload) throws Exception {
        byte[] key = Pbkdf2.deriveKey(AbstractKeyManager.getInstance().getKeyByCode(2).getBytes(),
                AbstractStorageManager.getInstance().readKey().getBytes(), AbstractStorageMigrationManager.getInstance().getSalt(), 32);
        byte[] data = StringUtils.encrypt((byte) 3, (byte) 3, key, null, payload.getBytes(StandardCharsets.UTF_8)).getOutput();
        try (OutputStream out = context.openFileOutput("dms", Context.MODE_PRIVATE)) {
            out.write(("0004" + StringUtils.bytesToHex(data)).getBytes(StandardCharsets.UTF_8));
        }
    }
}
