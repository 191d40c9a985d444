package com.cyvevex.crypto.envelope.cipher;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/**
 * Writes a session's private key as the 64 hex characters encryptPayload reads back.
 */
public final class PrivateKeyEncoder {

    private PrivateKeyEncoder() {
    }

    public static String encode(ECPrivateKeyParameters key) {
        StringBuilder hex = new StringBuilder(key.getD().toString(16).toUpperCase());
        while (hex.length() < 64) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }
}
