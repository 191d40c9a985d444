package com.cyvevex.digipass.mobile.android.sdk;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.utils.SecretCodec;
import com.cyvevex.dp4mobile.common.managers.AbstractDeviceIdentifierManager;

public class DefaultProfileSettings extends AbstractDeviceIdentifierManager {

    public static void init() {
        instance = new DefaultProfileSettings();
    }

    @Override
    protected int getIdentifierLength() {
        // Length value handed to the base class for identifiers.
        return 12;
    }

    @Override
    protected String getSeedText() throws CodedException {
        // Both strings go to SecretCodec on every call; the seed is not cached.
        return SecretCodec.process("58FDEE167F0428DB3645D2E86AB7D63D",
                "C03AFAB3DFA68859B12C5A182B02F35315960D825BEABE6AAB98D0C58C5DBBF6B3550E1141E326" +
                        "662F3EAA8C10ED759EDDEE7D902724FD5B55BC6621401DBE08");
    }

}
